/*
 * Turns a GIF file or stream into a DecodedAnimation by running GifDecoder and copying out its
 * frames and delays, and turns a DecodedAnimation into a looping AnimationDrawable.
 */
package com.oblevel.gifwidget.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.oblevel.gifwidget.anim.DecodeException;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetQuality;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class GifUtils {
	
	private GifUtils() {}

	public static DecodedAnimation decodeAnimation(
			WidgetConfiguration config,
			Context context) throws DecodeException {
		// A missing file is the only case that throws DecodeException; a file that fails to decode
		// yields null from decodeGifFromStream.
		File file = config.path;
		WidgetQuality quality = config.quality;

		InputStream in;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			throw new DecodeException(ex);
		}
		try {
			return decodeGifFromStream(in, quality.toDecodeSettings(context));
		} finally {
			// The stream is closed whether decoding returns or throws; a failure to close is
			// ignored.
			try {
				in.close();
			} catch(IOException e) {
				
			}
		}
	}
	
	public static DecodedAnimation decodeGifFromStream(InputStream in) {
		return decodeGifFromStream(in, new DecodeSettings(Integer.MAX_VALUE));
	}
	
	public static DecodedAnimation decodeGifFromStream(InputStream in,
			DecodeSettings settings) {
		GifDecoder decoder = new GifDecoder();
		
		boolean status;
		try {
			// A read result of 0 counts as success; any other value, or anything thrown, counts as
			// failure.
			status = decoder.read(in, settings) == 0;
		} catch(Throwable e) {
			status = false;
			Log.w("gifwidget", "Failed to decode gif", e);
		}
		
		// copy the decoded frames and delays into a DecodedAnimation
		DecodedAnimation result = null;
		if (!status) {
			// On failure the decoder is recycled and null is returned.
			decoder.recycle();
		} else {
			final int frameCount = decoder.getFrameCount();
			Bitmap[] frameBitmaps = new Bitmap[frameCount];
			int[] frameDelays = new int[frameCount];
			for (int i = 0; i < frameCount; i++) {
				frameBitmaps[i] = decoder.getFrame(i);
				frameDelays[i] = decoder.getDelay(i);
			}

			// A successful read that reports zero frames makes this constructor throw
			// IllegalArgumentException, which is not caught here.
			result = new DecodedAnimation(frameBitmaps, frameDelays);
		}

        return result;
	}
	
    public static AnimationDrawable createAnimationDrawable(Context context,
            DecodedAnimation gif) {
        
        final AnimationDrawable frameAnimation = new AnimationDrawable();

        final int frameCount = gif.frameCount;
        for (int i = 0; i < frameCount; i++) {
            final int frameDelay = gif.frameDelays[i];
            final BitmapDrawable frame = new BitmapDrawable(context.getResources(),
                    gif.frameBitmaps[i]);
            frameAnimation.addFrame(frame, frameDelay);
        }
        // Loops instead of stopping on the last frame; each drawable frame wraps the animation's
        // own bitmap.
        frameAnimation.setOneShot(false);

        return frameAnimation;
    }
}
