package sdk.ble.core.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the device info file and keeps the copy fetched from the server in the app's files
 * directory.
 */
public class FileStorage {

    private static final String FIRST_DATA_FILE_NAME = "qn_first_data";

    private FileStorage() {
    }

    public static boolean exists(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        // Directories and missing paths give false.
        return new File(path).isFile();
    }

    /**
     * Whole file as UTF-8 text. Never null: a file that can't be read gives "".
     */
    public static String readContent(Context context, String path) {
        InputStream in = null;
        // A null path throws here and falls through to "".
        try {
            in = new FileInputStream(path);
            return readAll(in);
        } catch (Exception e) {
            // "" rather than null, so a missing file and an empty one look the same to callers.
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The rest of the stream as UTF-8 text.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Decoded only after all bytes are in, so a multi-byte character split across two reads
        // stays whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Path of the locally stored copy of the device info file.
     */
    public static String getFirstDataPath(Context context) {
        // getFilesDir is private to the app, and the name is fixed, so there is one stored copy.
        return new File(context.getFilesDir(), FIRST_DATA_FILE_NAME).getAbsolutePath();
    }

    /**
     * Replaces the stored copy with the given text. False when it could not be written.
     */
    public static boolean writeContent(Context context, String content) {
        // Null leaves the stored copy untouched.
        if (content == null) {
            return false;
        }
        OutputStream out = null;
        try {
            // Opening truncates any earlier copy, so the text replaces it rather than being
            // appended.
            out = new FileOutputStream(getFirstDataPath(context));
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static boolean hasLocalCache(Context context) {
        // Same path as getFirstDataPath. A directory there counts as no cache.
        return new File(getFirstDataPath(context)).isFile();
    }
}
