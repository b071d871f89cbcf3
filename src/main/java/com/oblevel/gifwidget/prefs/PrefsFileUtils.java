package com.oblevel.gifwidget.prefs;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Utility methods for saving gifs
 */
public final class PrefsFileUtils {

    /**
     * %s takes the value returned by saveAndHash, e.g. saved- followed by 40 hex characters and
     * .gif.
     */
    public static final String PERMANENT_FILE_NAME_TEMPLATE = "saved-%s.gif";

    private PrefsFileUtils() {}


    /**
     * Copies the gif file data from the given source Uri to a local File and returns a hash of the
     * content.
     *
     * @param context used to query the content resolver
     * @param from contains the gif to copy
     * @param to the destination
     * @return a hash of the file data
     * @throws IOException
     */
    public static String saveAndHash(Context context, Uri from, File to) throws IOException {
        ContentResolver resolver = context.getContentResolver();

        // The overload below closes this stream, also when copying fails.
        InputStream is = resolver.openInputStream(from);
        return saveAndHash(is, to);
    }

    /**
     * Copies the data from the given InputStream {@code from} to a local File {@code to} and returns
     * the SHA-1 hash of the content, or a random id if SHA-1 is not available. The InputStream
     * will be closed.
     *
     * @param from where to copy from
     * @param to the destination
     * @return a hash
     * @throws IOException
     */
    public static String saveAndHash(InputStream from, File to) throws IOException {
        MessageDigest digest;
        try {
            // If SHA1 is unavailable, copying still proceeds and a random UUID takes the place of
            // the hash. Names stay unique, but identical files no longer share a name.
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException ignored) {
            digest = null;
        }

        try {
            OutputStream os = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[4096];
                int read;
                // Each chunk is hashed and written in the same step, so the hash covers exactly
                // the bytes written.
                while ((read = from.read(buffer)) != -1) {
                    if (digest != null) {
                        digest.update(buffer, 0, read);
                    }
                    os.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // Removes the partial destination so no truncated gif remains, then rethrows.
                // Failures while closing either stream are ignored.
                to.delete();
                throw e;
            } finally {
                try {
                    os.close();
                } catch (IOException ignored) {}
            }
        } finally {
            try {
                from.close();
            } catch (IOException ignored) {}
        }

        if (digest != null) {
            // convert the digest to a hex string
            String hashString = bytesToHex(digest.digest());
            Log.d("gifwidget", String.format("Sha1 of the file is %s", hashString));
            return hashString;
        } else {
            Log.d("gifwidget", "Digest was not available, using random id");
            return UUID.randomUUID().toString();
        }
    }

    private static String bytesToHex(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the low two. So 0x0a
            // becomes "0a" and 0xff becomes "ff". 20 SHA-1 bytes give 40 characters.
            result += Integer.toString( ( bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }

}
