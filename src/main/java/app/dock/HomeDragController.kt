package app.dock

/**
 * Keeps the items of every home page and of the dock, and places them when a page's grid changes.
 */
class HomeDragController {
    private val items = HashMap<String, MutableList<ItemInfo>>()
    val pages = HashMap<Int, HomeGridLayout>()
    var draggedItem: ItemInfo? = null
        private set
    private var active = false

    private fun itemsOf(isDock: Boolean, id: Int): MutableList<ItemInfo> = items.getOrPut((if (isDock) "d" else "h") + id) { ArrayList() }

    fun addItem(item: ItemInfo, isDock: Boolean, id: Int) {
        itemsOf(isDock, id).add(item)
    }

    fun removeItem(item: ItemInfo, isDock: Boolean, id: Int) {
        itemsOf(isDock, id).remove(item)
    }

    fun resetItems(isDock: Boolean, id: Int) {
        itemsOf(isDock, id).clear()
    }

    fun setDraggedItem(item: ItemInfo) {
        draggedItem = item
    }

    fun isActive(): Boolean = active

    /** Places the page's items at their cells with the page's current cell size. */
    fun layoutPage(id: Int) {
        val page = pages[id] ?: return
        for (item in itemsOf(false, id)) {
            item.targetCellX = item.cellX
            item.targetCellY = item.cellY
            page.placeItem(item, false, false)
        }
    }
}
