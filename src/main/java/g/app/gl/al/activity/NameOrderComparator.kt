/*
 * Same case-insensitive label ordering as NameComparator; a null label on either item throws.
 */
package g.app.gl.al.activity

import app.gl.dialog.AccountItem

/*
    For sorting by name
 */

internal object NameOrderComparator : (AccountItem, AccountItem) -> Int {
    override fun invoke(lhs: AccountItem, rhs: AccountItem) : Int {
        return lhs.label!!.compareTo(rhs.label!!, true)
    }
}
