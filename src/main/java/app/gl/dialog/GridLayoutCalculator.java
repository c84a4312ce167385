/*
 * Turns screen size and grid settings into cell metrics and saves them. Most compute methods
 * return {cell, icon limit, text size limit, image height capped at the icon limit, cell minus
 * that image height, column width}. The icon limit is the cell side divided by 1.3. saveGridLayout
 * reads the stored counts and sizes, runs computeGridLayout for the app page and
 * computeHomeGridLayout for the home page, shrinks the stored sizes to fit, and writes everything
 * in one commit.
 */
package app.gl.dialog;

import android.content.SharedPreferences;

import g.app.gl.al.activity.HomeActivity;

public final class GridLayoutCalculator {
    public static final GridLayoutCalculator INSTANCE = new GridLayoutCalculator();

    private GridLayoutCalculator() {
        /* no-op */
    }

    /**
     * The cell is the width share left after 2 dp per inner gap, capped at maxTxtWidth, while
     * index 5 is the plain width / numViewCol. Example, if scaleDp(6) were 12: width 1080 and 4
     * columns give cell 267, capped by maxTxtWidth 80 to 80; then iconLimit is 61, the text size
     * limit is 12, and the column width is 270.
     */
    public final int[] computeAppGridLayout(int width, int numViewCol, int maxTxtWidth, int maxImgHeight) {
        int columnWidth = width / numViewCol;
        int gaps = HomeActivity.Companion.scaleDp(2 * (numViewCol - 1));
        int cell = (width - gaps) / numViewCol;
        if (cell > maxTxtWidth) {
            cell = maxTxtWidth;
        }
        int iconLimit = (int) (cell / 1.3);
        if (iconLimit <= maxImgHeight) {
            maxImgHeight = iconLimit;
        }
        int txtHeight = cell - maxImgHeight;
        int txtSizeLimit = (int) ((cell - iconLimit) / 1.5);
        return new int[]{cell, iconLimit, txtSizeLimit, maxImgHeight, txtHeight, columnWidth};
    }

    /**
     * Subtracts 2 dp for each of numViewCol + 1 gaps before dividing. The text size limit is a
     * third of the icon limit rather than the leftover space.
     */
    public final int[] computeWidgetLayout(int width, int numViewCol, int maxImgHeight) {
        int columnWidth = (width - HomeActivity.Companion.scaleDp(2 * (numViewCol + 1))) / numViewCol;
        int iconLimit = (int) (columnWidth / 1.3);
        int txtSizeLimit = (int) (iconLimit / 3.0);
        // Reduces to columnWidth+txtSizeLimit. Example: columnWidth 300 gives iconLimit 230,
        // txtSizeLimit 76 and cell 376.
        int cell = columnWidth - iconLimit + txtSizeLimit + iconLimit;
        if (iconLimit <= maxImgHeight) {
            maxImgHeight = iconLimit;
        }

        return new int[]{cell, iconLimit, txtSizeLimit, maxImgHeight, cell - maxImgHeight, columnWidth};
    }

    public final int[] computeFolderLayout(int width, int maxImgHeight) {
        // Always uses five columns and 8dp of margin. Unlike computeWidgetLayout, index 1 holds
        // iconLimit/3 and index 2 holds iconLimit.
        int columnWidth = (width - HomeActivity.Companion.scaleDp(8)) / 5;
        int iconLimit = (int) (columnWidth / 1.3);
        int halfIconLimit = (int) (iconLimit / 2.0);
        int txtSizeLimit = (int) (iconLimit / 3.0);
        // Reduces to columnWidth + halfIconLimit. Example: columnWidth 200 gives iconLimit 153,
        // half 76, text limit 51 and cell 276. The returned array has no column width.
        int cell = columnWidth - iconLimit + halfIconLimit + iconLimit;
        if (iconLimit <= maxImgHeight) {
            maxImgHeight = iconLimit;
        }

        return new int[]{cell, txtSizeLimit, iconLimit, maxImgHeight, cell - maxImgHeight};
    }

    /**
     * No margins are subtracted. The smaller of cell width and cell height is used; equal sides
     * use the width. Example: height 1080 and width 1800 in 4 rows and 5 columns give cells 270
     * high and 360 wide, and {270, 207, 42, min(maxImgHeight,207), 270-that, 360}.
     */
    public final int[] computeHomeGridLayout(int height, int width, int numRow, int numCol, int maxImgHeight) {
        int cellHeight = height / numRow;
        int cellWidth = width / numCol;
        double size = 0.0D;
        if (cellWidth > cellHeight) {
            size = cellHeight;
        } else {
            size = cellWidth;
        }

        int iconLimit = (int) (size / 1.3);
        if (iconLimit <= maxImgHeight) {
            maxImgHeight = iconLimit;
        }

        double delta = 0.0D;
        if (cellWidth > cellHeight) {
            delta = cellHeight;
        } else {
            delta = cellWidth;
        }

        int txtSizeLimit = (int) ((delta - iconLimit) / 1.5);
        return new int[]{cellHeight, iconLimit, txtSizeLimit, maxImgHeight, cellHeight - maxImgHeight, cellWidth};
    }

