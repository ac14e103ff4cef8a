package com.garvalio.items.entry;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garvalio.activities.SizePictureAct;
import com.garvalio.command.ButtonKind;
import com.garvalio.command.ParamKeys;
import com.garvalio.command.RuntimeMode;
import com.garvalio.common.BitmapUtils;
import com.garvalio.common.FileIntentHelper;
import com.garvalio.data.FormContext;
import com.garvalio.forms.views.FormPictureView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One picture being taken for a picture field: the camera writes it to a file of the field's
 * picture folder, the crop screen sizes it, and the result goes back to the field by its name.
 * It survives the screen being recreated (Parcelable).
 */
public class PictureCapture implements Parcelable {

    private static final int DEFAULT_WIDTH = 1000;
    private static final int DEFAULT_HEIGHT = 700;

    private final String controlName;
    private final String pictureDir;
    private String captureFile;
    private Uri uri;
    private int width = DEFAULT_WIDTH;
    private int height = DEFAULT_HEIGHT;

    public PictureCapture(FormPictureView view) {
        this.controlName = view.getName();
        this.pictureDir = view.getPictureDir();
    }

    private PictureCapture(Parcel in) {
        controlName = in.readString();
        pictureDir = in.readString();
        captureFile = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        width = in.readInt();
        height = in.readInt();
    }

    /**
     * The default menu entries of a form screen. args carries the form's stored buttons under the
     * form name key: when they read as menu entries they are the menu, else each form entry that
     * has default commands gets them; an entry with none, as the menu editor leaves it, is left out.
     */
    public static List<RuntimeMode.MenuItem> toMenuItems(FormContext context, HashMap<String, String> args) {
        List<RuntimeMode.MenuItem> stored = RuntimeMode.parse(context, args.get(ParamKeys.FORM_DB_NAME));
        if (stored != null) {
            return stored;
        }
        List<RuntimeMode.MenuItem> items = new ArrayList<>();
        for (ButtonKind kind : ButtonKind.values()) {
            if (kind.isAvailableIn(RuntimeMode.FORM_STANDARD) && !kind.defaultTypes().isEmpty()) {
                items.add(new RuntimeMode.MenuItem(kind, kind.createCommands(context, null, null, null, args, null,
                        RuntimeMode.FORM_STANDARD)));
            }
        }
        return items;
    }

    public String getControlName() {
        return controlName;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setWidth(int width) {
        if (width > 0) {
            this.width = width;
        }
    }

    public void setHeight(int height) {
        if (height > 0) {
            this.height = height;
        }
    }

    private File newFile(Activity activity, String suffix) {
        File dir = !TextUtils.isEmpty(pictureDir) ? new File(pictureDir) : activity.getExternalFilesDir(null);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        dir.mkdirs();
        return new File(dir, controlName + "_" + System.currentTimeMillis() + suffix);
    }

    /** Opens the camera, which writes the picture to a new file; the result comes with requestCode. */
    public void capture(Activity activity, int requestCode) {
        File file = newFile(activity, ".jpg");
        captureFile = file.getAbsolutePath();
        uri = null;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileIntentHelper.INSTANCE.getFileUri(activity, file));
        activity.startActivityForResult(intent, requestCode);
    }

    /** Takes a picture for a picture command; see {@link #capture}. */
    public void launch(Activity activity, int requestCode) {
        capture(activity, requestCode);
    }

    /** After the camera returned: the picture is the file it wrote. */
    public void prepare(Activity activity) {
        if (uri == null && captureFile != null) {
            uri = Uri.fromFile(new File(captureFile));
        }
    }

    /** Crops the picture just taken. */
    public void cropCapture(Activity activity, int requestCode) {
        prepare(activity);
        crop(activity, requestCode);
    }

    /** Opens the crop screen on the picture; it returns the cropped file's name. */
    public void crop(Activity activity, int requestCode) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(activity, SizePictureAct.class);
        intent.putExtra("com.picrop.uri", uri);
        intent.putExtra("com.picrop.filename", newFile(activity, ".png").getAbsolutePath());
        intent.putExtra("com.picrop.width", width);
        intent.putExtra("com.picrop.height", height);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The picture at the field's size, turned as its camera data asks; null when it cannot be read. */
    public Bitmap loadBitmap(ContentResolver resolver) {
        if (uri == null) {
            return null;
        }
        File file = BitmapUtils.getFile(resolver, uri);
        return BitmapUtils.decodeScaled(file, width, height, BitmapUtils.getRotation(resolver, uri), null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(controlName);
        dest.writeString(pictureDir);
        dest.writeString(captureFile);
        dest.writeParcelable(uri, flags);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<PictureCapture> CREATOR = new Creator<PictureCapture>() {
        @Override
        public PictureCapture createFromParcel(Parcel in) {
            return new PictureCapture(in);
        }

        @Override
        public PictureCapture[] newArray(int size) {
            return new PictureCapture[size];
        }
    };
}
