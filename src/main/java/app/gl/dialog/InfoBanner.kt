/*
 * Shows a short text message in a banner view laid over a host layout and hides it after a fixed
 * delay. showMessage cancels any pending hide and stores a dismisser, either the caller's or a
 * default that fades the banner out and removes it. displayMessage then attaches the banner if
 * needed and queues hideTask. If queuing fails, the banner is dismissed at once. If showing
 * throws, the banner is dismissed and a toast shows the text on the UI thread instead.
 */
package app.gl.dialog

import android.app.Activity
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.icons.PackageUtils

class InfoBanner(private val activity: Activity, hostView: RelativeLayout, infoDialog: ViewGroup) {
    /**
     * This is the delay in milliseconds before hideTask runs. Every showMessage starts a new full
     * period.
     */
    private val displayMillis = 2000
    private var dismisser: Dismisser? = null
    private val handler = PackageUtils.instance.createHandler()

    private val infoDialog: ViewGroup = infoDialog
    private val messageView: TextView
    private val hostView: ViewGroup
    /**
     * The dismisser is read when the task runs, so it uses whichever one the latest showMessage
     * stored.
     */
    private val hideTask = Runnable {
        dismisser!!.onDismiss(hostView, infoDialog)
    }

    interface Dismisser {
        fun onDismiss(hostView: ViewGroup, infoDialog: ViewGroup)
    }

    init {
        // Detach the banner from any previous parent before it is shown in the host view
        try {
            (infoDialog.parent as ViewGroup).removeView(infoDialog)
        } catch (e: Exception) {
        }
        this.hostView = hostView
        messageView = this.infoDialog.findViewById<TextView>(R.id.info_alert_msg)
    }

    private fun fadeOutAndRemove() {
        // Once the activity is finishing, the banner is neither animated nor removed.
        if (activity.isFinishing()) {
            return
        }
        infoDialog.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out))
        // Removal happens in the same call that starts the fade-out animation.
        hostView.removeView(infoDialog)
    }

    private fun displayMessage(s: String) {
        messageView.text = s
        // The banner is attached and faded in only when it has no parent. A message shown while it
        // is up just replaces the text.
        if (infoDialog.parent == null) {
            hostView.addView(
                infoDialog,
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            infoDialog.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in))
        }
        // postDelayed returns false when the task cannot be queued, so the dismisser runs at once
        // rather than leaving the banner up.
        if (!handler.postDelayed(hideTask, displayMillis.toLong())) {
            dismisser!!.onDismiss(hostView, infoDialog)
        }
    }

    @JvmOverloads
    fun showMessage(s: String, dismisser: Dismisser? = null) {
        // Removing the queued hide first means a second message within 2000 ms still stays for a
        // full 2000 ms.
        handler.removeCallbacks(hideTask)
        this.dismisser = dismisser
        // With no dismisser given, a default is used that fades the banner out and removes it,
        // printing any exception instead of throwing.
        if (dismisser == null) {
            this.dismisser = object : Dismisser {
                override fun onDismiss(hostView: ViewGroup, infoDialog: ViewGroup) {
                    try {
                        fadeOutAndRemove()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        try {
            displayMessage(s)
        } catch (e: Exception) {
            // Fall back to a toast when the banner cannot be shown
            this.dismisser!!.onDismiss(hostView, infoDialog)
            activity.runOnUiThread {
                Toast.makeText(activity, s, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
}
