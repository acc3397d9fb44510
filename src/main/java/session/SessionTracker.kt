package session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import sessionstate.SessionExpired

/** Marks code that follows the session's state. */
annotation class SessionApi

/** The state of the user's session. */
sealed interface SessionState

/** The user is active. */
object SessionActive : SessionState

/** The session ran out; the user has to log in again. */
object ReauthenticationRequired : SessionState

/** Holds the current session state for the whole process. */
object SessionTracker {
    private val mutableState = MutableStateFlow<SessionState>(SessionActive)
    val state: StateFlow<SessionState> = mutableState.asStateFlow()

    fun activate() {
        mutableState.value = SessionActive
    }

    fun requireReauthentication() {
        mutableState.value = ReauthenticationRequired
    }
}

/** Each required reauthentication is an expired session. */
fun Flow<ReauthenticationRequired>.reauthenticationEvents(): Flow<SessionExpired> =
    map { SessionExpired(isExpired = true) }
