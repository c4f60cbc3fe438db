package vn.talrevik.aiicontrol.policy

import java.time.Instant
import org.json.JSONObject

/**
 * Bản chính sách do server gửi về.
 */
data class Policy(
    val serverTime: String?,
    val childName: String,
    val mode: String,                 // MODE_*
    val locked: Boolean,
    val lockReason: String?,
    val allowedApps: Set<String>,
    val learningApps: Set<String>,
    /** null = không giới hạn */
    val minutesLeft: Int?,
    val grantEndsAt: String?,
    val nextCheckSec: Int,
    val canExchangePoints: Boolean
) {
    /**
     * A missing or unparseable timestamp gives null instead of throwing. Instant.parse only
     * accepts ISO-8601 instants such as "...Z".
     */
    val grantEndsAtMs: Long?
        get() = grantEndsAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    companion object {
        const val MODE_TU_DO  = "tu_do"
        const val MODE_HOC    = "hoc"
        const val MODE_KHOA   = "khoa"

        const val DEFAULT_CHECK_SEC = 30
        const val MIN_CHECK_SEC     = 15
        const val MAX_CHECK_SEC     = 300

        val EMPTY = Policy(
            serverTime = null,
            childName = "",
            mode = MODE_TU_DO,
            locked = false,
            lockReason = null,
            allowedApps = emptySet(),
            learningApps = emptySet(),
            minutesLeft = null,
            grantEndsAt = null,
            nextCheckSec = DEFAULT_CHECK_SEC,
            canExchangePoints = false
        )

        /**
         * Malformed JSON text makes JSONObject throw a JSONException.
         */
        fun parse(json: String): Policy = parse(JSONObject(json))

        /**
         * Null or absent minutesLeft stays null (unlimited) and is never read as 0. nextCheckSec
         * is clamped to 15..300, so 5 becomes 15.
         */
        fun parse(o: JSONObject): Policy = Policy(
            serverTime = o.optStringOrNull("serverTime"),
            childName = o.optString("childName", ""),
            mode = o.optString("mode", MODE_TU_DO).ifBlank { MODE_TU_DO },
            locked = o.optBoolean("locked", false),
            lockReason = o.optStringOrNull("lockReason"),
            allowedApps = o.optStringSet("allowedApps"),
            learningApps = o.optStringSet("learningApps"),
            minutesLeft = if (o.has("minutesLeft") && !o.isNull("minutesLeft")) o.optInt("minutesLeft") else null,
            grantEndsAt = o.optStringOrNull("grantEndsAt"),
            nextCheckSec = (if (o.has("nextCheckSec") && !o.isNull("nextCheckSec")) o.optInt("nextCheckSec", DEFAULT_CHECK_SEC)
                            else DEFAULT_CHECK_SEC).coerceIn(MIN_CHECK_SEC, MAX_CHECK_SEC),
            canExchangePoints = o.optBoolean("canExchangePoints", false)
        )

        /**
         * Số phút còn lại tại thời điểm `nowMs`: trừ số phút đã trôi qua kể từ
         * `receivedAtMs`, không nhỏ hơn 0.
         */
        fun minutesLeftNow(policy: Policy, receivedAtMs: Long, nowMs: Long): Int? {
            val base = policy.minutesLeft ?: return null
            // Whole minutes, truncated: 150000 ms gives 2, so 10 minutes left becomes 8. A
            // negative gap from a clock moved back counts as 0, so minutes never grow.
            val elapsed = (nowMs - receivedAtMs) / 60000L
            return (base - elapsed.coerceAtLeast(0).toInt()).coerceAtLeast(0)
        }

        /** Quyết định khóa: bị khóa, chế độ khóa, hoặc đã hết phút. */
        fun isLockedNow(policy: Policy, receivedAtMs: Long, nowMs: Long): Boolean {
            // An explicit lock or lock mode wins regardless of remaining minutes.
            if (policy.locked || policy.mode == MODE_KHOA) return true
            val left = minutesLeftNow(policy, receivedAtMs, nowMs)
            // Unlimited (null) minutes never lock by time.
            return left != null && left <= 0
        }
    }
}

/** Đọc chuỗi của khoá; khoá thiếu, null hoặc chuỗi trống đều gộp lại thành null. */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

/** Đọc mảng chuỗi của JSON thành Set<String> (bỏ qua mục rỗng). */
private fun JSONObject.optStringSet(key: String): Set<String> {
    val arr = optJSONArray(key) ?: return emptySet()
    // LinkedHashSet keeps array order and drops repeated entries.
    val out = LinkedHashSet<String>()
    for (i in 0 until arr.length()) {
        val v = arr.optString(i, "")
        if (v.isNotBlank()) out.add(v)
    }
    return out
}
