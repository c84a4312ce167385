/*
 * Declarations only, with no state. What animate and listen actually change is decided by the
 * implementations.
 */
package lockscreen

import androidx.fragment.app.FragmentActivity

/**
 * The lock over a locked app, as Passwordservice drives it (Passwordservice.locker) and as a
 * FakeLock screen answers it (FakeLock.callback).
 */
interface LockCallbacks {
    fun showLock()

    /** Takes the lock away; animate fades it out first. */
    fun hideLock(animate: Boolean)

    /** The FakeLock screen was unlocked. */
    fun onFakeLockDismissed(animate: Boolean)

    /** An activity of this app is in front (ForFinger), so fingerprint can listen through it. */
    fun onActivityReady(activity: FragmentActivity, listen: Boolean)
}
