/*
 * Picks colours and styles for the chosen theme and converts icons between Drawable, Bitmap and
 * PNG bytes. styles, backgrounds and accents are parallel arrays read by one theme index. theme()
 * reads the THEME pref on every call, so a changed pref applies on the next call without any
 * reset. The icon helpers keep no state: toBytes turns any drawable into PNG bytes, and
 * loadThemedIcon decodes such bytes back.
 */
package app.gl.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.ByteArrayOutputStream

/**
 * The look chosen by the THEME pref (0 light, 1 dark, 2 black) and the icon conversions between
 * drawables, bitmaps and the PNG bytes stored in the database.
 */
object ThemeManager {
    /**
     * Position 0, 1 and 2 of every theme array belong to the same theme. A new theme needs an
     * entry in each array and in accentColor's list.
     */
    private val styles = intArrayOf(R.style.AppThemeforPrefW, R.style.AppThemeforPrefB, R.style.AppThemeforPrefBlack)
    private val backgrounds = intArrayOf(-394759, -13224394, Color.BLACK)
    private val accents = intArrayOf(Color.BLACK, Color.WHITE, Color.WHITE)

    /**
     * The stored value is clamped, so it always indexes the arrays. For example, THEME 2 without
     * ISPRO gives 1, THEME 7 with ISPRO gives 2, and a negative value gives 0.
     */
    private fun theme(): Int = index(AppSettings.sharedPrefs.getInt("THEME", 0))

    /** The black theme (2) is ThemePref's pro choice: without ISPRO it shows as dark (1). */
    private fun index(theme: Int): Int = theme.coerceIn(0, if (AppSettings.sharedPrefs.getBoolean("ISPRO", false)) 2 else 1)

    /** The activity style of the current theme. */
    fun currentTheme(): Int = styles[theme()]

    /** The AlertDialog theme of the current theme. */
    fun dialogTheme(): Int = if (theme() == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK

    /** [0] background, [1] accent (text) colour of a theme index. */
    fun getThemeColors(theme: Int): IntArray {
        // Clamps like theme(), so a caller may pass any number, including 2 when ISPRO is off.
        val i = index(theme)
        return intArrayOf(backgrounds[i], accents[i])
    }

    /** Colours the status and navigation bars with the theme's background. */
    fun applyTo(activity: Activity) {
        // Both bars get the same colour. Status and navigation bar colours apply to the window at
        // once.
        activity.window.statusBarColor = backgrounds[theme()]
        activity.window.navigationBarColor = backgrounds[theme()]
    }

    /** Decodes stored icon bytes; null when there are none or they are not an image. */
    fun loadThemedIcon(context: Context, bytes: ByteArray?): Drawable? {
        // Empty bytes return null before decoding, and decodeByteArray's null for data that is not
        // an image returns null too.
        if (bytes == null || bytes.isEmpty()) return null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return BitmapDrawable(context.resources, bitmap)
    }

    /** PNG bytes of a drawable, as the icon columns store them. */
    fun toBytes(drawable: Drawable?): ByteArray? {
        if (drawable == null) return null
        // A BitmapDrawable that has a bitmap is compressed directly. Any other drawable is drawn
        // into a new ARGB bitmap at its intrinsic size.
        val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) drawable.bitmap else {
            // Sizes are raised to at least 1 because drawables such as ColorDrawable report -1,
            // and createBitmap rejects sizes below 1. Such a drawable becomes a 1x1 bitmap.
            val w = drawable.intrinsicWidth.coerceAtLeast(1)
            val h = drawable.intrinsicHeight.coerceAtLeast(1)
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // This changes the passed drawable's own bounds to the bitmap size.
            drawable.setBounds(0, 0, w, h)
            drawable.draw(Canvas(b))
            b
        }
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** A bitmap as an icon drawable. */
    fun toIcon(context: Context, bitmap: Bitmap): Drawable = BitmapDrawable(context.resources, bitmap)

    /** The background colour of the current theme (control panels). */
    fun backgroundColor(): Int = backgrounds[theme()]

    /** The text colour of the current theme. */
    fun textColor(): Int = accents[theme()]

    /** The colour of drawn gestures. */
    fun gestureColor(): Int = 0xFF1198E6.toInt()

    /** The background (drawable resource) of a screen's text buttons. */
    val buttonBackground: Int get() = R.drawable.look_button

    /** The text colour of a screen's text buttons. */
    val buttonTextColor: Int get() = accents[theme()]

    /** The colour resource of a screen's panels and lists. */
    val accentColor: Int get() = intArrayOf(R.color.theme_light, R.color.theme_dark, android.R.color.black)[theme()]

    /** The text and icon colour of the locked-apps list for a theme index. */
    fun highlightColor(theme: Int): Int = getThemeColors(theme)[1]

    /** The colour of an activity's own title bar. */
    fun titleBarColor(): Int = backgrounds[theme()]
}
