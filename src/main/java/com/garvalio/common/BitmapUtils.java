package com.garvalio.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.garvalio.views.listBox.ListItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import io.reactivex.Single;

/** Reading, scaling and storing pictures. */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** A bare name is a file of the app's own files folder; a path is taken as it is. */
    private static File resolve(Context context, String fileName) {
        File file = new File(fileName);
        return file.isAbsolute() ? file : context.getFileStreamPath(fileName);
    }

    /** Gives the bytes of the file once it has been read. */
    public static Single<byte[]> loadBytes(Context context, String fileName) {
        final File file = resolve(context, fileName);
        return Single.fromCallable(() -> Files.readAllBytes(file.toPath()));
    }

    /** The picture as JPEG bytes. */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Decodes the file, taking every sampleSize-th pixel; null when it is no picture. */
    public static Bitmap loadBitmap(Context context, String fileName, int sampleSize) {
        File file = resolve(context, fileName);
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /** The folders on the external storage, the one named dirName selected. */
    public static ArrayList<ListItem<String>> getDirectoryItems(Context context, String dirName) {
        ArrayList<ListItem<String>> items = new ArrayList<>();
        File[] dirs = ViewUtils.getSdFile("").listFiles(f -> f.isDirectory() && !f.isHidden());
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                String name = dir.getName();
                items.add(new ListItem<>(name, name, name.equals(dirName), -1, -1, -1));
            }
        }
        return items;
    }

    /** The local file behind a picture uri: a file uri, or the data column of a media uri. */
    public static File getFile(ContentResolver resolver, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA},
                null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return new File(c.getString(0));
            }
        } catch (RuntimeException e) {
            ViewUtils.logError("SF", e);
        }
        return null;
    }

    /** The clockwise rotation, in degrees, that the picture's EXIF data asks for. */
    public static int getRotation(ContentResolver resolver, Uri uri) {
        File file = getFile(resolver, uri);
        if (file == null || !file.isFile()) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(file.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Decodes the file at no less than width x height where it can (a power-of-two sample), then
     * rotates it by rotation degrees; options, when given, receive the decode settings.
     * Null when the file is missing or no picture.
     */
    public static Bitmap decodeScaled(File file, int width, int height, int rotation,
            BitmapFactory.Options options) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options opts = options != null ? options : new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        boolean turned = rotation == 90 || rotation == 270;
        int srcW = turned ? opts.outHeight : opts.outWidth;
        int srcH = turned ? opts.outWidth : opts.outHeight;
        int sample = 1;
        while (srcW / (sample * 2) >= width && srcH / (sample * 2) >= height) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
        if (bitmap == null || rotation % 360 == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
