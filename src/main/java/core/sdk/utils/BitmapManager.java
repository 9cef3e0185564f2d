package core.sdk.utils;

import android.graphics.Bitmap;

public class BitmapManager {

    /**
     * Scales the bitmap so that its larger side is at most maxImageSize, keeping its ratio; a
     * smaller bitmap keeps its size.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        // Capped at 1 so it never upscales: 400x200 with a maximum of 100 gives ratio 0.25, so
        // 100x50.
        float ratio = Math.min(1f, Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight()));
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }
}
