/*
 * Decodes a drawable resource into an ImageView in two passes. A bounds-only decode measures the
 * image, a loop picks a power-of-two sample size from the screen size, and a second decode reads
 * the pixels at that size.
 */
package com.ixritia.maha;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Puts a drawable resource into an ImageView. Bitmaps larger than the screen are decoded at a
 * reduced sample size, so a big background image does not cost its full size in memory.
 */
final class ImageLoader {

    private ImageLoader() {
    }

    static void setImage(ImageView imageView, Resources resources, int resId) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, bounds);

        Bitmap bitmap = null;
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            DisplayMetrics metrics = resources.getDisplayMetrics();
            int sampleSize = 1;
            // The sample size doubles while one more halving would still cover the screen in both
            // dimensions. For example, a 2160x3840 image on a 1080x1920 screen gives 2, since a
            // further halving would leave it 540 wide.
            while (bounds.outWidth / (sampleSize * 2) >= metrics.widthPixels
                    && bounds.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Not a bitmap (for instance a shape or colour drawable): let the view load it.
            imageView.setImageResource(resId);
        }
    }
}
