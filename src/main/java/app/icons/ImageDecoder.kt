/*
 * Reads an image file into a Bitmap, optionally sampled down to save memory.
 */
package app.icons

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Decodes an image file; with downsample, large images are read at about screen width. */
class ImageDecoder {
    fun decode(path: String, context: Context, downsample: Boolean): Bitmap? {
        val options = BitmapFactory.Options()
        if (downsample) {
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            val width = context.resources.displayMetrics.widthPixels
            var sample = 1
            // Doubles the sample while the image would still be at least screen width, so the
            // result never drops below it. For example, an image 4000 wide on a 1080-wide screen
            // gives sample 2 and a width of 2000. When the bounds cannot be read, outWidth is -1
            // and the sample stays 1.
            while (options.outWidth / (sample * 2) >= width) sample *= 2
            options.inSampleSize = sample
            options.inJustDecodeBounds = false
        }
        return BitmapFactory.decodeFile(path, options)
    }
}
