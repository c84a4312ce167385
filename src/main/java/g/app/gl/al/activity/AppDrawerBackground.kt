/*
 * Lets the user set the app drawer's background colour, the colour of app labels and icons, and
 * how much the wallpaper behind the drawer is dimmed, with a preview of each choice over the live
 * wallpaper. Each choice is written straight into AppSettings.sharedPrefs under DRAWERCLR,
 * APPSCOLR or BACKALPHAWALL. The changed flag records edits, so onDestroy asks the launcher
 * callbacks to save only when there was one. onCreate sets up the translucent window and the
 * status-bar spacing, and onStart runs refreshAll once. Later edits repaint only the parts they
 * affect, through applyWallpaperDim, applyAppsColorView and updateStatusBar.
 */
package g.app.gl.al.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import colorpicker.ColorChooserDialog
import colorpicker.ColorPickerDialog
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.gl.dialog.ThemeManager

/**
 * Implements ColorPickListener so the drawer colour dialog reports its result back through
 * onColorPicked.
 */
class AppDrawerBackground : AppCompatActivity(), ColorPickerDialog.ColorPickListener {
    /**
     * Becomes true when the user commits a colour or dim edit; persistWallpaper is the only
     * reader.
     */
    private var changed = false
    private var appsListImage: ImageView? = null
    private var dialog: AlertDialog? = null
    /**
     * True when THEME is 0; only transparency reads it, to choose the dialog style.
     */
    private var darkTheme = false
    private var wallText: TextView? = null
    /**
     * Slider position as a percentage of 255, e.g. 128 gives 50.19, which is shown truncated to
     * 50.
     */
    private var alphaPercent = 0.0
    /**
     * Black with the dim alpha last painted on the preview, and 0 until applyWallpaperDim first
     * runs; its alpha is compared with the stored BACKALPHAWALL to tell whether the preview is out
     * of date.
     */
    private var wallColor = 0

    private fun persistWallpaper() {
        // The colour pickers and the dim slider set changed, so leaving without edits never
        // triggers a save.
        if (changed) AppSettings.launcherCallbacks!!.save()
    }

    /**
     * Uses the stored STATUSHEIGHT when present, otherwise the system value from
     * getDefaultStatusHeight.
     */
    private fun getStatusHeight(): Int = AppSettings.sharedPrefs.getInt("STATUSHEIGHT", getDefaultStatusHeight())

    private fun hideActionBar() {
        val bar = supportActionBar
        bar?.hide()
    }

    private fun updateStatusBar() {
        if (AppSettings.sharedPrefs.getBoolean("ISINVISNAV", true)) {
            val drawerColor = AppSettings.sharedPrefs.getInt("DRAWERCLR", Color.WHITE)
            // With ISINVISNAV on (the default), the strip is shown only over a mostly opaque, very
            // light drawer colour. Example: opaque white sums to 765 and gets the 0x20000000 tint,
            // which is black at alpha 32, while (240,240,240) sums to exactly 720 and leaves the
            // strip invisible.
            if (Color.alpha(drawerColor) > 100 && Color.red(drawerColor) + Color.green(drawerColor) + Color.blue(drawerColor) > 720) {
                findViewById<View>(R.id.status_bar_aug).visibility = View.VISIBLE
                findViewById<View>(R.id.status_bar_aug).setBackgroundColor(0x20000000)
            } else {
                findViewById<View>(R.id.status_bar_aug).visibility = View.INVISIBLE
            }
        } else {
            findViewById<View>(R.id.status_bar_aug).setBackgroundColor(
                AppSettings.sharedPrefs.getInt("STATUSBARCLR", Color.BLACK)
            )
        }
    }

    /**
     * Opens the label colour chooser at the stored APPSCOLR; a choice is stored and painted at
     * once, and it sets changed even when the same colour is picked.
     */
    private fun pickAppsColor() {
        ColorChooserDialog(
            this,
            AppSettings.sharedPrefs.getInt("APPSCOLR", Color.BLACK),
            object : ColorChooserDialog.ColorChooseListener {
                override fun onColorChosen(dialog: ColorChooserDialog, color: Int) {
                    changed = true
                    AppSettings.sharedPrefs.edit().putInt("APPSCOLR", color).apply()
                    applyAppsColorView(color)
                }
            }
        ).show()
    }

