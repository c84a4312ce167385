/*
 * Builds the folder background icon once, in the constructor. It loads folder_back_white through
 * IconCache and tints it with the FOLDERICCLR color preference, taking that color's alpha too. It
 * then draws the drawable at its intrinsic size into a new ARGB_4444 bitmap, stored as
 * AppSettings' icon bitmap.
 */
package app.gl.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import app.icons.IconCache;

public final class FolderIconBuilder {
    public FolderIconBuilder(Context context) {
        Drawable drawable = IconCache.Companion.load(context, R.drawable.folder_back_white);
        AppSettings appSettings = AppSettings.INSTANCE;
        drawable.setAlpha(Color.alpha(appSettings.getSharedPrefs().getInt("FOLDERICCLR", 0x96FFFFFF)));
        // SRC_ATOP paints the color only over the drawable's own pixels, so its shape is kept.
        drawable.setColorFilter(appSettings.getSharedPrefs().getInt("FOLDERICCLR", 0x96FFFFFF), PorterDuff.Mode.SRC_ATOP);
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        appSettings.setIconBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444));
        Bitmap bitmap = appSettings.getIconBitmap();
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        canvas.save();
    }
}
