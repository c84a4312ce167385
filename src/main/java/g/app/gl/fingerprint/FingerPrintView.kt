/*
 * Runs one fingerprint authentication session at a time for a lock screen and forwards its outcome
 * to a FingerPrintListener. startListening() first cancels any earlier session, then checks the
 * platform version, the permission, the hardware and enrolment before calling
 * FingerprintManager.authenticate. The CancellationSignal of the live session is the only state
 * kept, and stopListening() cancels it.
 */
package g.app.gl.fingerprint

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.util.AttributeSet
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity

/**
 * The fingerprint mark of the lock screens. While listening it asks the platform's
 * FingerprintManager to authenticate and reports to its FingerPrintListener; without a sensor or
 * enrolled fingerprints it hides itself.
 */
@Suppress("DEPRECATION")
class FingerPrintView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    interface FingerPrintListener {
        /** A finger was read but not recognised. */
        fun showFingerPrintError()
        fun shakeFingerPrint()
        fun onFingerPrintSucceeded()
        /** An error or help message of the sensor; noPermissionCode comes with a null message. */
        fun showFingerPrintMessage(code: Int, message: String?)

        companion object {
            const val noPermissionCode = -1
        }
    }

    private var signal: CancellationSignal? = null

    /** The activity is not needed by FingerprintManager and may be null. */
    fun startListening(activity: FragmentActivity?, listener: FingerPrintListener, color: Int) {
        stopListening()
        // The tint is applied even when the checks below end the call early.
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        if (Build.VERSION.SDK_INT < 23) {
            visibility = GONE
            return
        }
        if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // Visibility is left as it was here. Only an old platform, a missing sensor or no
            // enrolled fingerprints hide the view.
            listener.showFingerPrintMessage(FingerPrintListener.noPermissionCode, null)
            return
        }
        val manager = context.getSystemService(FingerprintManager::class.java)
        if (manager == null || !manager.isHardwareDetected || !manager.hasEnrolledFingerprints()) {
            visibility = GONE
            return
        }
        visibility = VISIBLE
        val cancel = CancellationSignal()
        signal = cancel
        // Passing no crypto object and no flags means the result only tells that an enrolled
        // finger matched.
        manager.authenticate(null, cancel, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                listener.onFingerPrintSucceeded()
            }

            override fun onAuthenticationFailed() {
                listener.showFingerPrintError()
                // Both callbacks fire for each unrecognised finger, and the session keeps
                // listening for another try.
                listener.shakeFingerPrint()
            }

            // The check below uses this session's own signal, not the field. A session cancelled
            // by a later startListening() therefore stays quiet, even though signal already points
            // to the new one.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                // stopListening cancels, which the platform reports as an error too.
                if (!cancel.isCanceled) listener.showFingerPrintMessage(errorCode, errString?.toString())
            }

            override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {
                listener.showFingerPrintMessage(helpCode, helpString?.toString())
            }
        }, null)
    }

    /** Safe to call again or without listening. */
    fun stopListening() {
        signal?.cancel()
        signal = null
    }
}
