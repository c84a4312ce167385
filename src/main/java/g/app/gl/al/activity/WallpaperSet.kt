/*
 * Lets the user pick a gallery image, pan, pinch-zoom and rotate it inside an ImageView, then save
 * the visible area as the wallpaper, an owner or guest picture, or a custom icon for a launcher
 * item. onCreate first checks the storage or media permission, and initCropView then chooses a
 * layout and a mode from the intent extras. A one-shot layout listener measures the view and opens
 * the picker, and onActivityResult decodes the picked image into the shared sourceBitmap. Touch
 * gestures adjust scale and offsets, and onTouch clamps them and rebuilds the image matrix.
 * onCropImageButton captures the view's drawing cache on a worker thread, and saveImage routes
 * that bitmap by mode.
 */
package g.app.gl.al.activity

import android.Manifest
import android.app.ProgressDialog
import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import java.io.FileOutputStream

import data.ItemDataHelper
import app.icons.AppDatabase
import app.gl.dialog.AppLauncher
import app.gl.dialog.DeleteIconTask
import app.gl.dialog.ErrorLogger
import app.gl.dialog.AppSettings as LauncherState
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import app.gl.dialog.YesNoDialog
import gesture.DragGestureDetector
import app.dock.ItemInfo

class WallpaperSet : AppCompatActivity(), View.OnTouchListener {

    private var scaleDetector: ScaleGestureDetector? = null
    private var dragDetector: DragGestureDetector? = null
    /**
     * Stays empty until initCropView runs, which onRestart uses to tell whether setup is still
     * pending after a visit to the settings page; afterwards it holds "owner", "guest", "DIY" or
     * "wallpaper".
     */
    private var mode = ""
    private var isRotated: Boolean = false
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * rotatedWidth and rotatedHeight hold the image's vertical and horizontal extent at the
     * current rotation: rotatedHeight is the horizontal one, imageWidth when unrotated and
     * imageHeight at 90 or 270 degrees.
     */
    private var rotatedWidth = 0
    private var rotatedHeight = 0
    private var scale = 1f
    private var minScale = 0f
    /**
     * Pan position of the image's top-left corner in view pixels; onTouch keeps it between zero
     * and a negative limit so the image always covers the view.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    private var translateX = 0f
    private var translateY = 0f
    /**
     * Shift that brings the top-left of a 90 or 270 degree rotated image back to the view origin,
     * since rotating about the centre moves the corners.
     */
    private var pivotX = 0f
    private var pivotY = 0f
    private var rotation = 0f
    private var imageView: ImageView? = null
    private var progressDialog: ProgressDialog? = null
    private var imageWidth = 0
    private var imageHeight = 0
    private var fromSource: String? = ""
    private var preferences: SharedPreferences? = null
    private var matrix: Matrix? = Matrix()
    private var label: String? = LauncherState.overlayTag
    private val wallpaperInfo = ItemInfo()

    companion object {
        private const val pickRequestCode = 1
        private const val storageRequestCode = 500
        // Kept in the companion object, so it is shared by every instance of this activity; it
        // holds the decoded pick and, during a crop, the captured result.
        private var sourceBitmap: Bitmap? = null
    }

    interface CropCallback {
        fun onCropSucceeded()
        fun onCropFailed()
    }

    private var cropCallback: CropCallback? = null

    /**
     * Doubles the factor while both halved sides, divided by it, still reach the request. For a
     * 4000x4000 image and a 1000x1000 request the halves are 2000, so the factor goes 1, 2, 4 and
     * stops at 4, because 2000/4 = 500 < 1000, giving a 1000x1000 decode. An image no larger than
     * the request keeps 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (h, w) = options.outHeight to options.outWidth
        var inSampleSize = 1
        if (h > reqHeight || w > reqWidth) {
            val halfHeight = h / 2
            val halfWidth = w / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
                inSampleSize *= 2
        }
        return inSampleSize
    }

    /**
     * Decodes in two passes: the first reads only the bounds to pick a sample size, and the second
     * decodes the pixels. Each pass opens a new stream because the first one is consumed. Returns
     * null when the content cannot be decoded.
     */
    private fun decodeSampledBitmap(uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        var input = contentResolver.openInputStream(uri)
        BitmapFactory.decodeStream(input, null, options)
        input?.close()
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        input = contentResolver.openInputStream(uri)
        val bitmap = BitmapFactory.decodeStream(input, null, options)
        input?.close()
        return bitmap
    }

