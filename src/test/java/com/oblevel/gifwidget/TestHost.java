/*
 * Static helpers shared by the Robolectric tests. waitFor is how tests wait for work on other
 * threads: each round idles the paused main looper 10 ms of its clock, checks the condition, then
 * sleeps 10 ms of real time. gif builds small multi-frame GIFs byte by byte with one palette
 * colour per frame, so a test reads a single pixel to know which frame shows; writeGif stores them
 * in files. sha1 gives the hex digest that saved copies are named by, and texts collects what a
 * screen shows.
 */
package com.oblevel.gifwidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the tests: binding the service, running the main looper, reading what
 * a screen shows.
 */
public final class TestHost {
    private TestHost() {
    }

    /**
     * Hands every bindService the binder of a new GifWidgetService, as Android would.
     */
    public static void supplyServiceBinder() {
        // One service is built here, and every later bind receives its binder, so all bound
        // clients share that instance.
        GifWidgetService service = Robolectric.buildService(GifWidgetService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GifWidgetService.class),
                service.onBind(null));
    }

    public static void idle() {
        // Advances the paused main looper 10 ms on its own clock, running every message that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Runs the main looper, its clock and frames going on, until the condition holds, for at
     * most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked after each idle and before the deadline test, so a
            // condition met in the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * A GIF of the given size with one frame a colour (0 red, 1 green, 2 blue, 3 white), each
     * shown for 100 ms. Every frame is of one colour, so Glide's order of the first two pixels
     * after a clear code does not matter.
     */
    public static byte[] gif(int width, int height, int... frameColours) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // GIF89a header, then the logical screen size in little-endian order.
        out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('9'); out.write('a');
        writeShort(out, width);
        writeShort(out, height);
        out.write(0xF1); // a global table of 4 colours
        out.write(0);
        out.write(0);
        byte[] table = {(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255,
                (byte) 255, (byte) 255, (byte) 255};
        out.write(table, 0, table.length);
        for (int colour : frameColours) {
            // Graphic control extension: block size 4, no disposal or transparency flags.
            out.write(0x21); out.write(0xF9); out.write(4); out.write(0);
            // Delays count hundredths of a second, so 10 gives the 100 ms frame time.
            writeShort(out, 10);
            out.write(0); out.write(0);
            // Image descriptor covering the whole screen with no local table or interlacing; a
            // minimum code size of 2 makes 4 the clear code, 5 the end code and 3 bits the
            // starting code width.
            out.write(0x2C);
            writeShort(out, 0); writeShort(out, 0);
            writeShort(out, width); writeShort(out, height);
            out.write(0);
            out.write(2);
            // 3-bit codes: a clear code before every two pixels keeps the code size fixed.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int bits = 0, count = 0;
            for (int i = 0; i <= width * height; i++) {
                // Pixel pairs go out as clear, colour, colour, and the end code follows the last
                // pixel. After a clear the second code adds table entry 6; a third would add entry
                // 7 and widen the next code to 4 bits.
                int code = i == width * height ? 5 : i % 2 == 0 ? 4 : colour;
                bits |= code << count;
                count += 3;
                if (i < width * height && i % 2 == 0) {
                    bits |= colour << count;
                    count += 3;
                }
                // Bits are packed low first; whole bytes are flushed and the rest waits for the
                // next code.
                while (count >= 8) {
                    data.write(bits & 0xFF);
                    bits >>>= 8;
                    count -= 8;
                }
            }
            if (count > 0) {
                data.write(bits & 0xFF);
            }
            byte[] bytes = data.toByteArray();
            // Data goes in sub-blocks of at most 255 bytes, each after its length: 100x50 pixels
            // make 2500 pairs of 9 bits plus a 3-bit end code, 22503 bits or 2813 bytes, so eleven
            // full blocks and one of 8.
            for (int i = 0; i < bytes.length; i += 255) {
                int length = Math.min(255, bytes.length - i);
                out.write(length);
                out.write(bytes, i, length);
            }
            // A zero-length block ends the frame's data, and 0x3B after the last frame ends the
            // file.
            out.write(0);
        }
        out.write(0x3B);
        return out.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        // Low byte first; write keeps only the low 8 bits, so values above 65535 lose their top
        // bits.
        out.write(value >> 8);
    }

    public static File writeGif(File file, int width, int height, int... frameColours)
            throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(gif(width, height, frameColours));
        out.close();
        return file;
    }

    public static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(data)) {
            // %02x pads each byte to two lowercase hex digits, so the result is always 40
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The visible texts below the view, one a line.
     */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // isShown also checks ancestors, so texts under hidden groups are left out even though
        // every group is walked.
        if (view.isShown() && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
