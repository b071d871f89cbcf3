/*
 * Decodes a whole GIF stream into scaled bitmaps and per-frame delays that stay readable after
 * decoding ends. read drives Glide's decoder one frame at a time, shrinks each frame through scale
 * and stores it beside its delay; the getters then index those two parallel arrays. Until a read
 * succeeds both arrays are empty, so getFrameCount is 0 and recycle does nothing. The instance
 * owns the stored bitmaps, and recycle frees them all.
 */
package com.oblevel.gifwidget.gif;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * Decodes all frames of a GIF at once, each scaled down, aspect kept, to the area that the
 * DecodeSettings allow. Glide's decoder does the decoding itself.
 */
public class GifDecoder {
    private static final int STATUS_OK = com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK;

    /**
     * Parallel to delays: index i holds frame i. A read that Glide rejects at once leaves both
     * arrays as they were.
     */
    private Bitmap[] frames = new Bitmap[0];
    private int[] delays = new int[0];

    /**
     * @return 0 when every frame was decoded, another status otherwise
     */
    public int read(InputStream in, DecodeSettings settings) {
        com.bumptech.glide.gifdecoder.GifDecoder decoder =
                new com.bumptech.glide.gifdecoder.GifDecoder(new NewBitmapProvider());
        int status = decoder.read(in, 0);
        if (status != STATUS_OK) {
            return status;
        }
        final int frameCount = decoder.getFrameCount();
        // Glide reports data that is no GIF as a GIF without frames.
        if (frameCount <= 0) {
            return com.bumptech.glide.gifdecoder.GifDecoder.STATUS_FORMAT_ERROR;
        }
        // The arrays are sized before decoding, so a frame that fails partway leaves null slots
        // after the frames already stored; recycle skips those nulls.
        frames = new Bitmap[frameCount];
        delays = new int[frameCount];
        // After read the decoder already points at frame 0.
        for (int i = 0; i < frameCount; i++) {
            Bitmap frame = decoder.getNextFrame();
            if (frame == null) {
                decoder.clear();
                return com.bumptech.glide.gifdecoder.GifDecoder.STATUS_FORMAT_ERROR;
            }
            frames[i] = scale(frame, settings.maxPixels);
            // The delay is read before advance, so it belongs to the frame just fetched.
            delays[i] = decoder.getDelay(i);
            decoder.advance();
        }
        decoder.clear();
        return STATUS_OK;
    }

    private static Bitmap scale(Bitmap frame, int maxPixels) {
        final int width = frame.getWidth();
        final int height = frame.getHeight();
        // The long product keeps large frames from overflowing int; frames within the limit are
        // returned as they are and are not recycled.
        if ((long) width * height <= maxPixels) {
            return frame;
        }
        // Both sides shrink by the same factor, so the area lands at or just under maxPixels:
        // 100x50 with a limit of 1250 gives sqrt(1250 / 5000) = 0.5 and a 50x25 frame. Math.max
        // keeps each side at least 1, so a limit of 0 yields 1x1.
        final double factor = Math.sqrt((double) maxPixels / ((long) width * height));
        Bitmap scaled = Bitmap.createScaledBitmap(frame,
                Math.max(1, (int) (width * factor)), Math.max(1, (int) (height * factor)), true);
        // Nothing references the unscaled frame once the scaled one exists, so its memory is
        // released here.
        frame.recycle();
        return scaled;
    }

    public int getFrameCount() {
        return frames.length;
    }

    public Bitmap getFrame(int i) {
        return frames[i];
    }

    /**
     * @return the delay of frame i in milliseconds
     */
    public int getDelay(int i) {
        return delays[i];
    }

    public void recycle() {
        for (Bitmap frame : frames) {
            if (frame != null) {
                frame.recycle();
            }
        }
    }

    /**
     * Every frame gets a bitmap of its own, so frames stay valid after decoding goes on.
     */
    private static class NewBitmapProvider
            implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }
    }
}
