/*
 * Tests the row count only, and treats a null cursor as empty, so hasRows is always the opposite
 * of isEmpty.
 */
package app.icons

import android.database.Cursor

/** Row checks that leave the cursor's position where it is. */
object CursorUtils {
    fun isEmpty(cursor: Cursor?): Boolean = cursor == null || cursor.count <= 0
    fun hasRows(cursor: Cursor?): Boolean = cursor != null && cursor.count > 0
}
