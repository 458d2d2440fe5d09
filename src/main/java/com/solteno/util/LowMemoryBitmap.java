package com.solteno.util;

import android.graphics.Bitmap;

/**
 * A snapshot bitmap kept in the small RGB_565 format (see BlurProcessor.getLowMemoryBitmapFromView).
 */
public class LowMemoryBitmap {
    /**
     * RGB_565 uses two bytes per pixel, half of ARGB_8888, and has no alpha.
     */
    private final Bitmap bitmap;

    public LowMemoryBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
