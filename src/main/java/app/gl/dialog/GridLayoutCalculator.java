package app.gl.dialog;

import android.content.SharedPreferences;

import g.app.gl.al.activity.HomeActivity;

public final class GridLayoutCalculator {
    public static final GridLayoutCalculator INSTANCE = new GridLayoutCalculator();

    private GridLayoutCalculator() {
        /* no-op */
    }

    /**
     * Returns {cell, cell/1.3, (cell-cell/1.3)/1.5, min(maxImgHeight, cell/1.3), cell-imgHeight,
     * width/numViewCol}. Example: with width 1000, 4 columns and a 16px gap, cell=246 and
     * cell/1.3=189.
     */
    public final int[] computeAppGridLayout(int width, int numViewCol, int maxTxtWidth, int maxImgHeight) {
        int width1 = width / numViewCol;
        // Removes 2dp per gap between columns before dividing. numViewCol must be non-zero.
        int px4ByDpi = HomeActivity.Companion.scaleDp(2 * (numViewCol - 1));
        int px6 = (width - px4ByDpi) / numViewCol;
        if (px6 > maxTxtWidth) {
            px6 = maxTxtWidth;
        }
        int px3 = (int) (px6 / 1.3);
        if (px3 <= maxImgHeight) {
            maxImgHeight = px3;
        }
        int px7 = px6 - maxImgHeight;
        int px8 = (int) ((px6 - px3) / 1.5);
        return new int[]{px6, px3, px8, maxImgHeight, px7, width1};
    }

    public final int[] computeWidgetLayout(int width, int numViewCol, int maxTxtWidth) {
        int width2 = (width - HomeActivity.Companion.scaleDp(2 * (numViewCol + 1))) / numViewCol;
        int px5 = (int) (width2 / 1.3);
        int px6 = (int) ((double) px5 / (double) 3.0F);
        // Reduces to width2+px6. Example: width2 300 gives px5 230, px6 76, px8 376.
        int px8 = width2 - px5 + px6 + px5;
        if (px5 <= maxTxtWidth) {
            maxTxtWidth = px5;
        }

        return new int[]{px8, px5, px6, maxTxtWidth, px8 - maxTxtWidth, width2};
    }

    public final int[] computeFolderLayout(int width, int maxTxtWidth) {
        // Always uses five columns and 8dp of margin. Unlike computeWidgetLayout, index 1 holds
        // px3/3 and index 2 holds px3.
        int px2 = (width - HomeActivity.Companion.scaleDp(8)) / 5;
        int px3 = (int) (px2 / 1.3);
        int px4 = (int) ((double) px3 / (double) 2.0F);
        int px5 = (int) ((double) px3 / (double) 3.0F);
        int px8 = px2 - px3 + px4 + px3;
        if (px3 <= maxTxtWidth) {
            maxTxtWidth = px3;
        }

        return new int[]{px8, px5, px3, maxTxtWidth, px8 - maxTxtWidth};
    }

    /**
     * No margins are subtracted. The smaller of cell width and cell height is used; equal sides
     * use the height. Example: 1080x1800, 4x5 gives 270x360 and {270, 207, 42, min(height2,207),
     * 270-that, 360}.
     */
    public final int[] computeHomeGridLayout(int width, int height, int numCol, int numRow, int height2) {
        int originalValueOfWidth = width / numCol;
        int originalValueOfHeight = height / numRow;
        double width_TXT = (double) originalValueOfWidth;
        double height_TXT = (double) originalValueOfHeight;
        double size = 0.0D;
        if (originalValueOfHeight > originalValueOfWidth) {
            size = width_TXT;
        } else {
            size = height_TXT;
        }

        int px6 = (int) (size / 1.3);
        if (px6 <= height2) {
            height2 = px6;
        }

        double delta = 0.0D;
        if (originalValueOfHeight > originalValueOfWidth) {
            delta = width_TXT;
        } else {
            delta = height_TXT;
        }

        int px8 = (int) ((delta - (double) px6) / 1.5);
        return new int[]{originalValueOfWidth, px6, px8, height2, originalValueOfWidth - height2, originalValueOfHeight};
    }

