package vn.talrevik.aiicontrol.policy

/**
 * Tính toán thuần (không phụ thuộc Android) để quyết định app nào phải bị "suspend"
 * (ẩn khỏi launcher + không chạy được) theo chính sách.
 *
 * [toRelease] trả về các package trước đó bị suspend mà kế hoạch mới KHÔNG còn chặn, để gỡ
 * phong toả. [essential] cùng chính app luôn được giữ.
 */
object SuspendPlanner {

    /** Các package nên bị suspend: launchable trừ các package được bảo vệ (và trừ app được phép ở chế độ thường). */
    fun plan(
        mode: String,
        locked: Boolean,
        launchable: Set<String>,
        allowed: Set<String>,
        essential: Set<String>,
        self: String,
    ): Set<String> {
        // Adding self means the app never suspends itself.
        val protectedEssential = essential + self
        return when {
            // Being locked wins over every mode and ignores allowed apps. Only essential packages
            // and this app stay runnable.
            locked || mode == Policy.MODE_KHOA -> launchable - protectedEssential
            // "tu_do" is checked after locked, so it only applies when unlocked. Its empty plan
            // makes toRelease free every earlier suspension.
            mode == Policy.MODE_TU_DO -> emptySet()
            else -> (launchable - allowed) - protectedEssential
        }
    }

    /** Các package cần gỡ phong toả = đã-bị-suspend lần trước nhưng không còn nằm trong kế hoạch. */
    fun toRelease(previous: Set<String>, wanted: Set<String>): Set<String> =
        previous - wanted
}
