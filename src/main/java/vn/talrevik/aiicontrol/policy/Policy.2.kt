package vn.talrevik.aiicontrol.policy

import org.json.JSONObject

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
