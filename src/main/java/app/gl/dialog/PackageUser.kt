/*
 * Pairs a package name with a profile id, and turns that id into a UserHandle through AppSettings
 * on every read.
 */
package app.gl.dialog

import android.os.UserHandle

/** A package in a user profile; a null user id is the own profile. */
class PackageUser(val packageName: String, val userId: Long?) {
    val userHandle: UserHandle
        get() = AppSettings.getUserHandleFor(userId)
}
