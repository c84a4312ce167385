/*
 * Runs a first-launch walkthrough. onStart records the walkthrough as completed in shared
 * preferences, shows an animated welcome screen and measures the system bar heights. gotoTutorial
 * switches to a layout with a looping video above a help list, and each showNext call moves a step
 * counter from 1 to 4, loading that step's raw video and string array. After step 4 a basics
 * screen lists one intro line followed by the basics texts, most of them with icons. The bar
 * heights and the video height are stored in fields by setupViews, and the later layouts read them
 * for padding and sizing.
 */
package g.app.gl.al.activity

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import app.icons.IconCache
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import kotlin.math.ceil

/**
 * Welcome screen, video tutorial and basic help flow.
 */
class StartHelper : AppCompatActivity() {
    
    /**
     * Kept static so the VideoView listeners in playVideoUri can call them without capturing extra
     * state.
     */
    companion object {
        /**
         * Called from the completion listener, so calling start again replays the finished clip
         * and the video loops.
         */
        private fun restartVideo(player: MediaPlayer) {
            player.start()
        }

        /**
         * Returning true tells VideoView the error is handled, so it skips its own error dialog.
         * Any exception thrown by stop is swallowed so the toast is the only visible effect.
         */
        private fun onVideoError(activity: StartHelper, player: MediaPlayer, what: Int, extra: Int): Boolean {
            Toast.makeText(activity, R.string.cant_play_video, Toast.LENGTH_SHORT).show()
            try {
                player.stop()
            } catch (ignored: Exception) {
            }
            return true
        }
    }


    /**
     * 0 is the welcome screen, 1 to 4 are the video steps and 5 is the basics list. advanceStep
     * never raises it past 5.
     */
    private var step = 0
    private lateinit var helpTexts: Array<String>
    private lateinit var helpList: ListView
    /**
     * Replaced with a new list by buildTextItems or buildImageItems before each adapter is
     * created, and each adapter reads rows from this list.
     */
    private lateinit var helpItems: MutableList<HelpItem>
    private var statusBarHeight = 0
    private var navigationBarHeight = 0
    /**
     * Navigation bar height plus 50dp. It is used as the bottom padding of the lists and as the
     * height of the navigation_bar view.
     */
    private var bottomBarHeight = 0
    /**
     * Set in setupViews to six tenths of the real screen height minus the navigation bar.
     */
    private var videoHeight = 0
    private lateinit var buttonHost: LinearLayout
    private lateinit var tutorialButton: TextView
    private lateinit var videoView: VideoView

    /**
     * For example, 50dp at density 2.0 gives 100px. Fractions are truncated by toInt.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    private fun getScreenSize(): Point {
        val windowService = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowService.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size
    }

    /**
     * For steps outside 1 to 4 it returns before changing helpTexts or the list. helpList must
     * already be bound by showVideoSummary.
     */
    private fun loadStepItems() {
        helpTexts = when (step) {
            1 -> resources.getStringArray(R.array.open_app_drawer_help)
            2 -> resources.getStringArray(R.array.how_to_use_gestue_help)
            3 -> resources.getStringArray(R.array.contact_search_help)
            4 -> resources.getStringArray(R.array.home_menu_help)
            else -> return
        }

        buildTextItems()
        showHelpList()
    }

    private fun loadStepVideo() {
        val videoPath = when (step) {
            1 -> "/${R.raw.help_drawer}"
            2 -> "/${R.raw.help_gesture}"
            3 -> "/${R.raw.help_contact}"
            4 -> "/${R.raw.help_home_menu}"
            else -> return
        }
        playVideoUri("android.resource://${packageName}$videoPath")
        loadStepItems()
    }

    /**
     * True when the usable display is smaller than the real display in either dimension. For
     * example, 1080x2160 usable against 1080x2280 real gives true. It is only used as the
     * preference default in readNavigationBarHeight.
     */
    private val isNavBarOnSide: Boolean
        get() {
            val normal = getScreenSize()
            val real = getRealScreenSize()
            return if (normal.y < real.y) true else normal.x < real.x
        }

    private fun getRealScreenSize(): Point {
        val windowService = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowService.defaultDisplay
        val size = Point()
        display.getRealSize(size)
        return size
    }

