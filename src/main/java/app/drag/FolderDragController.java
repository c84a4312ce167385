/*
 * Moves a dragged view over a folder's scrollable grid, works out which slot it hovers over, and
 * reports results to a DragListener. The caller must call setGridMetrics before addItem and
 * setScrollZones. setDragItem must come before startDrag. handleTouch then follows each move,
 * auto-scrolls the grid when the finger nears its top or bottom, and commits a new position after
 * a 200 ms hover. Leaving the exit bounds for 500 ms ends the drag at once and calls onExitFolder.
 * Up, cancel or drop() instead animates the view into its slot before onItemDropped. The host
 * layout holds the drag view and the edge strips and is emptied when a drag ends.
 */
package app.drag;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.icons.PackageUtils;
import app.gl.dialog.AppDetail;
import app.gl.dialog.R;
import g.app.gl.al.activity.HomeActivity;
import g.app.gl.al.drag.grid.DragGridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class FolderDragController {
   /**
    * Overlay that holds the drag view and page strips; its child list is cleared whenever a drag
    * ends.
    */
   private final RelativeLayout host;
   public DragGridView gridView;
   private AppDetail dragItem;
   /**
    * Raw list of DragEntry pairs, one per folder item; its size limits the target index.
    */
   private List items;
   private final Context mContext;
   private View dragView;
   /**
    * Position of the dragged item when the drag began, passed back with every drop; -1 before any
    * drag.
    */
   private int originalIndex;
   private int rowCount;
   /**
    * Translation of the drag view captured just before an exit timeout clears it, for onExitFolder
    * listeners to read.
    */
   private float savedTranslationX;
   private float savedTranslationY;
   /**
    * Distance from the drag view's top-left corner to the finger at drag start, subtracted from
    * every raw touch.
    */
   private float touchOffsetX;
   private float touchOffsetY;
   private int cellHeight;
   private int cellWidth;
   private int columns;
   /**
    * Horizontal exit bounds in screen pixels, set by setGridMetrics; a raw X at or past either one
    * counts as outside.
    */
   private int leftBound;
   private int rightBound;
   /**
    * Vertical exit bounds in screen pixels, copied from the exit rect in setScrollZones.
    */
   private int exitBottom;
   private int exitTop;
   /**
    * Screen Y lines one cell inside the grid's rect; touches past them start auto-scrolling.
    */
   private int scrollZoneBottom;
   private int scrollZoneTop;
   /**
    * Set only when the grid could scroll down at setScrollZones time; without it handleTouch never
    * auto-scrolls.
    */
   private boolean canAutoScroll;
   private long minScrollDuration;
   private final ObjectAnimator downScroller;
   private final ObjectAnimator upScroller;
   /**
    * Scroll range read when the scrollers are set up; the down scroller's end value and the base
    * for its duration.
    */
   private int scrollLimit;
   private final Handler handler;
   /**
    * Time a drag may stay outside the exit bounds before it ends as an exit.
    */
   private final long dropDelay;
   /**
    * Time the view must rest over a new slot before the position is committed.
    */
   private final long hoverDelay;
   /**
    * Last computed slot; both start at -1 so the first move inside always counts as a change.
    */
   private int targetRow;
   private int targetIndex;
   private final Runnable cancelRunnable;
   private final Runnable reorderRunnable;
   /**
    * Latest raw touch point, changed in place to the view's top-left corner once the offset is
    * removed.
    */
   private float rawX;
   private float rawY;
   private final DragListener mListener;
   /**
    * True from startDrag until endDrag; touches and drop() are ignored while false, including
    * during the settle animation.
    */
   private boolean dragging;
   /**
    * Host's visible rect on screen, used to turn raw coordinates into translations inside the
    * host; all zeros until setScrollZones runs.
    */
   private Rect hostRect;
   private int edgeSize;
   private double scrollSpeedFactor;
   private double scrollRate;

   public FolderDragController(Context context, DragListener listener, RelativeLayout host) {
      super();
      this.mContext = context;
      this.mListener = listener;
      this.host = host;
      this.items = new ArrayList();
      this.handler = PackageUtils.instance.createHandler();
      this.dropDelay = 500L;
      this.hoverDelay = 200L;
      this.hostRect = new Rect();
      this.downScroller = new ObjectAnimator();
      this.upScroller = new ObjectAnimator();
      // Together with scrollRate, sets the auto-scroll pace to 4 cell heights per 1000 ms.
      this.scrollSpeedFactor = 1000.0D;
      this.scrollRate = 4.0D;
      this.minScrollDuration = 500L;
      this.edgeSize = HomeActivity.Companion.scaleDp(2);
      this.reorderRunnable = this::commitTargetIndex;
      // Fires when the dragged view stays outside the folder bounds
      this.cancelRunnable = this::onExitTimeout;
      this.originalIndex = -1;
   }

   /**
    * Reads the translation before endDrag(false), because endDrag clears dragView.
    */
   private final void onExitTimeout() {
      this.savedTranslationX = this.dragView.getTranslationX();
      this.savedTranslationY = this.dragView.getTranslationY();
      this.endDrag(false);
      this.mListener.onExitFolder(this);
   }

   /**
    * Two 12 dp full-height strips, pulled 3 dp past the host's start and end edges and kept clear
    * of the system insets. They are removed with the rest of the host's children when the drag
    * ends.
    */
   private final void addPageIndicators() {
      View iView = new View(this.mContext);
      iView.setBackgroundResource(R.drawable.selecteditem);
      iView.setTag("leftPageIndicatorFolder");
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(HomeActivity.Companion.scaleDp(12), RelativeLayout.LayoutParams.MATCH_PARENT);
      lp.bottomMargin = HomeActivity.Companion.getNavigationBarHeight();
      lp.leftMargin = -HomeActivity.Companion.scaleDp(3);
      lp.topMargin = HomeActivity.Companion.getStatusBarHeight();
      lp.addRule(RelativeLayout.ALIGN_PARENT_START);
      this.host.addView(iView, lp);
      iView = new View(this.mContext);
      iView.setBackgroundResource(R.drawable.selecteditem);
      iView.setTag("rightPageIndicatorFolder");
      lp = new RelativeLayout.LayoutParams(HomeActivity.Companion.scaleDp(12), RelativeLayout.LayoutParams.MATCH_PARENT);
      lp.bottomMargin = HomeActivity.Companion.getNavigationBarHeight();
      lp.topMargin = HomeActivity.Companion.getStatusBarHeight();
      lp.rightMargin = -HomeActivity.Companion.scaleDp(3);
      lp.addRule(RelativeLayout.ALIGN_PARENT_END);
      this.host.addView(iView, lp);
   }

   /**
    * Settles the drag view onto the item's current position, which commitTargetIndex may have
    * moved during the hover.
    */
   private final void animateToSlot(AppDetail item) {
      int destCol = item.getPosition() % this.columns;
      int destRow = item.getPosition() / this.columns;
      // Java's % keeps the sign. Position -1 with 4 columns gives column -1 and row 0. That
      // becomes column 3 and row -1, and the check below raises the row to 0.
      if(destCol < 0) {
         --destRow;
         destCol = this.columns - 1;
      } else if(destCol >= this.columns) {
         ++destRow;
         destCol = 0;
      }

      if(destRow < 0) {
         destRow = 0;
      }

      float currentX = this.dragView.getTranslationX();
      float currentY = this.dragView.getTranslationY();
      // Each column adds a 2 dp gap. Column 2 with 100 px cells and visibleLeft 10 lands at 200 +
      // scaleDp(4) + 10 - scrollX.
      float newX = (float)(this.cellWidth * destCol) + HomeActivity.Companion.scaleDp(destCol * 2) + this.getGridView().getVisibleLeft() - this.getGridView().getScrollX();
      // Same layout rule as X, by row with a 2 dp gap per row, corrected for the grid's vertical
      // scroll.
      float newY = (float)(this.cellHeight * destRow) + HomeActivity.Companion.scaleDp(destRow * 2) + this.getGridView().getVisibleTop() - this.getGridView().getScrollY();
      this.runSettleAnimation(item, currentX, currentY, newX, newY);
   }

   /**
    * Animates both translations together over 200 ms. The drop is reported, and the host cleared,
    * only when the animation ends.
    */
   private final void runSettleAnimation(AppDetail item, float oldX, float oldY, float newX, float newY) {
      ObjectAnimator animSet = ObjectAnimator.ofPropertyValuesHolder(this.dragView, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("translationX", new float[]{oldX, newX}), PropertyValuesHolder.ofFloat("translationY", new float[]{oldY, newY})}).setDuration(200L);
      animSet.addListener(new Animator.AnimatorListener() {
         public void onAnimationCancel(Animator animation) {
         }

         public void onAnimationEnd(Animator animation) {
            animation.removeAllListeners();
            FolderDragController.this.mListener.onItemDropped(item, FolderDragController.this.originalIndex);
            FolderDragController.this.host.removeAllViews();
            FolderDragController.this.dragView = null;
         }

         public void onAnimationRepeat(Animator animation) {
         }

         public void onAnimationStart(Animator animation) {
         }
      });
      animSet.start();
   }

   /**
    * rawX/rawY already have the touch offset removed, so the slot follows the view's top-left
    * corner, not the finger. The row is clamped to [0, rowCount] and the column to [0,
    * columns-1]. The index is capped at items.size() to allow the append slot. With 4 columns,
    * local (130, 180) and 100 px cells give column 1, row 2 and index 9, capped to 7 when there
    * are 7 items.
    */
   private final boolean updateTargetIndex() {
      int row = Math.round(this.getGridView().toLocalY(this.rawY) / this.cellHeight);
      if(row >= this.rowCount) {
         row = this.rowCount;
      }

      if(row < 0) {
         row = 0;
      }

      int col = Math.round(this.getGridView().toLocalX(this.rawX) / this.cellWidth);
      if(col >= this.columns) {
         col = this.columns - 1;
      }

      if(col < 0) {
         col = 0;
      }

      if(col + 1 > this.columns) {
         col = this.columns - 1;
      }

      int index = (col < 0 ? 0 : col) + this.columns * row;
      if(index > this.items.size()) {
         index = this.items.size();
      }

      // Returning true only on a change keeps the hover timer from restarting on every move.
      if(index != this.targetIndex || row != this.targetRow) {
         this.targetIndex = index;
         this.targetRow = row;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears both timers and stops the scrollers first, so no hover commit or exit timeout can fire
    * after the drag ends. With animate, dragView stays set until the settle animation finishes;
    * otherwise the drop is reported and the host cleared at once.
    */
   private final void endDrag(boolean animate) {
      this.dragging = false;
      this.handler.removeCallbacks(this.cancelRunnable);
      this.handler.removeCallbacks(this.reorderRunnable);
      this.downScroller.cancel();
      this.upScroller.cancel();
      if(this.dragView != null) {
         if(animate) {
            this.animateToSlot(this.dragItem);
         } else {
            this.mListener.onItemDropped(this.dragItem, this.originalIndex);
            this.host.removeAllViews();
            this.dragView = null;
         }
      }

   }

   /**
    * Visible part of the view in screen coordinates, so raw touch values can be offset by its left
    * and top.
    */
   private final Rect getVisibleRect(View view) {
      Rect rect = new Rect();
      view.getGlobalVisibleRect(rect);
      return rect;
   }

   /**
    * Down scroller runs scrollY to the range end and up scroller to 0. Start values are read from
    * the grid each time one starts.
    */
   private final void setupAutoScroll() {
      if(this.getGridView().canScrollVertically(1)) {
         this.downScroller.setTarget(this.getGridView());
         this.downScroller.setPropertyName("scrollY");
         this.scrollLimit = this.getGridView().getScrollRange();
         this.downScroller.setIntValues(new int[]{this.scrollLimit});
         this.upScroller.setTarget(this.getGridView());
         this.upScroller.setPropertyName("scrollY");
         this.upScroller.setIntValues(new int[]{0});
         this.canAutoScroll = true;
      }

   }

   /**
    * Reports the old and new positions before updating the item. The item's position therefore
    * follows the committed slot, which animateToSlot later uses.
    */
   private final void commitTargetIndex() {
      this.mListener.onFolderPageChanged(this.dragItem.getPosition(), this.targetIndex);
      this.dragItem.setPosition(this.targetIndex);
   }

   /**
    * x is the right edge in screen pixels. Both sides get a 20 dp margin: if scaleDp(20) is 60, x
    * 1080 gives exit bounds 60 and 1020.
    */
   public final void setGridMetrics(int x, int cols, int cellH, int cellW) {
      this.columns = cols;
      this.cellWidth = cellW;
      this.cellHeight = cellH;
      this.rightBound = x;
      this.leftBound = HomeActivity.Companion.scaleDp(20);
      this.rightBound -= this.leftBound;
   }

   public final void setDragItem(AppDetail dragItem) {
      this.dragItem = dragItem;
   }

   public final DragGridView getGridView() {
      return this.gridView;
   }

   public final void setGridView(DragGridView gridView) {
      this.gridView = gridView;
   }

   /**
    * The offset keeps the finger at the same spot on the view. With rawX 250, rect.left 200 and
    * hostRect.left 0, the offset is 50 and translationX is 200. Requires setDragItem first, and
    * setScrollZones for hostRect.
    */
   public final void startDrag(View view, float rawX, float rawY, Rect rect) {
      this.dragging = true;
      this.targetRow = -1;
      this.targetIndex = -1;
      this.dragView = view;
      this.dragView.setTag(this.dragItem);
      this.originalIndex = this.dragItem.getPosition();
      this.touchOffsetX = rawX - (float)rect.left;
      this.touchOffsetY = rawY - (float)rect.top;
      this.host.addView(this.dragView);
      this.dragView.setAlpha(1.0F);
      this.dragView.setTranslationX(rawX - this.touchOffsetX - (float)this.hostRect.left);
      this.dragView.setTranslationY(rawY - this.touchOffsetY - (float)this.hostRect.top);
      this.addPageIndicators();
   }

   /**
    * Removing first keeps an equal view/item pair from appearing twice and moves it to the end.
    * rowCount is ceil(size / columns): 7 items in 4 columns give 2. Requires
    * setGridMetrics before, or the division by zero columns throws.
    */
   public final void addItem(AppDetail itemInfo) {
      FolderDragController.DragEntry item = new FolderDragController.DragEntry(itemInfo.getView(), itemInfo);
      this.items.remove(item);
      this.items.add(item);
      this.rowCount = this.items.size() / this.columns;
      if(this.items.size() % this.columns != 0) {
         ++this.rowCount;
      }

   }

   /**
    * Uses cellHeight, so setGridMetrics must come first. With rect.top 300 and 150 px cells,
    * scrolling up begins at screen Y 450.
    */
   public final void setScrollZones(Rect rect, Rect exitRect) {
      this.hostRect = this.getVisibleRect(this.host);
      this.scrollZoneTop = rect.top + this.cellHeight;
      this.scrollZoneBottom = rect.bottom - this.cellHeight;
      this.exitTop = exitRect.top;
      this.exitBottom = exitRect.bottom;
      this.setupAutoScroll();
   }

   /**
    * Does nothing once the drag has ended, so a second call or a call after an exit timeout is
    * harmless.
    */
   public final void drop() {
      if(!this.dragging) {
         return;
      }

      this.endDrag(true);
   }

   public final void clearItems() {
      this.items.clear();
   }

   /**
    * Matches by position, not by view. The scan covers the whole list, so with several matches the
    * last one is removed. The int index selects List.remove(int), unlike addItem's remove(Object).
    */
   public final void removeItem(AppDetail itemInfo) {
      int index = 0;
      int removePosition = -1;
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         int current = index++;
         FolderDragController.DragEntry dragEntry = (FolderDragController.DragEntry)iterator.next();
         if(dragEntry.getItemInfo().getPosition() == itemInfo.getPosition()) {
            removePosition = current;
         }
      }

      if(removePosition != -1) {
         this.items.remove(removePosition);
      }

   }

   /**
    * Meaningful after an exit timeout, when onExitFolder is called.
    */
   public final float getSavedTranslationX() {
      return this.savedTranslationX;
   }

   public final float getSavedTranslationY() {
      return this.savedTranslationY;
   }

   public final float getTouchOffsetX() {
      return this.touchOffsetX;
   }

   public final float getTouchOffsetY() {
      return this.touchOffsetY;
   }

   /**
    * Touches are ignored unless a drag is active. Raw values are stored before the switch, so the
    * exit and scroll checks use the finger position.
    */
   public final void handleTouch(MotionEvent me) {
      if(!this.dragging) {
         return;
      }

      int action = me.getAction();
      this.rawX = me.getRawX();
      this.rawY = me.getRawY();
      switch(action) {
      // Both up and cancel settle the view into its slot.
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
         this.endDrag(true);
         break;
      case MotionEvent.ACTION_MOVE:
         // Each move outside posts another timeout without clearing earlier ones, so the drag
         // exits 500 ms after it first leaves unless a move back inside clears them all. While
         // outside, only the view follows; no slot or scroll work runs.
         if(this.rawX <= (float)this.leftBound || this.rawX >= (float)this.rightBound || this.rawY <= (float)this.exitTop || this.rawY >= (float)this.exitBottom) {
            this.handler.postDelayed(this.cancelRunnable, this.dropDelay);
            this.rawX -= this.touchOffsetX;
            this.rawY -= this.touchOffsetY;
            this.dragView.setTranslationX(this.rawX - (float)this.hostRect.left);
            this.dragView.setTranslationY(this.rawY - (float)this.hostRect.top);
            return;
         }

         this.handler.removeCallbacks(this.cancelRunnable);
         if(this.canAutoScroll) {
            if(this.rawY >= (float)this.scrollZoneBottom) {
               if(!this.downScroller.isRunning()) {
                  if(this.getGridView().canScrollVertically(1)) {
                     double scrollDistance = (double)this.scrollLimit - this.getGridView().getScrollY();
                     // Scroll limit 1200, scrollY 300 and 150 px cells give 900 / 150 / 4 * 1000 =
                     // 1500 ms; anything under 500 ms is raised to 500.
                     long scrollTime = (long)(scrollDistance / this.cellHeight / this.scrollRate * this.scrollSpeedFactor);
                     this.downScroller.setDuration(scrollTime < this.minScrollDuration ? this.minScrollDuration : scrollTime);
                     // Takes the grid's current scrollY as the start, so the animation continues
                     // from where the grid is.
                     this.downScroller.setupStartValues();
                     this.downScroller.start();
                  }
               }
            } else if(this.rawY <= (float)this.scrollZoneTop) {
               if(!this.upScroller.isRunning()) {
                  if(this.getGridView().canScrollVertically(-1)) {
                     // ScrollY 300 with 150 px cells gives 300 / 150 / 4 * 1000 = 500 ms.
                     long scrollTime = (long)((double)this.getGridView().getScrollY() / this.cellHeight / this.scrollRate * this.scrollSpeedFactor);
                     this.upScroller.setDuration(scrollTime < this.minScrollDuration ? this.minScrollDuration : scrollTime);
                     this.upScroller.setupStartValues();
                     this.upScroller.start();
                  }
               }
            } else {
               // Between the zones, any running scroll stops at once.
               this.downScroller.cancel();
               this.upScroller.cancel();
            }
         }

         // The offset is removed only after the scroll checks, so from here on the values describe
         // the view's corner for placement and slot lookup.
         this.rawX -= this.touchOffsetX;
         this.rawY -= this.touchOffsetY;
         this.dragView.setTranslationX(this.rawX - (float)this.hostRect.left);
         this.dragView.setTranslationY(this.rawY - (float)this.hostRect.top);
         // A changed slot restarts the hover timer, so a position is committed only after the view
         // rests for 200 ms.
         if(this.updateTargetIndex()) {
            this.handler.removeCallbacks(this.reorderRunnable);
            this.handler.postDelayed(this.reorderRunnable, this.hoverDelay);
            return;
         }
      }

   }

   /**
    * Pairs an item with its view. Equality uses both fields, so addItem's remove finds and drops
    * an equal earlier pair.
    */
   public static final class DragEntry {
      private final View view;
      private final AppDetail itemInfo;

      @Override
      public String toString() {
         return "ControllerClass(view=" + this.view + ", itemInfo=" + this.itemInfo + ")";
      }

      @Override
      public int hashCode() {
         View view = this.view;
         // A null field counts as 0: 31 times the view hash plus the item hash.
         int result = (view != null ? view.hashCode() : 0) * 31;
         AppDetail itemInfo = this.itemInfo;
         return result + (itemInfo != null ? itemInfo.hashCode() : 0);
      }

      @Override
      public boolean equals(Object other) {
         if(this == other) {
            return true;
         }

         if(!(other instanceof FolderDragController.DragEntry)) {
            return false;
         }

         FolderDragController.DragEntry entry = (FolderDragController.DragEntry)other;
         return Objects.equals(this.view, entry.view) && Objects.equals(this.itemInfo, entry.itemInfo);
      }

      public DragEntry(View view, AppDetail itemInfo) {
         this.view = view;
         this.itemInfo = itemInfo;
      }

      public final AppDetail getItemInfo() {
         return this.itemInfo;
      }
   }
}