    /**
     * Needs imageView to be laid out, since its width and height are the decode target; a failed
     * decode shows a dialog that keeps the activity open so another image can be picked.
     */
    private fun loadImage(uri: Uri) {
        sourceBitmap = decodeSampledBitmap(uri, imageView!!.width, imageView!!.height)
        if (sourceBitmap == null)
            showInfoDialog(R.string.cant_decode_img_select_less_size)
        else {
            imageView!!.setImageBitmap(sourceBitmap)
            fitImageToView()
        }
    }

    private var currentDialog: YesNoDialog? = null
    /**
     * A positive answer to "wallpaper_permission" asks for the permission again; any other tag
     * opens this app's system details page, and onRestart resumes from there. A negative answer
     * leaves through onBackPressed.
     */
    private fun showPermissionDialog(message: String, title: String, whichone: String) {
        currentDialog?.dismiss()
        currentDialog = YesNoDialog(this, object : YesNoDialog.DialogListener {
            override fun onResult(
                dialog: YesNoDialog,
                type: Boolean,
                whichone: String
            ) {
                when {
                    type -> {
                        if (whichone == "wallpaper_permission")
                            requestStoragePermission()
                        else {
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
                            startActivity(intent)
                        }
                    }
                    else -> onBackPressed()
                }
            }
        }, message, title, whichone)
        // Not cancelable, so the user must choose and the activity is never left waiting on an
        // empty plain layout.
        currentDialog!!.setCancelable(false)
        currentDialog!!.show()
    }

    private fun getVisibleBounds(view: View): Rect {
        val bounds = Rect()
        view.getGlobalVisibleRect(bounds)
        return bounds
    }

    private fun getBitmapDrawable(): Drawable? {
        return sourceBitmap?.let { ThemeManager.toIcon(this, it) }
    }

    // Scales the image so it covers the view at the current rotation and resets the offsets
    private fun fitImageToView() {
        // minScale works out to max(viewWidth / horizontal extent, viewHeight / vertical extent);
        // for a 1080-wide view and a 540-wide image, sx = (1080 - 540) / 5.4 / 100 = 1.0, plus 1
        // gives 2, so the image exactly fills the width.
        val bitmap = sourceBitmap!!
        imageHeight = bitmap.height
        imageWidth = bitmap.width
        isRotated = rotation == 90f || rotation == 270f
        rotatedWidth = if (isRotated) imageWidth else imageHeight
        rotatedHeight = if (isRotated) imageHeight else imageWidth
        val sx = (viewWidth - rotatedHeight).toDouble() / (rotatedHeight.toDouble() / 100) / 100
        val sy = (viewHeight - rotatedWidth).toDouble() / (rotatedWidth.toDouble() / 100) / 100
        minScale = (Math.max(sx, sy) + 1).toFloat()
        scale = minScale
        matrix!!.reset()
        matrix!!.postScale(scale, scale)
        // Rotates about the centre of the scaled image, matching the pivot used in onTouch.
        matrix!!.postRotate(rotation, imageWidth * scale / 2, imageHeight * scale / 2)
        offsetX = 0f
        offsetY = 0f
        if (isRotated) {
            // For a 100x200 image at scale 1, a 90 degree turn about the centre puts the left edge
            // at -50 and the top at 50; pivotY = 50 and pivotX = -50, so translating by (50, -50)
            // moves the corner to 0,0.
            pivotY = (imageHeight * scale - imageWidth * scale) / 2
            pivotX = -pivotY
            matrix!!.postTranslate(-pivotX, -pivotY)
        } else
            matrix!!.postTranslate(0f, 0f)
        imageView!!.imageMatrix = matrix
    }