    /**
     * The stored ISNAVINDISP flag takes priority over the measured default. The result is 0 when
     * the flag is false or the platform dimen is missing.
     */
    private fun readNavigationBarHeight(): Int {
        val showNav = AppSettings.sharedPrefs.getBoolean("ISNAVINDISP", isNavBarOnSide)
        if (!showNav) return 0

        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Uses the platform dimen when it exists. Otherwise it uses 24dp on M and later, or 25dp
     * before, rounded up: 24dp at density 2.625 gives 63px.
     */
    private fun readStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId)
        }

        val height = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24 else 25
        return ceil((height * resources.displayMetrics.density).toDouble()).toInt()
    }

    /**
     * Each row reuses convertView or inflates a new one and shows the matching helpItems text. If
     * that fails, the row shows the error string instead.
     */
    private fun showHelpList() {
        val adapter = object : ArrayAdapter<HelpItem>(this, R.layout.help_list_item, helpItems) {
            private lateinit var textView: TextView

            override fun getCount(): Int {
                return super.getCount()
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView
                    ?: LayoutInflater.from(this@StartHelper).inflate(R.layout.help_list_item, null, false)
                try {
                    textView = view.findViewById(R.id.textView)
                    textView.text = helpItems[position].text
                } catch (e: Exception) {
                    textView.setText(R.string.error)
                }
                return view
            }
        }

        helpList.adapter = adapter
    }

    /**
     * Makes one icon-less item per string, in the same order as helpTexts.
     */
    private fun buildTextItems() {
        helpItems = ArrayList()
        for (text in helpTexts) {
            val item = HelpItem()
            item.text = text
            helpItems.add(item)
        }
    }

    /**
     * Icons are matched to texts by index, so helpTexts must hold no more entries than icons (12).
     * A longer array makes icons[i] throw.
     */
    private fun buildImageItems() {
        helpItems = ArrayList()
        val icons = intArrayOf(
            R.mipmap.basic_ges_new,
            R.mipmap.basic_ges_new,
            R.mipmap.basic_ges_add,
            R.mipmap.basic_ges_add,
            R.mipmap.basic_ges_add,
            R.mipmap.p_main_img,
            R.mipmap.hided_help_img,
            R.mipmap.owner_help_img,
            R.mipmap.owtogu_img,
            R.mipmap.long_icons,
            R.mipmap.chnge_apps_clr,
            R.mipmap.chnge_apps_clr,
        )

        val iconCount = helpTexts.size
        val iconCache = IconCache(this)
        for (i in 0 until iconCount) {
            val item = HelpItem()
            item.text = helpTexts[i]
            item.icon = iconCache.getIcon(icons[i])
            helpItems.add(item)
        }
    }

    /**
     * Binds helpList in the basics layout and pads it below the status bar and above the bottom
     * bar.
     */
    private fun showBasicsList() {
        helpList = findViewById(R.id.help_list_view)
        helpList.setPadding(0, statusBarHeight, 0, bottomBarHeight)

        val adapter = object : ArrayAdapter<HelpItem>(this, R.layout.basics_list_item, helpItems) {
            private lateinit var imageView: ImageView
            private lateinit var textView: TextView

            // Each position has its own view type and the type count equals the item count. So
            // convertView is only a view built earlier for the same position, and row 1's extra
            // views never appear in other rows.
            override fun getItemViewType(position: Int): Int = position

            override fun getViewTypeCount(): Int = count

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView
                    ?: LayoutInflater.from(this@StartHelper).inflate(R.layout.basics_list_item, null, false)

                // Rows 0, 2, 3, 4 and 10 get no icon from the list. Every other row shows its
                // item's drawable, with a fallback image on failure.
                if (position != 0 && position != 2 && position != 3 && position != 4 && position != 10) {
                    try {
                        imageView = view.findViewById(R.id.imageView)
                        imageView.setImageDrawable(helpItems[position].icon)
                    } catch (e: Exception) {
                        imageView.setImageResource(R.drawable.aug_launcher)
                    }
                }

                try {
                    textView = view.findViewById(R.id.textView)
                    textView.text = helpItems[position].text
                } catch (e: Exception) {
                    textView.setText(R.string.cant_load_text)
                }

                // Only row 1 makes the second image and text visible, showing the add-gesture icon
                // and save_gesture_basic.
                if (position == 1) {
                    try {
                        imageView = view.findViewById(R.id.imageView1)
                        imageView.visibility = View.VISIBLE
                        imageView.setImageResource(R.mipmap.basic_ges_add)
                    } catch (e: Exception) {
                        imageView.setImageResource(R.drawable.aug_launcher)
                    }

                    try {
                        textView = view.findViewById(R.id.textView1)
                        textView.visibility = View.VISIBLE
                        textView.setText(R.string.save_gesture_basic)
                    } catch (e: Exception) {
                        textView.setText(R.string.cant_load_text)
                    }
                }

                return view
            }
        }

        helpList.adapter = adapter
    }

    /**
     * Sizes the navigation_bar view before loadHelpTexts binds and fills the list.
     */
    private fun showBasicsLayout() {
        setContentView(R.layout.basics_help)
        val navigationBar = findViewById<View>(R.id.navigation_bar)
        val navigationParams = navigationBar.layoutParams
        navigationParams.height = bottomBarHeight
        findViewById<View>(R.id.navigation_bar).layoutParams = navigationParams
        loadHelpTexts()
    }

    /**
     * The listeners are set after start. Completion replays the clip, and an error shows a toast
     * and stops playback.
     */
    private fun playVideoUri(videoPath: String) {
        videoView.setVideoURI(Uri.parse(videoPath))
        videoView.requestFocus()
        videoView.start()
        videoView.setOnCompletionListener { player -> restartVideo(player) }
        videoView.setOnErrorListener { player, whatError, extra -> onVideoError(this, player, whatError, extra) }
    }

    /**
     * Puts the notify_trial string first, then the basics entries. For example, 11 basics entries
     * give 12 texts with the intro at index 0. buildImageItems must run before showBasicsList,
     * because the adapter reads helpItems.
     */
    private fun loadHelpTexts() {
        val basics = resources.getStringArray(R.array.basics_help)
        val intro = arrayOf(getString(R.string.notify_trial))
        helpTexts = Array(intro.size + basics.size) { "" }
        System.arraycopy(intro, 0, helpTexts, 0, intro.size)
        System.arraycopy(basics, 0, helpTexts, intro.size, basics.size)
        buildImageItems()
        showBasicsList()
    }

    private fun hideActionBar() {
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    /**
     * The view argument is ignored.
     */
    fun showNext(view: View) {
        advanceStep()
    }

    private fun advanceStep() {
        // Once step is 5, further calls do nothing, so the basics screen is built only once.
        if (step > 4) return
        step += 1
        showCurrentStep()
    }

    /**
     * Empty, so the back key does nothing. Leaving goes through startHome, skipTutorial or onStop.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        // Lets the window draw under the status and navigation bars, which is why every layout
        // adds bar heights as padding.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        )
    }

    /**
     * showVideoSummary must run first so videoView and helpList are bound before step 1 loads its
     * video and list.
     */
    fun gotoTutorial(view: View) {
        showVideoSummary()
        step = 1
        showCurrentStep()
    }

    private fun showVideoSummary() {
        setContentView(R.layout.basic_help_summary)
        videoView = findViewById(R.id.video)
        helpList = findViewById(R.id.help_list_view)
        // The top padding of status bar plus videoHeight starts the list below the video.
        helpList.setPadding(0, statusBarHeight + videoHeight, 0, bottomBarHeight)

        val navigationBar = findViewById<View>(R.id.navigation_bar)
        val params = navigationBar.layoutParams
        params.height = bottomBarHeight
        findViewById<View>(R.id.navigation_bar).layoutParams = params

        val videoHost = findViewById<View>(R.id.video_host)
        // Moves the video below the status bar, matching the list's top offset.
        videoHost.setPadding(0, statusBarHeight, 0, 0)

        val videoParams = videoView.layoutParams
        videoParams.height = videoHeight
        videoView.layoutParams = videoParams
    }

    override fun onStart() {
        super.onStart()
        try {
            // commit writes synchronously, so the completed flag is saved before the welcome
            // layout is shown. Any exception here finishes the activity.
            AppSettings.sharedPrefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit()
            setContentView(R.layout.welcome_screen)
            setupViews()
        } catch (e: Exception) {
            finish()
        }
    }

    override fun onStop() {
        super.onStop()
        // Finishing on every stop means the walkthrough is never resumed and always starts over
        // from onStart.
        finish()
    }

    private fun setupViews() {
        // The heights must be read before they are used for padding here and in the later layouts.
        navigationBarHeight = readNavigationBarHeight()
        statusBarHeight = readStatusBarHeight()
        bottomBarHeight = navigationBarHeight + dpToPx(50)

        findViewById<View>(R.id.content_host).setPadding(0, statusBarHeight, 0, navigationBarHeight)
        buttonHost = findViewById(R.id.buttonHost)
        tutorialButton = findViewById(R.id.goTutorial)
        // The buttons stay hidden until the welcome icon animation ends, then appear with a blink
        // animation.
        buttonHost.visibility = View.INVISIBLE
        tutorialButton.visibility = View.INVISIBLE

        val icon = findViewById<ImageView>(R.id.welcomeIcon)
        val animation = AnimationUtils.loadAnimation(this, R.anim.welcome_anim)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                buttonHost.visibility = View.VISIBLE
                buttonHost.startAnimation(
                    AnimationUtils.loadAnimation(this@StartHelper, R.anim.blink),
                )
                tutorialButton.visibility = View.VISIBLE
                tutorialButton.startAnimation(
                    AnimationUtils.loadAnimation(this@StartHelper, R.anim.blink),
                )
            }
        })

        icon.startAnimation(animation)
        // For example, a real height of 2280 with a 126px bar gives 2154. Integer division by 10
        // gives 215, and times 6 gives 1290.
        videoHeight = getRealScreenSize().y - navigationBarHeight
        videoHeight = (videoHeight / 10) * 6
    }

    /**
     * Both this and skipTutorial just close the activity.
     */
    fun startHome(view: View) {
        finish()
    }

    fun skipTutorial(view: View) {
        finish()
    }

    /**
     * Step 0 shows nothing new, steps 1 to 4 play videos and any higher step shows the basics
     * layout.
     */
    private fun showCurrentStep() {
        if (step == 0) return
        if (step <= 4) {
            loadStepVideo()
        } else {
            showBasicsLayout()
        }
    }

    /**
     * icon stays null for text-only items built by buildTextItems.
     */
    private inner class HelpItem {
        var icon: Drawable? = null
        var text: String? = null
    }
    
}
