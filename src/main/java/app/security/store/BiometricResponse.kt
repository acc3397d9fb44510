/*
 * Carries three boolean flags, defaulting to true, true and false.
 */
package app.security.store

data class BiometricResponse(
    val hardwareSupport: Boolean = true,
    val biometricEnrolled: Boolean = true,
    val updateRequired: Boolean = false,
)
