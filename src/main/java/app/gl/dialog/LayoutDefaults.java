/*
 * Reads three stored pixel sizes: dock height, home gesture width and lock bottom. When a key is
 * missing, each falls back to scaleDp of 80, 5 and 80. The value -5000 marks a missing key, so a
 * stored -5000 also yields the default.
 */
package app.gl.dialog;

import g.app.gl.al.activity.HomeActivity;

public abstract class LayoutDefaults {

    public static final int getDockHeight() {
        int val = AppSettings.INSTANCE.getSharedPrefs().getInt("DOCKHEIGHT", -5000);
        if (val == -5000) {
            val = HomeActivity.Companion.scaleDp(80);
        }
        return val;
    }

    public static final int getHomeGestureWidth() {
        int val = AppSettings.INSTANCE.getSharedPrefs().getInt("HOMEGESWIDTH", -5000);
        if (val == -5000) {
            val = HomeActivity.Companion.scaleDp(5);
        }
        return val;
    }

    public static final int getLockBottom() {
        int val = AppSettings.INSTANCE.getSharedPrefs().getInt("LOCKBOTTOM", -5000);
        if (val == -5000) {
            val = HomeActivity.Companion.scaleDp(80);
        }
        return val;
    }

}