    /**
     * Works like computeHomeGridLayout, but first subtracts 2 dp per gap: numRow + 1 gaps
     * vertically and numCol + 1 horizontally.
     */
    public final int[] computeGridLayout(int height, int width, int numRow, int numCol, int maxImgHeight) {
        int cellHeight = (height - HomeActivity.Companion.scaleDp(2 * (numRow + 1))) / numRow;
        // The division is done on ints before widening, so cellWidth holds a whole number and the
        // final cast loses nothing.
        double cellWidth = (width - HomeActivity.Companion.scaleDp(2 * (numCol + 1))) / numCol;
        double size = 0.0D;
        if (cellWidth > cellHeight) {
            size = cellHeight;
        } else {
            size = cellWidth;
        }
        int iconLimit = (int) (size / 1.3);
        if (iconLimit <= maxImgHeight) {
            maxImgHeight = iconLimit;
        }

        double delta = 0.0D;
        if (cellWidth > cellHeight) {
            delta = cellHeight;
        } else {
            delta = cellWidth;
        }

        int txtSizeLimit = (int) ((delta - iconLimit) / 1.5);
        return new int[]{cellHeight, iconLimit, txtSizeLimit, maxImgHeight, cellHeight - maxImgHeight, (int) cellWidth};
    }


    /**
     * pageHeight feeds the app grid and homeHeight the home grid; the dock width uses the full
     * width.
     */
    public final void saveGridLayout(int pageHeight, int homeHeight, int width) {

        AppSettings  appSettings = AppSettings.INSTANCE;
        SharedPreferences.Editor edit = appSettings.getSharedPrefs().edit();
        edit.putInt("HEIGHTOFPAGE", pageHeight);

        int numCol = appSettings.getSharedPrefs().getInt("COLUMNNO", 4);
        int numRow = appSettings.getSharedPrefs().getInt("ROWNO", 5);
        int hidedImgHeight = appSettings.getSharedPrefs().getInt("IMGHEIGHT", 50);
        int hidedTxtHeight = appSettings.getSharedPrefs().getInt("TXTHEIGHT", 20);
        int hidedTxtSize = appSettings.getSharedPrefs().getInt("TXTSIZE", 10);
        int[] appGridLayout = computeGridLayout(pageHeight, width, numRow, numCol, hidedImgHeight);

        // Index 3 is already the stored height capped at the icon limit, so the image height can
        // only shrink here.
        if (appGridLayout[3] < hidedImgHeight) {
            hidedImgHeight = appGridLayout[3];
        }
        // Text height is always recomputed as cell height minus image height, so the TXTHEIGHT
        // read above is always replaced.
        hidedTxtHeight = appGridLayout[0] - hidedImgHeight;

        // Caps the text size two below its limit. Example: a limit of 42 caps it at 40, so a
        // stored 10 stays 10; a limit under 2 gives a cap below zero.
        if (appGridLayout[2] - 2 <= hidedTxtSize) {
            hidedTxtSize = appGridLayout[2] - 2;
        }
        edit.putInt("IMGHEIGHT", hidedImgHeight);
        edit.putInt("TXTHEIGHT", hidedTxtHeight);
        edit.putInt("TXTSIZE", hidedTxtSize);

        // The same three values are also written under the HIDED keys.
        edit.putInt("HIDEDIMGHEIGHT", hidedImgHeight);
        edit.putInt("HIDEDTXTHEIGHT", hidedTxtHeight);
        edit.putInt("HIDEDTXTSIZE", hidedTxtSize);

        int homeNumCol = appSettings.getSharedPrefs().getInt("HOMECOLUMNNO", 4);
        int homeNumRow = appSettings.getSharedPrefs().getInt("HOMEROWNO", 5);
        int homeImgHeight = appSettings.getSharedPrefs().getInt("HOMEIMGHEIGHT", 50);
        int homeTxtHeight = appSettings.getSharedPrefs().getInt("HOMETXTHEIGHT", 20);
        int homeTxtSize = appSettings.getSharedPrefs().getInt("HOMETXTSIZE", 10);
        int[] homeGridLayout = computeHomeGridLayout(homeHeight, width, homeNumRow, homeNumCol, homeImgHeight);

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
            // Only index 5 is used, which is width / dockNumCol, so the dock height and image
            // height passed in do not change it.
            edit.putInt("DOCKTXTWIDTH", computeAppGridLayout(width, dockNumCol, LayoutDefaults.getDockHeight(), dockImgHeight)[5]);
        }
        // The contains checks above read committed values, not this editor's pending puts. commit
        // writes them all synchronously, and its result is ignored.
        edit.commit();
    }
}
