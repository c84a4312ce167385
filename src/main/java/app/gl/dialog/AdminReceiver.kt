package app.gl.dialog

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin through which the launcher locks the screen (action "g.app.gl.al.LOCK").
 * AppPickDialog asks the user to activate it; its policy is res/xml/device_admin.xml.
 */
class AdminReceiver : DeviceAdminReceiver()
