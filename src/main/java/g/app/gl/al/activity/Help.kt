/*
 * Shows the launcher's help screens: either a looping help video with a list of text tips under
 * it, or a list of illustrated basics tips. onCreate turns the "which" extra into pageIndex and an
 * optional row to highlight, and builds the video layout when needed. advancePage then steps to
 * the page to show. Pages 1 to 4 each pair one raw video with one string array, and page 5 swaps
 * in the basics layout. showNext moves forward from a video page, and startHome closes the screen.
 */
package g.app.gl.al.activity

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import app.gl.dialog.R
import app.icons.IconCache
import util.MainHandler

class Help : AppCompatActivity() {

    /**
     * 0 means nothing is shown yet, 1 to 4 are video pages and 5 is the basics list; advancePage
     * never moves past 5.
     */
    private var pageIndex: Int = 0
    private var helpTexts: Array<String>? = null
    /**
     * Rows bound by the current adapter; rebuilt from helpTexts each time a page loads.
     */
    private var items: MutableList<HelpItem>? = null
    private var videoView: VideoView? = null
    private var listView: ListView? = null
    /**
     * Set once the highlight animation has run, so rebinding the selected row does not replay it.
     */
    private var highlightShown: Boolean = false
    /**
     * Basics row to highlight and scroll to, or -1 for none.
     */
    private var selectedPosition: Int = -1
    /**
     * Height in pixels given to the video, also used as the list's top padding.
     */
    private var videoHeight: Int = 0

    /**
     * Current display size in pixels from the window manager; read once in onCreate.
     */
    private val displaySize: Point
        get() {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            return size
        }

    private fun hideActionBar() {
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    /**
     * Picks the tip strings for the current video page and rebinds the list. Any other page index
     * returns early and leaves the list unchanged.
     */
    private fun loadHelpTexts() {
        val texts: Array<String>
        when (pageIndex) {
            1 -> texts = resources.getStringArray(R.array.open_app_drawer_help)
            2 -> texts = resources.getStringArray(R.array.how_to_use_gestue_help)
            3 -> texts = resources.getStringArray(R.array.contact_search_help)
            4 -> texts = resources.getStringArray(R.array.home_menu_help)
            else -> return
        }
        helpTexts = texts
        buildTextItems()
        setupTextAdapter()
    }

    private fun setupTextAdapter() {
        val adapter = object : ArrayAdapter<HelpItem>(this@Help, R.layout.help_list_item, items!!) {

            private var itemText: TextView? = null

            // Each position is its own view type, so ListView only hands back a recycled row that
            // was built for this same position.
            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var row = convertView
                if (row == null) {
                    row = LayoutInflater.from(this@Help).inflate(R.layout.help_list_item, null, false)
                }

                try {
                    itemText = row!!.findViewById<TextView>(R.id.textView)
                    itemText!!.text = items!![position].text
                } catch (e: Exception) {
                    itemText!!.setText(R.string.error)
                }

                return row!!
            }
        }
        listView!!.adapter = adapter
    }

    private fun buildTextItems() {
        items = ArrayList()
        for (s in helpTexts!!) {
            val item = HelpItem()
            item.text = s
            items!!.add(item)
        }
    }

    /**
     * Page 0 shows nothing, pages 1 to 4 are video pages, and anything above is the basics list.
     */
    private fun showPage() {
        when {
            pageIndex == 0 -> return
            pageIndex <= 4 -> showVideoPage()
            else -> showBasicsLayout()
        }
    }

    private fun showVideoPage() {
        // raw resource ids of the help videos
        val videoPath: String
        when (pageIndex) {
            1 -> videoPath = "/${R.raw.help_drawer}"
            2 -> videoPath = "/${R.raw.help_gesture}"
            3 -> videoPath = "/${R.raw.help_contact}"
            4 -> videoPath = "/${R.raw.help_home_menu}"
            else -> return
        }
        // Builds an android.resource URI that names the raw video by package and numeric id. Video
        // pages are reached only after showSummaryLayout has set videoView and listView.
        playVideo("android.resource://$packageName$videoPath")
        loadHelpTexts()
    }

    /**
     * Replaces the whole content view, so the video layout from earlier pages is discarded.
     */
    private fun showBasicsLayout() {
        setContentView(R.layout.basics_help)

        val navBar = findViewById<View>(R.id.navigation_bar)
        navBar.visibility = View.GONE

        loadBasicData()
    }

    private fun loadBasicData() {
        helpTexts = resources.getStringArray(R.array.basics_help)
        buildImageItems()
        setupImageAdapter()
    }

    private fun buildImageItems() {
        items = ArrayList()

        // Icons are matched to basics strings by index, so basics_help must have no more entries
        // than this array, or icons[i] goes out of range.
        val icons = intArrayOf(
                R.mipmap.basic_ges_new, R.mipmap.basic_ges_add, R.mipmap.basic_ges_add,
                R.mipmap.basic_ges_add, R.mipmap.p_main_img, R.mipmap.hided_help_img,
                R.mipmap.owner_help_img, R.mipmap.owtogu_img, R.mipmap.long_icons,
                R.mipmap.chnge_apps_clr, R.mipmap.chnge_apps_clr)

        val cache = IconCache(this)

        val count = helpTexts!!.size

        for (i in 0 until count) {
            val item = HelpItem()
            item.text = helpTexts!![i]
            item.icon = cache.getIcon(icons[i])
            items!!.add(item)
        }
    }