    /**
     * Reads the platform status bar dimension, or 0 when the resource is not found.
     */
    private val statusBarHeight: Int
        get() {
            var height = 0
            val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0)
                height = this.resources.getDimensionPixelSize(resourceId)
            return height
        }

    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    private fun isFolderIcon(): Boolean {
        return wallpaperInfo.component == LauncherState.folderKey
    }

    private fun isFromHome(): Boolean {
        return fromSource == LauncherState.homeTag
    }

    private fun requestStoragePermission() {
        val permission: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ActivityCompat.requestPermissions(this, arrayOf(permission), storageRequestCode)
    }

    private fun setViewSize(height: Int, width: Int) {
        viewHeight = height
        viewWidth = width
    }

    /**
     * Badges the image for the item's user, then stores it either in the drag_drop_table row
     * matching the item id, when started from home, or through ItemDataHelper keyed by package and
     * component. It stops before any storage when there is no drawable.
     */
    private fun saveCustomIcon() {
        val wallpaperDrawable = getBitmapDrawable()
        var finalWallpaperDrawable: Drawable? = null
        if (wallpaperDrawable != null)
            finalWallpaperDrawable = packageManager.getUserBadgedIcon(wallpaperDrawable, LauncherState.getUserHandleFor(wallpaperInfo.userId))
        wallpaperInfo.iconBytes = ThemeManager.toBytes(finalWallpaperDrawable)
        if (finalWallpaperDrawable == null)
            return
        if (isFromHome()) {
            val cv = ContentValues()
            cv.put("current_icon", wallpaperInfo.iconBytes)
            AppDatabase.database.update(
                "drag_drop_table",
                cv, "id=?", arrayOf(wallpaperInfo.id.toString())
            )
        } else {
            ItemDataHelper.saveLabel(
                wallpaperInfo.packageName!!,
                wallpaperInfo.component!!,
                label
            )
            ItemDataHelper.saveIcon(
                wallpaperInfo.packageName!!,
                wallpaperInfo.component!!,
                finalWallpaperDrawable
            )
        }
    }

    /**
     * Reads the "which" extra to choose the layout and mode, with anything unknown or absent
     * meaning wallpaper; DIY also loads the target item's identity and the label to save.
     */
    private fun initCropView() {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED)
            showInfoDialog(R.string.mount_media_if_not_mounted)
        else {
            if (intent.extras != null) {
                val bundle = intent.extras
                when (bundle!!.getString("which")) {
                    "OWNER" -> {
                        setContentView(R.layout.activity_crop_face)
                        mode = "owner"
                    }
                    "GUEST" -> {
                        setContentView(R.layout.activity_crop_face)
                        mode = "guest"
                    }
                    "DIYicon" -> {
                        setContentView(R.layout.activity_crop_face)
                        findViewById<View>(R.id.crop_face_text).visibility = View.GONE
                        mode = "DIY"
                        wallpaperInfo.packageName = bundle.getString("packageName")
                        wallpaperInfo.component = bundle.getString("className")
                        wallpaperInfo.label = bundle.getString("currentLabel")
                        fromSource = bundle.getString("from")
                        label = bundle.getString("label")
                        wallpaperInfo.id = bundle.getInt("id", 0)
                    }
                    else -> {
                        setContentView(R.layout.activity_crop)
                        mode = "wallpaper"
                    }
                }
            } else {
                setContentView(R.layout.activity_crop)
                mode = "wallpaper"
            }
            val cropRelativeLayout = findViewById<RelativeLayout>(R.id.controls_host)
            val relativeParams = cropRelativeLayout.layoutParams as RelativeLayout.LayoutParams
            // Pushes the controls below the status bar, which onCreate made translucent, plus 5
            // pixels.
            relativeParams.setMargins(0, statusBarHeight + 5, 0, 0)
            cropRelativeLayout.layoutParams = relativeParams
            imageView = findViewById<ImageView>(R.id.cp_img)
            // Sizes are only known after layout, so the view size, the free-space check and the
            // picker launch all wait for the first layout pass, and the listener then removes
            // itself so this runs once.
            imageView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val rect = getVisibleBounds(imageView!!)
                    setViewSize(rect.height(), rect.width())
                    // checkFreeSpace answers with a string: "true" to continue, "false" for too
                    // little space below 5 MiB, and any other value is treated as unmounted
                    // storage.
                    val check = LauncherState.checkFreeSpace(this@WallpaperSet, 5 * 1024 * 1024)
                    if (check != "true")
                        showInfoDialog(if (check == "false") R.string.free_memory_and_try_again else R.string.mount_internal_if_not_mounted)
                    else
                        onChangeImageButton(null)
                    imageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
            imageView!!.setOnTouchListener(this)
            scaleDetector = ScaleGestureDetector(applicationContext, ScaleListener())
            dragDetector = DragGestureDetector(applicationContext, DragListener())
        }
    }

    private fun showInfoDialog(messageId: Int) {
        // A decode failure gets a tag that keeps the activity open on a positive answer so the
        // user can choose a smaller image; every other message finishes the activity.
        val id = if (messageId == R.string.cant_decode_img_select_less_size) "wallpaper_not_exit" else "wallpaper_exit"
        currentDialog?.dismiss()
        currentDialog = YesNoDialog(this, object : YesNoDialog.DialogListener {
            override fun onResult(
                    dialog: YesNoDialog,
                    type: Boolean,
                    whichone: String
                ) {
                when {
                    type -> {
                        if (whichone == "wallpaper_exit")
                            finish()
                    }
                }
            }
        }, getString(messageId), getString(R.string.info), id)
        currentDialog!!.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Any result other than OK, including a cancelled picker, closes the activity; an
            // exception while loading an OK pick is logged and shown instead of crashing.
            resultCode == RESULT_OK -> {
                when {
                    requestCode == pickRequestCode -> {
                        try {
                            loadImage(data!!.data!!)
                        } catch (e: Throwable) {
                            ErrorLogger.log(e)
                            showInfoDialog(R.string.cant_operate_inform_us)
                        }
                    }
                }
            }
            else -> finish()
        }
    }

    /**
     * Also called from the layout listener with a null view; if no app can handle the pick intent,
     * only a toast is shown.
     */
    fun onChangeImageButton(v: View?) {
        try {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, pickRequestCode)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.no_activity_to_select_wallpaper, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // A placeholder layout is shown while permission is pending; the real layout is set by
        // initCropView.
        setContentView(R.layout.plain)
        preferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
        // From Android 13 image reads need READ_MEDIA_IMAGES; earlier releases use the storage
        // permission.
        val permission: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        when {
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ->
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    val permissionMessage = String.format(getString(R.string.request_permission_with_detail), getString(R.string.reason_permission_storage))
                    showPermissionDialog(permissionMessage, getString(R.string.permission_needed), "wallpaper_permission")
                } else requestStoragePermission()
            else ->
                initCropView()
        }
    }

    /**
     * Captures the drawing cache of imageView, which is exactly the panned, zoomed and rotated
     * area on screen, so the saved image is what the user sees. The capture and the save run on a
     * worker thread behind a non-cancelable spinner, and both callbacks return to the UI thread.
     */
    fun onCropImageButton(v: View) {
        cropCallback = object : CropCallback {
            override fun onCropSucceeded() {
                runOnUiThread {
                    progressDialog!!.dismiss()
                    if (mode == "DIY") {
                        // Folder icons are rebuilt through the class matching where the edit
                        // started before the launcher is told about the new icon.
                        if (isFolderIcon()) {
                            if (isFromHome()) {
                                val appLauncher = AppLauncher()
                                appLauncher.rebuildIcon(wallpaperInfo.packageName!!)
                            } else {
                                val deleteIconTask = DeleteIconTask()
                                deleteIconTask.rebuildIcon(wallpaperInfo.packageName!!)
                            }
                        }
                        if (isFromHome())
                            // Home items are refreshed by row id with the raw icon bytes; other
                            // items by package and component with a themed icon built from those
                            // bytes.
                            LauncherState.launcherCallbacks!!.updateDragDrop(wallpaperInfo.id, wallpaperInfo.iconBytes, wallpaperInfo.label!!, true)
                        else
                            LauncherState.launcherCallbacks!!.updateApp(wallpaperInfo.packageName!!, wallpaperInfo.component!!, ThemeManager.loadThemedIcon(this@WallpaperSet, wallpaperInfo.iconBytes), wallpaperInfo.label!!, true)
                    } else if (mode == "owner" || mode == "guest")
                        LauncherState.launcherCallbacks!!.refreshUserImages()
                    finish()
                }
            }

            override fun onCropFailed() {
                runOnUiThread { showInfoDialog(R.string.try_again_please) }
            }
        }
        progressDialog = ProgressDialog(v.context)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setMessage(getString(R.string.just_a_moment))
        progressDialog!!.show()
        imageView!!.buildDrawingCache(true)
        imageView!!.isDrawingCacheEnabled = true
        Thread(Runnable {
            try {
                sourceBitmap = imageView!!.getDrawingCache(true)
                saveImage()
                imageView!!.isDrawingCacheEnabled = false
                // Clears the shared bitmap after saving so the capture is not kept past the crop.
                sourceBitmap = null
                cropCallback!!.onCropSucceeded()
            } catch (e: Exception) {
                ErrorLogger.log(e)
                cropCallback!!.onCropFailed()
            }
        }).start()
    }

    override fun onDestroy() {
        // sourceBitmap lives in the companion object and would outlive this activity if it were
        // not cleared here.
        sourceBitmap = null
        scaleDetector = null
        dragDetector = null
        matrix = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so a later initCropView reads the new extras instead of the
        // ones the activity was first started with.
        setIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when {
            requestCode == storageRequestCode -> {
                when {
                    // An empty result array, which the system gives when the request is
                    // interrupted, is handled like a denial.
                    grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED -> showPermissionDialog(getString(R.string.storage_deny_toast), getString(R.string.no_permission), "wallpaper_permission_allow")
                    else -> initCropView()
                }
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the app's settings page, where the permission may have been given: the crop
        // view has not been set up yet (no mode).
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (mode == "" && ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) initCropView()
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (event == null)
            return false
        // The detectors only update scale and offsets through the listeners below; the clamping
        // and the matrix rebuild follow here.
        scaleDetector!!.onTouchEvent(event)
        dragDetector!!.onTouchEvent(event)
        if (scale > 10)
            scale = 10f
        // The upper cap is applied first, so minScale wins when it is above 10.
        scale = Math.max(minScale, scale)
        // Limits are the view size minus the scaled image size, capped at 0. For a 1080 view and a
        // 540-wide image at scale 3, the limit is 1080 - 1620 = -540, so offsetX stays in [-540,
        // 0].
        val imgViewMaxY = viewHeight - (rotatedWidth * scale).toInt()
        var imgViewMaxX = viewWidth - (rotatedHeight * scale).toInt()
        if (imgViewMaxX > 0) imgViewMaxX = 0
        var imgViewMaxYAfter = imgViewMaxY
        if (imgViewMaxYAfter > 0) imgViewMaxYAfter = 0
        if (offsetX < imgViewMaxX) offsetX =
            imgViewMaxX.toFloat() else if (offsetX > 0) offsetX = 0f
        if (offsetY < imgViewMaxYAfter) offsetY =
            imgViewMaxYAfter.toFloat() else if (offsetY > 0) offsetY = 0f
        if (isRotated) {
            // Recomputed because the rotated corner shift depends on the current scale, as in
            // fitImageToView.
            pivotY = ((imageHeight.toDouble() * scale.toString().toDouble() - imageWidth.toDouble() * scale.toString().toDouble()) / 2).toFloat()
            pivotX = -pivotY
            translateX = offsetX - pivotX
            translateY = offsetY - pivotY
        } else {
            translateX = offsetX
            translateY = offsetY
        }
        // Rebuilt from scratch in the same order as fitImageToView, scale then rotate then
        // translate, so transforms never accumulate between touch events.
        matrix!!.reset()
        matrix!!.postScale(scale, scale)
        matrix!!.postRotate(rotation, imageWidth * scale / 2, imageHeight * scale / 2)
        matrix!!.postTranslate(translateX, translateY)
        imageView!!.imageMatrix = matrix
        return true
    }

    private inner class DragListener : DragGestureDetector.SimpleOnDragListener() {
        override fun onDrag(detector: DragGestureDetector): Boolean {
            // Adds the focus movement since the last event to the pan offsets, and onTouch clamps
            // the result.
            val pt = detector.focusDelta
            offsetX += pt.x
            offsetY += pt.y
            return true
        }
    }

    /**
     * Steps through 0, 90, 180 and 270 degrees; fitImageToView then resets the scale and offsets,
     * so zoom and pan are lost on each turn.
     */
    fun rotateImage(view: View) {
        if (sourceBitmap == null) return
        rotation += 90f
        if (rotation >= 360) rotation = 0f
        fitImageToView()
    }

    /**
     * Sends the captured bitmap to a target chosen by mode; it runs on the crop worker thread, and
     * any exception reaches onCropFailed.
     */
    private fun saveImage() {
        when (mode) {
            "wallpaper" -> {
                val wallpaperManager = WallpaperManager.getInstance(applicationContext)
                // Suggests the measured view size as the wallpaper dimensions before setting the
                // bitmap.
                wallpaperManager.suggestDesiredDimensions(viewWidth, viewHeight)
                wallpaperManager.setBitmap(sourceBitmap)
            }
            "owner" -> {
                saveToFile("ownerimg")
                // Records in preferences that an owner image file exists; it only writes when the
                // flag is still false.
                if (!preferences!!.getBoolean("OWNERIMG", false))
                    preferences!!.edit().putBoolean("OWNERIMG", true).apply()
            }
            "guest" -> {
                saveToFile("guestimg")
                if (!preferences!!.getBoolean("GUESTIMG", false))
                    preferences!!.edit().putBoolean("GUESTIMG", true).apply()
            }
            "DIY" -> {
                saveCustomIcon()
            }
        }
    }

    /**
     * Writes into app-private storage, replacing any earlier file with that name; PNG is lossless,
     * so the quality argument of 100 has no effect.
     */
    private fun saveToFile(fileName: String) {
        val fos: FileOutputStream = openFileOutput(fileName, Context.MODE_PRIVATE)
        sourceBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.flush()
        fos.close()
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Multiplies in the per-event factor, so zoom compounds over a gesture; onTouch then
            // clamps it.
            scale *= detector.scaleFactor
            return true
        }
    }
}