    public final int[] computeGridLayout(int width, int height, int numCol, int numRow, int height2) {
        int originalValueOfWidth = (width - HomeActivity.Companion.scaleDp(2 * (numCol + 1))) / numCol;
        // Integer division happens before widening, so the fraction is already dropped.
        double value = (height - HomeActivity.Companion.scaleDp(2 * (numRow + 1))) / numRow;
        double px6 = (double) originalValueOfWidth;
        double size = 0.0D;
        if (value > px6) {
            size = px6;
        } else {
            size = value;
        }
        int px7 = (int) (size / 1.3);
        if (px7 <= height2) {
            height2 = px7;
        }

        double delta = 0.0D;
        if (value > px6) {
            delta = px6;
        } else {
            delta = value;
        }

        int px8 = (int) ((delta - (double) px7) / 1.5);
        return new int[]{originalValueOfWidth, px7, px8, height2, originalValueOfWidth - height2, (int) value};
    }


    public final void saveGridLayout(int width, int width2, int height) {

        AppSettings  appSettings = AppSettings.INSTANCE;
        SharedPreferences.Editor edit = appSettings.getSharedPrefs().edit();
        edit.putInt("HEIGHTOFPAGE", width);

        int numCol = appSettings.getSharedPrefs().getInt("COLUMNNO", 4);
        int numRow = appSettings.getSharedPrefs().getInt("ROWNO", 5);
        int hidedImgHeight = appSettings.getSharedPrefs().getInt("IMGHEIGHT", 50);
        int hidedTxtHeight = appSettings.getSharedPrefs().getInt("TXTHEIGHT", 20);
        int hidedTxtSize = appSettings.getSharedPrefs().getInt("TXTSIZE", 10);
        int[] appGridLayout = computeGridLayout(width, height, numRow, numCol, hidedImgHeight);

        // Index 3 is already min(hidedImgHeight, size/1.3), so this can only lower the value.
        if (appGridLayout[3] < hidedImgHeight) {
            hidedImgHeight = appGridLayout[3];
        }
        hidedTxtHeight = appGridLayout[0] - hidedImgHeight;

        // Keeps text size at least 2 below index 2. It can become zero or negative if index 2 is
        // under 3.
        if (appGridLayout[2] - 2 <= hidedTxtSize) {
            hidedTxtSize = appGridLayout[2] - 2;
        }
        edit.putInt("IMGHEIGHT", hidedImgHeight);
        edit.putInt("TXTHEIGHT", hidedTxtHeight);
        edit.putInt("TXTSIZE", hidedTxtSize);

        // The HIDED keys receive exactly the same values as the plain keys.
        edit.putInt("HIDEDIMGHEIGHT", hidedImgHeight);
        edit.putInt("HIDEDTXTHEIGHT", hidedTxtHeight);
        edit.putInt("HIDEDTXTSIZE", hidedTxtSize);

        int homeNumCol = appSettings.getSharedPrefs().getInt("HOMECOLUMNNO", 4);
        int homeNumRow = appSettings.getSharedPrefs().getInt("HOMEROWNO", 5);
        int homeImgHeight = appSettings.getSharedPrefs().getInt("HOMEIMGHEIGHT", 50);
        int homeTxtHeight = appSettings.getSharedPrefs().getInt("HOMETXTHEIGHT", 20);
        int homeTxtSize = appSettings.getSharedPrefs().getInt("HOMETXTSIZE", 10);
        int[] homeGridLayout = computeHomeGridLayout(width2, height, homeNumRow, homeNumCol, homeImgHeight);

        if (homeGridLayout[3] < homeImgHeight) {
            homeImgHeight = homeGridLayout[3];
        }
        homeTxtHeight = homeGridLayout[0] - homeImgHeight;

        if (homeGridLayout[2] - 2 <= homeTxtSize) {
            homeTxtSize = homeGridLayout[2] - 2;
        }

        edit.putInt("HOMEIMGHEIGHT", homeImgHeight);
        edit.putInt("HOMETXTHEIGHT", homeTxtHeight);
        edit.putInt("HOMETXTSIZE", homeTxtSize);
        // Until the user sets them, the home and dock cells share the screen's width.
        if (!appSettings.getSharedPrefs().contains("HOMETXTWIDTH")) {
            edit.putInt("HOMETXTWIDTH", homeGridLayout[5]);
        }
        if (!appSettings.getSharedPrefs().contains("DOCKTXTWIDTH")) {
            int dockNumCol = appSettings.getSharedPrefs().getInt("DOCKITEMSNO", 5);
            int dockImgHeight = appSettings.getSharedPrefs().getInt("DOCKIMGHEIGHT", 50);
            edit.putInt("DOCKTXTWIDTH", computeAppGridLayout(height, dockNumCol, LayoutDefaults.getDockHeight(), dockImgHeight)[5]);
        }
        // commit writes synchronously on the calling thread.
        edit.commit();
    }
}