    private fun setupImageAdapter() {

        listView = findViewById<ListView>(R.id.help_list_view)

        val adapter = object : ArrayAdapter<HelpItem>(this@Help, R.layout.basics_list_item, items!!) {

            private var iconView: ImageView? = null
            private var textView: TextView? = null

            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var row = convertView
                if (row == null) {
                    row = LayoutInflater.from(this@Help).inflate(R.layout.basics_list_item, null, false)
                }

                // Rows 1, 2, 3 and 9 take no icon from items.
                if (position != 1 && position != 2 && position != 3 && position != 9) {
                    try {
                        iconView = row!!.findViewById<ImageView>(R.id.imageView)
                        iconView!!.setImageDrawable(items!![position].icon)
                    } catch (e: Exception) {
                        iconView!!.setImageResource(R.drawable.aug_launcher)
                    }

                }

                try {
                    textView = row!!.findViewById<TextView>(R.id.textView)
                    textView!!.text = items!![position].text
                } catch (e: Exception) {
                    textView!!.setText(R.string.cant_load_text)
                }

                // Row 0 also reveals a second icon and caption in its layout.
                if (position == 0) {

                    try {
                        iconView = row!!.findViewById<ImageView>(R.id.imageView1)
                        iconView!!.visibility = View.VISIBLE
                        iconView!!.setImageResource(R.mipmap.basic_ges_add)
                    } catch (e: Exception) {
                        iconView!!.setImageResource(R.drawable.aug_launcher)
                    }

                    try {
                        textView = row!!.findViewById<TextView>(R.id.textView1)
                        textView!!.visibility = View.VISIBLE
                        textView!!.setText(R.string.save_gesture_basic)
                    } catch (e: Exception) {
                        textView!!.setText(R.string.cant_load_text)
                    }

                }

                // The selected row starts the highlight animation 200 ms after binding, on the
                // main handler. highlightShown is set only when that runnable runs.
                if (position == selectedPosition) {
                    try {
                        if (highlightShown) {
                            return row!!
                        }

                        val host = row!!.findViewById<View>(R.id.basic_list_item_host)

                        val handler = MainHandler.get()
                        val runnable = Runnable {
                            host.startAnimation(AnimationUtils.loadAnimation(this@Help, R.anim.highlight_help))
                            highlightShown = true
                        }
                        handler.postDelayed(runnable, 200)

                    } catch (e: Exception) {
                        highlightShown = true
                    }

                }

                return row!!
            }
        }

        listView!!.adapter = adapter
        // Scrolls to the highlighted row; the value is -1 when nothing is selected.
        listView!!.setSelection(selectedPosition)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hideActionBar()

        // Example: which 0 to 3 keep index 0 to 3, which 4 also becomes 3 so 3 and 4 open the same
        // page, and which 5 becomes 4, the first basics case.
        var index = intent.getIntExtra("which", 0)

        if (index >= 4) {
            index -= 1
        }

        pageIndex = index

        // Maps the adjusted index to a basics row; for example, index 5 highlights row 4. Indexes
        // up to 3 or above 10 highlight nothing.
        selectedPosition = when (index) {
            4 -> 0
            5 -> 4
            6 -> 5
            7 -> 6
            8 -> 8
            9 -> 9
            10 -> 10
            else -> -1
        }

        highlightShown = false

        // Any basics request is clamped to 4, so the single advancePage below lands on page 5.
        if (index > 4) {
            pageIndex = 4
        }

        val screenSize = displaySize

        // Integer math: a screen 1920 pixels tall gives 1920 / 10 * 6 = 1152.
        videoHeight = screenSize.y / 10 * 6

        // Only video pages need the video layout; index 4 and above go straight to the basics
        // list.
        if (index < 4) {
            showSummaryLayout()
        }

        advancePage()
    }

    override fun onStart() {
        super.onStart()
    }

    fun showNext(v: View) {
        advancePage()
    }

    fun startHome(v: View) {
        finish()
    }

    /**
     * On page 5 nothing happens; otherwise the page advances by one and is shown.
     */
    private fun advancePage() {
        if (pageIndex > 4) {
            return
        }
        pageIndex++
        showPage()
    }

    private fun playVideo(path: String) {
        videoView!!.setVideoURI(Uri.parse(path))
        videoView!!.requestFocus()
        videoView!!.start()
        // Restarting the player on completion makes the video loop.
        videoView!!.setOnCompletionListener { mp -> restartVideo(mp) }
        videoView!!.setOnErrorListener { mp, what, extra -> onVideoError(mp, what, extra) }
    }

    private fun restartVideo(player: MediaPlayer) {
        player.start()
    }

    /**
     * Returning true marks the error as handled by this toast; failures while stopping are
     * ignored.
     */
    private fun onVideoError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        Toast.makeText(this@Help, R.string.cant_play_video, Toast.LENGTH_SHORT).show()
        try {
            player.stop()
        } catch (e: Exception) {
        }

        return true
    }

    /**
     * The list's top padding equals the height given to the video, so list content is offset by
     * the space the video is sized to.
     */
    private fun showSummaryLayout() {
        setContentView(R.layout.basic_help_summary)
        videoView = findViewById<VideoView>(R.id.video)

        listView = findViewById<ListView>(R.id.help_list_view)
        listView!!.setPadding(0, videoHeight, 0, 0)

        val params = videoView!!.layoutParams
        params.height = videoHeight
        videoView!!.layoutParams = params

        val navBar = findViewById<View>(R.id.navigation_bar)
        navBar.visibility = View.GONE
    }

    /**
     * Content of one list row; icon stays null on text-only pages.
     */
    private class HelpItem {
        var text: String? = null
        var icon: Drawable? = null
    }
}
