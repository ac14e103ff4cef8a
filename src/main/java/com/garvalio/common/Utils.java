package com.garvalio.common;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The temporary folder on the external storage for files being sent. */
public final class Utils {
    private static final String TEMP_DIR = "garvalio/temp";

    private Utils() {
    }

    private static File getSDCardTempDir() {
        return new File(Environment.getExternalStorageDirectory(), TEMP_DIR);
    }

    /** Makes the temporary folder and empties it of files left from earlier sends. */
    public static void prepareSDCardTempDir() {
        File dir = getSDCardTempDir();
        if (!dir.isDirectory()) {
            dir.mkdirs();
            return;
        }
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    public static File getSDCardTempFile(String name) {
        return new File(getSDCardTempDir(), name);
    }

    /** Copies the file; false when it could not be read or written. */
    public static boolean copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            ViewUtils.logError("SF", e);
            return false;
        }
    }
}