    private fun applyWallpaperDim() {
        // Alpha comes from BACKALPHAWALL (default 50) over pure black, so 50 gives 0x32000000; the
        // drawer colour is drawn on top as the image, so its own alpha decides how much of the
        // dimmed wallpaper shows through.
        wallColor = Color.argb(AppSettings.sharedPrefs.getInt("BACKALPHAWALL", 50), 0, 0, 0)
        appsListImage!!.setBackgroundColor(wallColor)
        appsListImage!!.setImageDrawable(ColorDrawable(AppSettings.sharedPrefs.getInt("DRAWERCLR", Color.WHITE)))
    }

    private fun applyStatusInsets() {
        val host = findViewById<RelativeLayout>(R.id.pager_host)
        (host.layoutParams as RelativeLayout.LayoutParams).also {
            it.setMargins(0, getStatusHeight(), 0, 0)
            host.layoutParams = it
        }

        val statusBar = findViewById<View>(R.id.status_bar_aug)
        statusBar.layoutParams = (statusBar.layoutParams as RelativeLayout.LayoutParams).also {
            it.height = getStatusHeight()
        }
    }

    /**
     * Paints the label colour onto the swatch view and the picker caption, and applies it as a
     * tint on the option icon.
     */
    private fun applyAppsColorView(color: Int) {
        findViewById<View>(R.id.chgoptionclrimgview).setBackgroundColor(color)
        findViewById<TextView>(R.id.apps_picker).setTextColor(color)
        findViewById<ImageView>(R.id.option).setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Must run before refreshColors, which reaches appsListImage through applyWallpaperDim.
     */
    private fun bindViews() {
        appsListImage = findViewById<ImageView>(R.id.activity_apps_listImageView)
        findViewById<View>(R.id.chgtxtclrimgview).setBackgroundColor(
            AppSettings.sharedPrefs.getInt("DRAWERCLR", Color.WHITE)
        )
    }

    /**
     * Range 0–255 maps one to one onto the dim alpha. Dragging only updates the percentage label;
     * the value is stored in onStopTrackingTouch.
     */
    private fun setupWallSeekBar(view: View) {
        wallText = view.findViewById<TextView>(R.id.txt_wall)
        val seekbar = view.findViewById<SeekBar>(R.id.wall_seekbar)
        seekbar.max = 255
        val progress = AppSettings.sharedPrefs.getInt("BACKALPHAWALL", 50)
        // Example: the default 50 gives 19.6, shown as 19%.
        alphaPercent = progress.toDouble() / 255 * 100
        val percentInt = alphaPercent.toInt()
        seekbar.progress = progress
        wallText!!.text = String.format(getString(R.string.dim_wallpaper), percentInt)

        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {
                alphaPercent = progress.toDouble()
                alphaPercent = alphaPercent / 255 * 100
                val percentInt = alphaPercent.toInt()
                wallText!!.text = String.format(getString(R.string.dim_wallpaper), percentInt)
            }

            override fun onStartTrackingTouch(seekbar: SeekBar?) {}

            override fun onStopTrackingTouch(seekbar: SeekBar?) {
                if (seekbar == null) return
                // Written once when the drag ends, and marked changed here, since the dialog may
                // still be open when the screen is destroyed. The preview is repainted by the
                // dialog's dismiss handler.
                if (seekbar.progress != Color.alpha(wallColor)) changed = true
                AppSettings.sharedPrefs.edit().putInt("BACKALPHAWALL", seekbar.progress).apply()
            }
        })
    }

    private fun refreshColors() {
        // Any exception is swallowed, for instance appsListImage still being null before bindViews
        // has run, so the preview is simply left as it was.
        try {
            applyWallpaperDim()
            val appsColor = AppSettings.sharedPrefs.getInt("APPSCOLR", Color.BLACK)
            applyAppsColorView(appsColor)
        } catch (e: Exception) {
        }
    }

    private fun pickDrawerColor() {
        // Passes this activity as the listener, so the result arrives in onColorPicked.
        ColorPickerDialog(this, AppSettings.sharedPrefs.getInt("DRAWERCLR", Color.WHITE), this).show()
    }

    /**
     * Prefers the platform's status_bar_height dimension. If that is missing, it falls back to 24
     * dp on Android M and later or 25 dp before, rounded up to whole pixels, e.g. 25 × 1.5 = 37.5
     * → 38 px.
     */
    private fun getDefaultStatusHeight(): Int {
        val resources = resources
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            Math.ceil(((if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 24 else 25) * resources.displayMetrics.density).toDouble()).toInt()
        }
    }

    /**
     * Order matters: views are bound before refreshColors paints them.
     */
    private fun refreshAll() {
        bindViews()
        refreshColors()
        updateStatusBar()
    }

    /**
     * Takes the View argument only to fit a click-handler signature; it is unused.
     */
    fun gridbackground(v: View) {
        pickDrawerColor()
    }

    override fun onColorPicked(dialog: ColorPickerDialog, newColor: Int) {
        val oldColor = AppSettings.sharedPrefs.getInt("DRAWERCLR", Color.WHITE)
        // Picking the stored colour again does nothing and leaves changed untouched.
        if (oldColor == newColor) return

        changed = true
        AppSettings.sharedPrefs.edit().putInt("DRAWERCLR", newColor).apply()
        findViewById<View>(R.id.chgtxtclrimgview).setBackgroundColor(newColor)

        // For a mostly opaque drawer (alpha over 100), the label colour is flipped when it would
        // vanish. A dark drawer (RGB sum under 385) with near-black labels (sum under 45) gets
        // white labels, and a lighter drawer with near-white labels (sum over 720) gets black
        // ones. Example: drawer (20,20,20) sums to 60 and black labels sum to 0, so APPSCOLR
        // becomes white.
        if (Color.alpha(newColor) > 100) {
            val colorValue = Color.red(newColor) + Color.green(newColor) + Color.blue(newColor)
            val appsColor = AppSettings.sharedPrefs.getInt("APPSCOLR", Color.BLACK)

            if (colorValue < 385) {
                if (Color.red(appsColor) + Color.green(appsColor) + Color.blue(appsColor) < 45) {
                    AppSettings.sharedPrefs.edit().putInt("APPSCOLR", Color.WHITE).apply()
                }
            } else if (Color.red(appsColor) + Color.green(appsColor) + Color.blue(appsColor) > 720) {
                AppSettings.sharedPrefs.edit().putInt("APPSCOLR", Color.BLACK).apply()
            }
        }

        // Re-reads APPSCOLR, so any flip made above shows in the preview.
        refreshColors()
        updateStatusBar()
    }

    override fun onCreate(bundle: Bundle?) {
        darkTheme = AppSettings.sharedPrefs.getInt("THEME", 0) == 0
        val theme = ThemeManager.currentTheme()
        // setTheme has to come before super.onCreate and setContentView to affect this activity's
        // views.
        setTheme(theme)
        super.onCreate(bundle)
        hideActionBar()

        // Shows the wallpaper through a transparent window with a translucent status bar, so the
        // preview sits over the real wallpaper and the content starts under the status bar;
        // applyStatusInsets then offsets it.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setContentView(R.layout.drawer_backgrnd)
        findViewById<View>(R.id.ctrl_host).setBackgroundColor(ThemeManager.backgroundColor())

        applyStatusInsets()
        // Shared through the companion object, so each new instance resets it and then gets a
        // single full refresh in onStart.
        isFirstStart = true
    }

    override fun onDestroy() {
        // Saves first, then closes the dim dialog if one was ever created.
        persistWallpaper()
        if (dialog != null) dialog!!.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    override fun onStart() {
        super.onStart()
        // Only the first start after onCreate repaints everything; coming back from the background
        // keeps what is on screen.
        if (isFirstStart) refreshAll()
        isFirstStart = false
    }

    fun optionClr(v: View) {
        pickAppsColor()
    }

    fun transparency(v: View) {
        // When THEME is 0 the dialog uses the light device theme, otherwise the dark one.
        val builder =
            if (darkTheme) AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
            else AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)

        val inflater = layoutInflater
        // Inflated without a parent, since the dialog supplies the container.
        val view = inflater.inflate(R.layout.transparent_blur, null, false)
        builder.setView(view)
        builder.setNegativeButton(
            getString(R.string.alert_dia_name_ok),
            DialogInterface.OnClickListener { dialog, which -> dialog.cancel() }
        )
        dialog = builder.create()
        // The slider is set up before show, so the dialog opens at the stored value.
        setupWallSeekBar(view)
        dialog!!.show()

        // Also runs after the OK button's cancel, since cancelling dismisses; it repaints the
        // preview only when the stored alpha differs from the one last painted.
        dialog!!.setOnDismissListener {
            if (AppSettings.sharedPrefs.getInt("BACKALPHAWALL", 50) == Color.alpha(wallColor)) return@setOnDismissListener
            changed = true
            applyWallpaperDim()
        }
    }

    companion object {
        private var isFirstStart = true
    }
}
