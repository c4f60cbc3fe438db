package vn.talrevik.aiicontrol.ui

/**
 * The UI state of an on-demand request: idle, sending, waiting for a reply,
 * done with a status, or failed with a message.
 */
sealed interface RequestUi {
    data object Idle : RequestUi
    data object Sending : RequestUi
    data class Waiting(val kind: String) : RequestUi
    data class Done(val kind: String, val status: String) : RequestUi
    /**
     * Failure keeps only the message; unlike Waiting and Done, no request kind.
     */
    data class Failed(val message: String) : RequestUi
}
