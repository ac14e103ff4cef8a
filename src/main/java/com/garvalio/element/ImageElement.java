/*
 * Loads a PNG named after the item from the database root's images folder, decodes it on first use
 * and keeps the bitmap in a field, so drawing on the form, printing and the on-screen view share
 * one decode. drawElement stretches it into the view rect. paintContent hands it to the parse mode
 * at the model's bounds, with its own pixel size. attachView builds a FIT_XY ImageView placed
 * exactly at the screen rect. With no file, nothing is drawn or painted, and the view gets a null
 * bitmap.
 */
package com.garvalio.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.form.EntryData;
import com.garvalio.progress.ProgressController;
import com.garvalio.render.ElementBounds;
import com.garvalio.render.engine.EquationModel;
import com.garvalio.render.engine.ParseMode;
import com.garvalio.runtime.CommandSource;
import com.garvalio.views.FormRunControlView;

import java.io.File;
import java.util.ArrayList;

/**
 * A background picture of a form, kept in the group's images folder under the item's name and
 * stretched to the item's bounds.
 */
public class ImageElement extends BaseElement {

    private Bitmap bitmap;
    private ImageView imageView;

    public ImageElement(FormContext context, EntryData entryData, FormDefinition formDefinition,
                        CommandSource commandSource) {
        super(context, entryData, formDefinition, commandSource);
    }

    /** Where the picture is kept. */
    public File getImageFile() {
        // For an item named "logo" this is <root>/images/logo.png.
        return new File(formContext.database.root, "images" + File.separator + getName() + ".png");
    }

    /** The picture, read once; null when there is none. */
    public Bitmap getBitmap() {
        // Only a null cache triggers a read, so a missing file is looked for again on every call.
        // Once a bitmap is decoded, later changes to the file are not seen.
        if (bitmap == null) {
            File file = getImageFile();
            if (file.isFile()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }
        return bitmap;
    }

    @Override
    public void drawElement(Canvas canvas) {
        Bitmap image = getBitmap();
        if (image != null) {
            // A null source rect takes the whole bitmap and scales it to fill the view rect,
            // whatever its aspect ratio.
            canvas.drawBitmap(image, null, getViewRect(), null);
        }
    }

    @Override
    public void paintContent(ParseMode parseMode, ProgressController progressPoster, EquationModel equationModel) {
        Bitmap image = getBitmap();
        if (image != null) {
            Rect bounds = ElementBounds.boundsOf(equationModel);
            // The bitmap already exists, so no render callback is passed, unlike LabelElement,
            // which builds its bitmap inside the callback.
            parseMode.drawImage(bounds, image, true, image.getWidth(), image.getHeight(), null);
        }
    }

    @Override
    public void attachView(FormContext context, ViewGroup parent, FormRunControlView runView, int index,
                           ArrayList<String> menuNames) {
        imageView = new ImageView(context.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(getBitmap());
        Rect bounds = getScreenRect();
        // EXACTLY specs force the measured size to the bounds. Bounds of (10, 20, 160, 100) give a
        // view laid out at left 10, top 20, 150 wide and 80 high.
        imageView.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
        imageView.layout(bounds.left, bounds.top, bounds.left + imageView.getMeasuredWidth(),
                bounds.top + imageView.getMeasuredHeight());
        parent.addView(imageView);
        // Records the image view as the control's view, as EntryControl does with its editor.
        view = imageView;
    }

    @Override
    public boolean isStretchable() {
        return true;
    }
}
