/*
 * Loads a stored profile image from the app's files directory and wraps it in a circular drawable.
 * When decoding yields nothing, it clears the matching owner or guest flag in shared preferences
 * and returns null.
 */
package app.icons;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.gl.dialog.AppSettings;

public final class ProfileImageLoader {

    public final RoundedBitmapDrawable loadProfileImage(Context context, String path) {
        // The path is relative to the files directory; for example "ownerimg" reads
        // filesDir/ownerimg.
        String file = context.getFilesDir().toString() + "/" + path;
        Bitmap bitmap = new ImageDecoder().decode(file, context, false);
        if (bitmap != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            drawable.setCircular(true);
            return drawable;
        }
        // The stored image could not be read, so mark it as absent.
        SharedPreferences.Editor edit = AppSettings.INSTANCE.getSharedPrefs().edit();
        // Any path other than "ownerimg" clears the guest flag.
        if (path.equals("ownerimg")) {
            edit.putBoolean("OWNERIMG", false);
        } else {
            edit.putBoolean("GUESTIMG", false);
        }
        edit.apply();
        return null;
    }
}
