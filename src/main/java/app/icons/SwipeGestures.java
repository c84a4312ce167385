/*
 * Classifies a fling between two touch events as one of four swipe directions, or as unspecified,
 * using thresholds held in static fields. The other gesture strings are only exposed through
 * getters. The thresholds start as fixed pixel values and are replaced by density-scaled ones when
 * updateThresholds is given the display Resources, so it must run before detectSwipe for the
 * thresholds to match the screen. All of this state is static and shared by every user of the
 * singleton.
 */
package app.icons;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;

import app.gl.dialog.ErrorLogger;

public final class SwipeGestures {
    private final static String swipeOnHome = "swipe_on_home";
    private final static String swipeOnHomeMenu = "swipe_on_home_menu";
    private final static String unspecified = "unspecified";
    private final static String changeUser = "change_user";
    private final static String swipeUp = "swipeup";
    private final static String swipeUpForApps = "swipeupforapps";
    private final static String swipeDown = "swipedown";
    private final static String swipeLeft = "swipeleft";
    private final static String swipeRight = "swiperight";
    private final static String noGestures = "noges";
    private final static String swipeUp2 = "swipeup2";
    private final static String swipeDown2 = "swipedown2";
    private final static String swipeLeft2 = "swipeleft2";
    private final static String swipeRight2 = "swiperight2";
    private final static String doubleTap = "doubletap";
    /**
     * Default thresholds in raw pixels, used until updateThresholds overwrites them.
     */
    private static float minSwipeDistance = 5.0f;
    private static float minFlingVelocity = 400.0f;
    private static float flingDistance = 200.0f;

    public static final SwipeGestures instance = new SwipeGestures();

    private SwipeGestures() { }

    // Converts dp to pixels, rounded up.
    private final float toPixels(Resources res, int n) {
        // Example: at density 2.75, 2 dp becomes 5.5 and is rounded up to 6.0.
        return (float) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n, res.getDisplayMetrics()));
    }

    public final String getChangeUser() {
        return changeUser;
    }

    public final String getDoubleTap() {
        return doubleTap;
    }

    public final String getNoGestures() {
        return noGestures;
    }

    public final String getSwipeDown() {
        return swipeDown;
    }

    public final String getSwipeDown2() {
        return swipeDown2;
    }

    public final String getSwipeLeft() {
        return swipeLeft;
    }

    public final String getSwipeLeft2() {
        return swipeLeft2;
    }

    public final String getSwipeOnHome() {
        return swipeOnHome;
    }

    public final String getSwipeOnHomeMenu() {
        return swipeOnHomeMenu;
    }

    public final String getSwipeRight() {
        return swipeRight;
    }

    public final String getSwipeRight2() {
        return swipeRight2;
    }

    public final String getSwipeUp() {
        return swipeUp;
    }

    public final String getSwipeUp2() {
        return swipeUp2;
    }

    public final String getSwipeUpForApps() {
        return swipeUpForApps;
    }

    // The dominant axis decides the direction; a fling that is too short or too slow on that axis is unspecified.
    public final String detectSwipe(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        try {
            float distanceX = Math.abs(e1.getX() - e2.getX());
            float distanceY = Math.abs(e1.getY() - e2.getY());
            float velocityX = Math.abs(vX);
            float velocityY = Math.abs(vY);
            float deltaY = Math.abs(e2.getY() - e1.getY());
            // Horizontal wins only when the X travel is strictly larger than the Y travel, so ties
            // are treated as vertical. Example: e1 at x 500 and e2 at x 200 with 50 of Y travel
            // and vX -800 gives 800 > 400 and 300 > 5, and because e1 lies right of e2 the result
            // is swipeleft. Screen Y grows downward, so an e2 below e1 gives swipedown.
            return (Math.abs(e2.getX() - e1.getX()) > deltaY)
                    ? ((velocityX > minFlingVelocity && distanceX > minSwipeDistance) ? (e1.getX() > e2.getX() ? swipeLeft : swipeRight) : unspecified)
                    : ((velocityY > minFlingVelocity && distanceY > minSwipeDistance) ? (e1.getY() < e2.getY() ? swipeDown : swipeUp) : unspecified);
        } catch (Exception e) {
            // Any exception, for example from a null event, is logged and reported as unspecified.
            ErrorLogger.INSTANCE.log(e);
            return unspecified;
        }
    }

    /**
     * Returns flingDistance, not minSwipeDistance: 200 px by default and 100 dp after
     * updateThresholds.
     */
    public final float getMinSwipeDistance() {
        return flingDistance;
    }

    public final String getUnspecified() {
        return unspecified;
    }

    /**
     * Scales 2 dp, 200 dp and 100 dp to pixels; at density 3.0 this gives 6, 600 and 300.
     */
    public final void updateThresholds(Resources res) {
        minSwipeDistance = toPixels(res, 2);
        minFlingVelocity = toPixels(res, 200);
        flingDistance = toPixels(res, 100);
    }
}
