/*
 * Checks GifDecoder on TestHost GIFs: a 100x50 two-frame GIF under a 1250-pixel limit must shrink
 * by half yet keep its colours, order and 100 ms delay, and with no limit a single blue frame must
 * keep its full size.
 */
package com.oblevel.gifwidget.gif;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.oblevel.gifwidget.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    @Test
    public void framesKeepTheirColoursAndDelaysWithinTheAreaAndAspect() {
        GifDecoder decoder = new GifDecoder();
        assertEquals(0, decoder.read(new ByteArrayInputStream(TestHost.gif(100, 50, 0, 1)),
                new DecodeSettings(1250)));
        assertEquals(2, decoder.getFrameCount());
        Bitmap first = decoder.getFrame(0);
        // sqrt(1250 / 5000) = 0.5 halves both sides.
        assertEquals(50, first.getWidth());
        assertEquals(25, first.getHeight());
        assertEquals(Color.RED, first.getPixel(10, 10));
        assertEquals(Color.GREEN, decoder.getFrame(1).getPixel(10, 10));
        assertEquals(100, decoder.getDelay(1));

        decoder = new GifDecoder();
        decoder.read(new ByteArrayInputStream(TestHost.gif(100, 50, 2)),
                new DecodeSettings(Integer.MAX_VALUE));
        assertEquals(100, decoder.getFrame(0).getWidth());
        // (99, 49) is the bottom-right pixel, so the whole image data was decoded, not just its
        // start.
        assertEquals(Color.BLUE, decoder.getFrame(0).getPixel(99, 49));
    }
}
