/*
 * Holds a decoded animation's frame bitmaps and per-frame delays, with byte totals over all frames
 * and a recycle that frees every bitmap.
 */
package com.oblevel.gifwidget.gif;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

public final class DecodedAnimation {

    /**
     * The number of frames.
     */
    public final int frameCount;

    /**
     * Array of bitmaps for each frame.
     */
    public final Bitmap[] frameBitmaps;

    /**
     * Time to display each frame, in milliseconds.
     */
    public final int[] frameDelays;

    /**
     * Requires at least one frame and exactly one delay per frame; the arrays are stored as given,
     * not copied, so later changes to them show through.
     */
    public DecodedAnimation(Bitmap[] frameBitmaps,
            int[] frameDelays) {
        
        if (frameBitmaps.length == 0) {
            throw new IllegalArgumentException("frameBitmaps.length == 0");
        }
        
        if (frameBitmaps.length != frameDelays.length) {
            throw new IllegalArgumentException("frameBitmaps.length != frameDelays.length");
        }
        
        this.frameCount = frameBitmaps.length;
        this.frameBitmaps = frameBitmaps;
        this.frameDelays = frameDelays;
    }

    /**
     * Uses a Bitmap method that exists only from KITKAT on, so callers on older releases need
     * getByteCount instead.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int getAllocationByteCount() {
        int bytes = 0;
        for (Bitmap frameBitmap : frameBitmaps) {
            bytes += frameBitmap.getAllocationByteCount();
        }
        return bytes;
    }

    public int getByteCount() {
        int bytes = 0;
        for (Bitmap frameBitmap : frameBitmaps) {
            bytes += frameBitmap.getByteCount();
        }
        return bytes;
    }

    public void recycle() {
        // After this the frames can no longer be drawn, so it has to come after every user of
        // frameBitmaps is done with them.
        for (Bitmap frameBitmap : frameBitmaps) {
            frameBitmap.recycle();
        }
    }

}
