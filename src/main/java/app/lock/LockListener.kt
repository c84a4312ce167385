/*
 * The contract a lock view uses to call back its host, with one method for each outcome.
 */
package app.lock

/**
 * What a lock view (PatternLockLayout, PinLockView) reports to its host: the right pattern, PIN
 * or fingerprint was given, or the user tapped "forgot".
 */
interface LockListener {
    fun onUnlock()
    fun onForgotPassword()
}
