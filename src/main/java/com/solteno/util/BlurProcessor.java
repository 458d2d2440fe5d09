package com.solteno.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

/**
 * Blurs a snapshot of the screen with RenderScript (used behind the rate-app dialog).
 */
public class BlurProcessor {
    private final RenderScript rs;

    public BlurProcessor(RenderScript rs) {
        this.rs = rs;
    }

    /** Blurs with the given radius (1..25) the given number of times; returns a new bitmap. */
    public Bitmap blur(Bitmap source, int radius, int passes) {
        // Works on a mutable ARGB_8888 copy, because the blur script takes U8_4 pixels. The
        // source, such as an RGB_565 snapshot, is left as it was.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        for (int i = 0; i < passes; i++) {
            script.setInput(input);
            script.forEach(output);
            // Swaps the buffers so each pass blurs the previous result. After the loop the result
            // is in input; with 0 passes the copy comes back unblurred.
            Allocation blurred = output;
            output = input;
            input = blurred;
        }
        input.copyTo(bitmap);
        return bitmap;
    }

    /** Draws the view as it is on screen into an RGB_565 bitmap. */
    public static LowMemoryBitmap getLowMemoryBitmapFromView(View view, Context context) {
        // A view not yet laid out, with width or height 0, makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
        view.draw(new Canvas(bitmap));
        return new LowMemoryBitmap(bitmap);
    }
}
