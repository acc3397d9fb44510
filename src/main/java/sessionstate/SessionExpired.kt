package sessionstate

/** Tells that the session has (or has not) expired. */
data class SessionExpired(val isExpired: Boolean)
