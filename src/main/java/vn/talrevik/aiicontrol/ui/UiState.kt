package vn.talrevik.aiicontrol.ui

import vn.talrevik.aiicontrol.policy.Policy

/** Immutable UI state snapshot. */
data class UiState(
    val paired: Boolean = false,
    val childName: String = "",
    val policy: Policy = Policy.EMPTY,
    val receivedAtMs: Long = 0L,
    val isDeviceOwner: Boolean = false,
    val usageAccess: Boolean = false,
    val suspended: Set<String> = emptySet(),
    val lastError: String? = null,
)
