package com.garvalio.ui.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.garvalio.DrawableIds;
import com.garvalio.StringIds;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.entry.FormItemPicture;
import com.garvalio.form.EntryData;
import com.garvalio.forms.views.FormPictureView;
import com.garvalio.items.entry.PictureEntry;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.NativeData;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.popup.PopupMenu;
import com.garvalio.views.popup.PopupPlacement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A picture field of a running form. Its picture view shows the stored picture (the field stores
 * the picture's bytes); a tap offers to take, choose, crop or clear the picture, and the new
 * picture comes back through the run screen.
 */
public class ImageControl extends FieldViewControl implements FormItemPicture, PictureEntry {

    private String pictureUri;
    /** The stored value that pictureUri belongs to. */
    private String pictureValue;
    /** The value before an update began, put back when the update fails. */
    private String savedValue;
    private boolean updating;

    public ImageControl(FormContext formContext, EntryData entryData, FormDefinition definition,
                        CommandSource commandSource) {
        super(formContext, entryData, definition, commandSource);
    }

    /** The view a new picture goes to; null while the field is not on the form. */
    public FormPictureView getSavingImageView() {
        return (FormPictureView) fieldView;
    }

    @Override
    protected View createView(Activity activity, FormRunControlView runView, boolean editable) {
        FormPictureView pictureView = new FormPictureView(activity, runView, getName(), this);
        pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pictureView.setContentDescription(getDisplayName());
        pictureView.setEnabled(editable);
        return pictureView;
    }

    private byte[] getBytes() {
        NativeData value = getDataValue();
        if (value.isEmpty()) {
            return null;
        }
        try {
            return Base64.decode(value.getStringValue(), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Bitmap getBitmap() {
        byte[] bytes = getBytes();
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    protected void showValue(View view, NativeData value) {
        FormPictureView pictureView = (FormPictureView) view;
        Bitmap bitmap = getBitmap();
        pictureView.setImageBitmap(bitmap);
        pictureView.setPictureVisible(bitmap == null);
    }

    @Override
    protected void setViewEditable(View view, boolean editable) {
        view.setEnabled(editable);
    }

    @Override
    public void drawContent(Canvas canvas) {
        drawBackground(canvas);
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            Rect rect = getViewRect();
            canvas.drawBitmap(bitmap, null, rect, null);
        }
    }

    // ---- FormItemPicture

    @Override
    public String getPictureDir() {
        return new File(formContext.database.root, "pictures").getAbsolutePath();
    }

    /** Where the picture came from; a stored picture is written to a file of the picture folder. */
    @Override
    public String getPicture() {
        String value = getDataValue().getStringValue();
        if (pictureUri != null && TextUtils.equals(value, pictureValue)) {
            return pictureUri;
        }
        byte[] bytes = getBytes();
        if (bytes == null) {
            return null;
        }
        File dir = new File(getPictureDir());
        dir.mkdirs();
        File file = new File(dir, getName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            return null;
        }
        pictureUri = Uri.fromFile(file).toString();
        pictureValue = value;
        return pictureUri;
    }

    @Override
    public void setPicture(byte[] bytes, String uri, boolean save) {
        pictureUri = uri;
        if (save) {
            setValue(bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP));
        } else if (fieldView != null) {
            fieldView.setAlpha(1f);
            ((FormPictureView) fieldView).setImageBitmap(bytes == null ? null
                    : BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
        pictureValue = getDataValue().getStringValue();
        endUpdate();
    }

    @Override
    public void show(Activity activity, PopupViewLayout layout, Rect placement,
                     PopupPlacement.PopupItemListener listener) {
        PopupMenu menu = new PopupMenu(activity, getDisplayName(), PopupPlacement.PopupPosition.BOTTOM, listener);
        menu.setTag(fieldView);
        boolean editable = fieldView != null && fieldView.isEnabled();
        boolean hasPicture = !getDataValue().isEmpty();
        menu.addItem(activity, 0, -1, StringIds.takePicture, editable);
        menu.addItem(activity, 1, -1, StringIds.choosePicture, editable);
        menu.addItem(activity, 2, DrawableIds.ic_crop, StringIds.cropPicture, editable && hasPicture);
        menu.addItem(activity, 3, DrawableIds.ic_clear, StringIds.menuClear, editable && hasPicture);
        layout.showPopup(menu, placement.left, placement.right, placement.top, placement.bottom, true);
    }

    // ---- PictureEntry

    @Override
    public void beginUpdate() {
        if (!updating) {
            updating = true;
            savedValue = getDataValue().getStringValue();
        }
    }

    @Override
    public void endUpdate() {
        updating = false;
        savedValue = null;
    }

    @Override
    public void showLoading() {
        if (fieldView != null) {
            fieldView.setAlpha(0.4f);
        }
    }

    @Override
    public void hideLoading() {
        if (fieldView != null) {
            fieldView.setAlpha(1f);
        }
    }

    @Override
    public void restorePicture() {
        if (updating) {
            setValue(savedValue);
        }
        show();
    }
}
