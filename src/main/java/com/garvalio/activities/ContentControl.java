/*
 * Edits a form item that shows fixed content instead of data: a text label, a paragraph, a box, a
 * line or an image. Choosing from the type list calls setItemType, which decides which panels are
 * visible. Values read from the launching intent are kept as snapshots so isModified can compare
 * against them. For images, tapping the preview starts a gallery pick (request 8), whose result
 * goes to a crop screen (request 9), and the cropped file name becomes the link. fillIntent writes
 * the type, colour, text and link back, and refuses an empty label.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.common.BitmapUtils;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.PlaceholderDrawable;
import com.garvalio.common.ViewUtils;
import com.garvalio.dialogs.ConfirmDialog2;
import com.garvalio.element.ElementType;
import com.garvalio.ui.binding.ItemProperty;
import com.garvalio.data.FormContext;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.views.ColorButton;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListItem;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

import java.util.ArrayList;

public class ContentControl extends FormItemControl {
    /**
     * Current type; the panel switch in setItemType and the text lookup in getPromptValue both
     * branch on it.
     */
    private ElementType itemType;
    /**
     * Created on the first image load that finds neither a stored nor a cropped bitmap, then
     * reused for later loads.
     */
    private PlaceholderDrawable placeholder;
    private View.OnClickListener pickImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request 8 is the code onResult answers by passing the picked image on to the crop
            // step.
            Intent pickIntent = new Intent("android.intent.action.GET_CONTENT");
            pickIntent.setType("image/*");
            ContentControl.this.activity.startActivityForResult(pickIntent, 8);
        }
    };
    /**
     * initialColor, initialLink and initialType are snapshots taken in the constructor; isModified
     * compares each with its live value.
     */
    private int initialColor;
    private String initialLink;
    private ElementType initialType;
    /**
     * For images this becomes the cropped file's name once the crop screen returns OK, and
     * fillIntent writes it as the item's link.
     */
    private String link;
    private String promptValue;
    private ColorButton colorButton;

    // The computed colours are not stored.
    static {
        Color.rgb(4, 27, 188);
        Color.rgb(9, 132, 38);
        Color.rgb(225, 222, 9);
        Color.rgb(183, 26, 206);
    }

    @Override
    void initControls() {
    }

    /**
     * Order matters: setItemType must run before initialType is copied and before setupTypeList,
     * which marks the entry equal to itemType as selected. LABEL is passed as the default format.
     */
    ContentControl(FormContext formContext, TabView tabmain, TabViewPage mainPage, Intent intent, boolean readOnly, boolean newForm) {
        super(formContext, tabmain, mainPage, intent, readOnly, newForm);
        this.promptValue = ItemProperty.PROMPT_VALUE.readString(intent);
        this.initialLink = intent.getStringExtra("garvalio.link");
        this.link = this.initialLink;
        setItemType(ElementType.parseName(intent.getStringExtra("item.format"), ElementType.LABEL));
        this.initialType = this.itemType;
        // Both editors get the same text, so switching between label and paragraph keeps it;
        // getPromptValue reads only the editor for the current type.
        setEditText(ResourceIds.labelTextEdit, this.promptValue);
        setEditText(ResourceIds.paragraphTextEdit, this.promptValue);
        setupTypeList((ListBox) findControl(ResourceIds.typeListBox));
        this.initialColor = ItemProperty.PROMPT_TEXT_COLOR.readInt(intent);
        this.colorButton = (ColorButton) findControl(ResourceIds.textColorButton);
        this.colorButton.setColorValue(this.initialColor);
    }

    /**
     * LABEL and PARAGRAPH show their own text panel plus the colour panel, BOX and LINE show only
     * the colour panel, and IMAGE shows only the image panel. Any other type leaves visibility as
     * it was. The tab view is refreshed last so it picks up the new layout.
     */
    private void setItemType(ElementType type) {
        this.itemType = type;
        View vLabel = findControl(ResourceIds.labelPanel);
        View vPara = findControl(ResourceIds.paragraphPanel);
        View vImage = findControl(ResourceIds.imagePanel);
        View vBox = findControl(ResourceIds.textColorPanel);
        switch (this.itemType) {
            case LABEL:
                vImage.setVisibility(View.GONE);
                // typeHelpText is looked up inside the label panel, so the view with the same id
                // in the paragraph panel is not touched.
                vLabel.setVisibility(View.VISIBLE);
                ((HelpTextView) vLabel.findViewById(ResourceIds.typeHelpText)).setHelpRes(this.itemType.getDescriptionRes());
                vPara.setVisibility(View.GONE);
                vBox.setVisibility(View.VISIBLE);
                break;
            case PARAGRAPH:
                vImage.setVisibility(View.GONE);
                vLabel.setVisibility(View.GONE);
                vPara.setVisibility(View.VISIBLE);
                ((HelpTextView) vPara.findViewById(ResourceIds.typeHelpText)).setHelpRes(this.itemType.getDescriptionRes());
                vBox.setVisibility(View.VISIBLE);
                break;
            case BOX:
                vImage.setVisibility(View.GONE);
                vLabel.setVisibility(View.GONE);
                vPara.setVisibility(View.GONE);
                vBox.setVisibility(View.VISIBLE);
                break;
            case LINE:
                vImage.setVisibility(View.GONE);
                vLabel.setVisibility(View.GONE);
                vPara.setVisibility(View.GONE);
                vBox.setVisibility(View.VISIBLE);
                break;
            case IMAGE:
                vImage.setVisibility(View.VISIBLE);
                // The pick listener is only attached here, so the preview becomes clickable once
                // IMAGE has been chosen at least once.
                findControl(ResourceIds.imagePreview).setOnClickListener(this.pickImageListener);
                vLabel.setVisibility(View.GONE);
                vPara.setVisibility(View.GONE);
                vBox.setVisibility(View.GONE);
                // The preview is reloaded every time IMAGE is selected.
                loadImage();
                break;
            default:
                break;
        }
        this.tabView.refresh();
    }

    /**
     * Builds one entry per ElementType with the current type marked. Enabling it first and then
     * setting it to !isReadOnly leaves it enabled only for editable items.
     */
    private void setupTypeList(ListBox control) {
        control.setEnabled(true);
        ArrayList arrayList = new ArrayList();
        for (ElementType type : ElementType.values()) {
            arrayList.add(new ListItem<>(type, type.getLabel(this.activity), type == this.itemType, -1, -1, -1));
        }
        control.setVisibility(View.VISIBLE);
        control.setEnabled(!isReadOnly());
        control.setValues(arrayList);
        control.setOnItemSelectedListener(new ListBox.ItemListener<ListItem<ElementType>>() {
            @Override
            public boolean onItemLongClick(View view, int position, ListItem<ElementType> item) {
                // Long clicks only report true and change nothing.
                return true;
            }

            @Override
            public void onItemSelected(View view, int position, ListItem<ElementType> item) {
                ElementType type = item.getValue();
                // Selecting a type only changes the visible panels; the text, colour and link are
                // kept.
                ContentControl.this.setItemType(type);
            }
        });
    }

    private void startCrop(Uri imageUri) {
        // A null Uri starts nothing.
        if (imageUri != null) {
            Intent cropIntent = new Intent(this.activity, SizePictureAct.class);
            cropIntent.putExtra("com.picrop.uri", imageUri);
            // The target size comes from the launching intent, 200 by 200 when absent. The ratio
            // is cast to float before dividing: 300 by 200 gives 1.5, where integer division would
            // give 1.
            int width = getIntent().getIntExtra("com.picrop.width", 200);
            int height = getIntent().getIntExtra("com.picrop.height", 200);
            cropIntent.putExtra("com.picrop.scale", (float) width / height);
            cropIntent.putExtra("com.picrop.width", width);
            cropIntent.putExtra("com.picrop.height", height);
            // onResult reads back the file name the crop screen returns under this same key.
            cropIntent.putExtra("com.picrop.filename", "cropimage.jpg");
            this.activity.startActivityForResult(cropIntent, 9);
        }
    }

    /**
     * Returns null for BOX, LINE and IMAGE, so fillIntent writes a null prompt for them.
     */
    private String getPromptValue() {
        switch (this.itemType) {
            case LABEL:
                return getTextOf(ResourceIds.labelTextEdit);
            case PARAGRAPH:
                return getTextOf(ResourceIds.paragraphTextEdit);
            default:
                return null;
        }
    }

    /**
     * Uses the first available source: the image stored for recordId in the form data, then the
     * crop file named in the intent, then the shared placeholder. Padding is cleared so the image
     * fills the view.
     */
    private void loadImage() {
        ImageView imageView = (ImageView) findControl(ResourceIds.imagePreview);
        imageView.setPadding(0, 0, 0, 0);
        Bitmap bitmap = FormDefinition.getImage(getFormData(), this.recordId);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        String cropFilename = getIntent().getStringExtra("com.picrop.filename");
        // The file is loaded only when the name is non-empty, and a null bitmap falls through to
        // the placeholder.
        if (!TextUtils.isEmpty(cropFilename) && (bitmap = BitmapUtils.loadBitmap(this.activity, cropFilename, 1)) != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (this.placeholder == null) {
            this.placeholder = new PlaceholderDrawable(this.activity);
        }
        imageView.setImageDrawable(this.placeholder);
    }

    /**
     * The base name check runs first and a failure stops here with false.
     */
    @Override
    boolean fillIntent(Intent data) {
        if (!super.fillIntent(data)) {
            return false;
        }
        // An empty label opens a one-button dialog and returns false, while the name extras
        // written by the base class stay in data. An empty paragraph is accepted.
        if (TextUtils.isEmpty(getPromptValue()) && this.itemType == ElementType.LABEL) {
            ConfirmDialog2 dialog = new ConfirmDialog2(this.activity);
            dialog.setMessage(StringIds.labelTextRequired);
            dialog.setSingleButton();
            dialog.setButtonText(StringIds.dialogButton);
            dialog.show();
            return false;
        }
        data.putExtra("item.format", this.itemType.toString());
        ItemProperty.PROMPT_TEXT_COLOR.writeInt(data, this.colorButton.getColorValue());
        ItemProperty.PROMPT_VALUE.writeString(data, getPromptValue());
        data.putExtra("garvalio.link", this.link);
        return true;
    }

    @Override
    boolean isModified() {
        // True when the base class sees a renamed item, or when the text, link, type or colour
        // differs from the constructor snapshots.
        if (super.isModified() || ViewUtils.differs(this.promptValue, getPromptValue()) || ViewUtils.differs(this.initialLink, this.link) || this.initialType != this.itemType || this.initialColor != this.colorButton.getColorValue()) {
            return true;
        }
        return false;
    }

    /**
     * Request 8 (pick) falls through to the bottom. Request 9 (crop) with OK loads the cropped
     * bitmap and stores its name as the link. Other requests and cancelled crops are ignored.
     */
    @Override
    protected void onResult(int request, int result, Intent data) {
        if (request != 8) {
            if (request == 9) {
                if (result == Activity.RESULT_OK) {
                    String cropFilename = data.getStringExtra("com.picrop.filename");
                    ImageView imageView = (ImageView) findControl(ResourceIds.imagePreview);
                    Bitmap bitmap = BitmapUtils.loadBitmap(this.activity, cropFilename, 1);
                    imageView.setImageBitmap(bitmap);
                    this.link = cropFilename;
                    return;
                }
                return;
            }
            return;
        }
        // A pick is passed on only when it succeeded and returned data.
        if (result == Activity.RESULT_OK && data != null) {
            startCrop(data.getData());
        }
    }
}
