#!/usr/bin/env python3
"""Stand-in for the family's control server (the real one is not to be had here).

A small working server for the app's API, on loopback only. Its whole state is one JSON data
file, which is also the parent's side: edit it to change a child's limit, mode or lock, to add
points or pair codes, or to answer a waiting request (set its "status" to "duoc" or "tu_choi").
The file is read on every call, so such edits count at once.

  python3 stubs/control_server.py --port 8765 --data family.json

A missing data file is created with one child, "Minh", and the pair code 123456.
API (JSON; Authorization: Bearer <token> after pairing):
  POST /api/pair {"code"}                         -> {"token","deviceId","childName"}; unknown code 404
  GET  /api/policy[?usedMinutes=N]                -> the policy; unknown token 401
  POST /api/requests {"kind","minutes","note"}    -> {"id","status"}
  GET  /api/requests/{id}                         -> {"id","status"}
"""
import argparse
import json
import os
import secrets
import threading
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

EXAMPLE = {
    "children": {
        "c1": {
            "name": "Minh", "dailyLimitMinutes": 120, "mode": "tu_do", "locked": False, "lockReason": None,
            "allowedApps": [], "learningApps": [], "points": 60, "pointsPerMinute": 1,
            "canExchangePoints": True, "nextCheckSec": 30,
        }
    },
    "pairCodes": {"123456": "c1"},
    "devices": {},
    "requests": {},
}
GRANTED = ("duoc", "tu_duyet")


def iso(t):
    return t.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class Family:
    """The data file, read and written under one lock."""

    def __init__(self, path):
        self.path = path
        self.lock = threading.Lock()
        if not os.path.exists(path):
            self.save(json.loads(json.dumps(EXAMPLE)))

    def load(self):
        with open(self.path, encoding="utf-8") as f:
            return json.load(f)

    def save(self, data):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(data, f, ensure_ascii=False, indent=2)
        os.replace(tmp, self.path)

    def today(self, child, now):
        """A new day starts with no use and no extra minutes."""
        if child.get("day") != now.date().isoformat():
            child.update(day=now.date().isoformat(), usedMinutes=0, extraMinutes=0)

    def grant_answered(self, data, now):
        """Grants the minutes of every approved request not granted yet."""
        for req in data["requests"].values():
            if req["status"] in GRANTED and not req.get("grantedAt"):
                child = data["children"][req["child"]]
                self.today(child, now)
                child["extraMinutes"] += req["minutes"]
                ends = max(now, datetime.fromisoformat(child["grantEndsAt"].replace("Z", "+00:00"))
                           if child.get("grantEndsAt") else now)
                child["grantEndsAt"] = iso(ends + timedelta(minutes=req["minutes"]))
                req["grantedAt"] = iso(now)

    def call(self, method, path, query, token, body):
        with self.lock:
            data = self.load()
            now = datetime.now(timezone.utc)
            self.grant_answered(data, now)
            if method == "POST" and path == "/api/pair":
                child_id = data["pairCodes"].get(str(body.get("code", "")))
                if child_id is None:
                    return 404, {"error": "unknown code"}
                token, device = secrets.token_hex(16), "d" + secrets.token_hex(4)
                data["devices"][token] = {"deviceId": device, "child": child_id, "pairedAt": iso(now)}
                self.save(data)
                return 200, {"token": token, "deviceId": device, "childName": data["children"][child_id]["name"]}
            device = data["devices"].get(token or "")
            if device is None:
                return 401, {"error": "unknown token"}
            child_id = device["child"]
            child = data["children"][child_id]
            self.today(child, now)
            if method == "GET" and path == "/api/policy":
                if "usedMinutes" in query:
                    child["usedMinutes"] = max(child["usedMinutes"], int(query["usedMinutes"][0]))
                self.save(data)
                return 200, self.policy(child, now)
            if method == "POST" and path == "/api/requests":
                kind, minutes = body.get("kind"), int(body.get("minutes", 0))
                if kind not in ("them_gio", "doi_diem") or minutes <= 0:
                    return 400, {"error": "bad request"}
                status = "cho"
                if kind == "doi_diem":
                    cost = minutes * child.get("pointsPerMinute", 1)
                    status = "tu_duyet" if child.get("points", 0) >= cost else "tu_choi"
                    if status == "tu_duyet":
                        child["points"] -= cost
                req_id = "r%d" % (len(data["requests"]) + 1)
                data["requests"][req_id] = {"child": child_id, "kind": kind, "minutes": minutes,
                                            "note": body.get("note"), "status": status, "createdAt": iso(now)}
                self.grant_answered(data, now)
                self.save(data)
                return 200, {"id": req_id, "status": status}
            if method == "GET" and path.startswith("/api/requests/"):
                req = data["requests"].get(path.rsplit("/", 1)[1])
                if req is None or req["child"] != child_id:
                    return 404, {"error": "unknown request"}
                self.save(data)
                return 200, {"id": path.rsplit("/", 1)[1], "status": req["status"]}
            return 404, {"error": "not found"}

    @staticmethod
    def policy(child, now):
        limit = child.get("dailyLimitMinutes")
        left = None if limit is None else max(0, limit + child["extraMinutes"] - child["usedMinutes"])
        ends = child.get("grantEndsAt")
        mode = child.get("mode", "tu_do")
        allowed = list(child.get("allowedApps", []))
        if mode == "hoc":
            allowed += [a for a in child.get("learningApps", []) if a not in allowed]
        return {
            "serverTime": iso(now), "childName": child["name"], "mode": mode,
            "locked": bool(child.get("locked")), "lockReason": child.get("lockReason"),
            "allowedApps": allowed, "learningApps": child.get("learningApps", []),
            "minutesLeft": left, "grantEndsAt": ends if ends and ends > iso(now) else None,
            "nextCheckSec": child.get("nextCheckSec", 30),
            "canExchangePoints": bool(child.get("canExchangePoints", True)) and child.get("points", 0) > 0,
        }


def handler(family):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, method):
            url = urlparse(self.path)
            auth = self.headers.get("Authorization", "")
            token = auth[7:] if auth.startswith("Bearer ") else None
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length) or b"{}") if method == "POST" else {}
                status, out = family.call(method, url.path, parse_qs(url.query), token, body)
            except (ValueError, KeyError, TypeError) as e:
                status, out = 400, {"error": str(e)}
            raw = json.dumps(out, ensure_ascii=False).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)

        def do_GET(self):
            self.answer("GET")

        def do_POST(self):
            self.answer("POST")

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    p.add_argument("--data", default="family.json")
    a = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", a.port), handler(Family(a.data)))
    print("control server on http://127.0.0.1:%d data %s" % (server.server_port, a.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
