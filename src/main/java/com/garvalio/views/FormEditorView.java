package com.garvalio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.garvalio.activities.FieldPropertiesAct;
import com.garvalio.activities.FormEditorAct;
import com.garvalio.activities.PDFPropertyAct;
import com.garvalio.app.storage.FormDeleter;
import com.garvalio.common.AppSettings;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.db.DbQuery;
import com.garvalio.dialogs.ItemPickerDialog;
import com.garvalio.element.BaseElement;
import com.garvalio.entry.EntryControl;
import com.garvalio.entry.layout.ControlLayout;
import com.garvalio.entry.layout.DefaultValues;
import com.garvalio.form.EntryData;
import com.garvalio.model.layout.CategoryItem;
import com.garvalio.model.layout.FormPageSize;
import com.garvalio.runtime.CommandSource;
import com.garvalio.ui.FormControl;
import com.garvalio.ui.binding.ItemProperty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The page of a form layout being designed. Each item of the form is drawn where the layout puts
 * it; a tap selects an item and a drag moves it (or, with the size tool, sizes it). A double tap
 * opens the item's properties, a double tap on free space adds a field. Changes go into
 * the layout's items ({"x", "y", "w", "h"} in page points) and can be undone.
 */
public class FormEditorView extends View {

    /** Request code of a field added or edited on the properties screen. */
    public static final int REQUEST_FIELD = 1;
    /** The request code of a PDF field's properties screen. */
    public static final int REQUEST_PDF_FIELD = 4;

    /** The mode that adds a field: its properties screen opens. */
    private static final int MODE_ADD_FIELD = 1;
    private static final int TOOL_MOVE = 0;
    private static final int TOOL_SIZE = 1;
    private static final int TOOL_COUNT = 2;
    private static final int DEFAULT_WIDTH = 200;
    private static final int DEFAULT_HEIGHT = 40;
    private static final int GAP = 10;

    private final Paint pagePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    private FormContext appContext;
    private EntryData entryData;
    private Form2 form;
    private CommandSource source;
    private boolean readOnly;
    private ControlLayout layout;
    private FormPageSize pageSize;
    private ControlLayout.PageOrientation orientation;
    private CategoryItem currentLayout;
    private int pageWidth;
    private int pageHeight;
    private double scale = 1;
    private String baseline;
    /** The form's items were added, changed or removed since the last save. */
    private boolean itemsChanged;
    private boolean pageChanged;
    private final Deque<String> undoStack = new ArrayDeque<>();
    private final Deque<String> redoStack = new ArrayDeque<>();
    private final Set<String> filter = new HashSet<>();
    private String selectedName;
    private int tool = TOOL_MOVE;
    /** The cut or copied item's layout, and its name. */
    private JSONObject clipboard;
    private String clipboardName;
    private boolean clipboardCut;
    private String dragStart;
    private float lastX;
    private float lastY;

    public FormEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(AppSettings.getBackgroundColor(context));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.LTGRAY);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 0));
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(0xFF1976D2);
        selectPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        namePaint.setColor(Color.GRAY);
        namePaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                select(findItemAt(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                FormControl control = findItemAt(e.getX(), e.getY());
                if (control != null) {
                    select(control);
                    editItem(control);
                } else if (!readOnly) {
                    openProperties(null, REQUEST_FIELD);
                }
                return true;
            }
        });
    }

    // ---- binding

    /** The form to design: its items and the values they show. */
    public void bindData(EntryData entryData, Form2 form, CommandSource source, boolean readOnly) {
        this.entryData = entryData;
        this.form = form;
        this.source = source;
        this.readOnly = readOnly;
        selectedName = null;
        itemsChanged = false;
    }

    /** Shows the items where the layout puts them on the page. */
    public void setLayout(FormContext appContext, ControlLayout layout, FormPageSize size,
                          ControlLayout.PageOrientation orientation) {
        this.appContext = appContext;
        // the page's layout holds one layout per orientation: the items stored for this one are edited
        ControlLayout shown = orientation.lookup(layout);
        this.layout = shown != null ? shown : layout;
        this.pageSize = size;
        this.orientation = orientation;
        boolean landscape = orientation == ControlLayout.PageOrientation.LANDSCAPE;
        pageWidth = landscape ? size.getHeight() : size.getWidth();
        pageHeight = landscape ? size.getWidth() : size.getHeight();
        int[] pdfPage = orientation == ControlLayout.PageOrientation.PDF ? this.layout.getPdfPage() : null;
        if (pdfPage != null) {
            pageWidth = pdfPage[0];
            pageHeight = pdfPage[1];
        }
        pageChanged = false;
        undoStack.clear();
        redoStack.clear();
        baseline = itemsText();
        fitToWidth(getWidth() > 0 ? getWidth() : AppSettings.getInstance().getScreenWidth());
    }

    /** The layout the design belongs to; the items as they are now count as saved. */
    public void setCurrentLayout(CategoryItem layout) {
        this.currentLayout = layout;
        if (appContext != null && layout != null && hasChanges()) {
            if (orientation == ControlLayout.PageOrientation.PDF && this.layout != null) {
                this.layout.keepAsPdfPage(pageWidth, pageHeight);
            }
            FormDeleter.saveCategory(appContext.db, layout);
            pageChanged = false;
        }
        if (itemsChanged && form != null) {
            try {
                form.saveItems(definitions());
                itemsChanged = false;
            } catch (JSONException e) {
                // the items stay unsaved
            }
        }
        baseline = itemsText();
    }

    /** Forgets the form and its layout, as before another layout is picked. */
    public void reset() {
        layout = null;
        entryData = null;
        selectedName = null;
        clipboard = null;
        undoStack.clear();
        redoStack.clear();
        filter.clear();
        baseline = null;
        invalidate();
    }

    private JSONObject items() {
        return layout != null ? layout.getItems() : null;
    }

    private String itemsText() {
        JSONObject items = items();
        return items != null ? items.toString() : null;
    }

    public boolean hasChanges() {
        String now = itemsText();
        return itemsChanged || pageChanged || now != null && !now.equals(baseline);
    }

    // ---- page and scale

    /** Scales the page so it is as wide as width pixels. */
    public void fitToWidth(int width) {
        if (pageWidth > 0 && width > 0) {
            scale = (double) width / pageWidth;
        }
        applyLayout();
    }

    /** Sets the page's size in points (a missing one keeps the current) and its orientation. */
    public void applyPageSize(int width, int height, boolean landscape) {
        int w = width > 0 ? width : pageWidth;
        int h = height > 0 ? height : pageHeight;
        pageWidth = landscape ? Math.max(w, h) : Math.min(w, h);
        pageHeight = landscape ? Math.min(w, h) : Math.max(w, h);
        pageChanged = true;
        fitToWidth(getWidth());
    }

    /** Puts the page's size in the intent of the page size screen. */
    public void fillPageSize(Intent intent) {
        intent.putExtra("pageWidth", pageWidth);
        intent.putExtra("pageHeight", pageHeight);
        intent.putExtra("landscape", pageWidth > pageHeight);
        if (pageSize != null) {
            intent.putExtra("pageSize", pageSize.getKey());
        }
    }

    /** Gives each item its bounds from the layout; items the layout leaves out are not shown. */
    private void applyLayout() {
        if (entryData == null || layout == null) {
            invalidate();
            return;
        }
        AppSettings settings = AppSettings.getInstance();
        for (FormControl control : entryData.getControls().values()) {
            try {
                DefaultValues defaults = layout.getDefaults(control.getName(), scale, 0, settings.getTextSize());
                if (defaults != null) {
                    control.applyDefaults(defaults, settings);
                } else {
                    control.clearLayout();
                }
            } catch (JSONException e) {
                control.clearLayout();
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fitToWidth(w);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) Math.round(pageHeight * scale);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    // ---- items

    /** The items of the form, in the form's order. */
    public List<FormControl> getFields() {
        List<FormControl> fields = new ArrayList<>();
        if (entryData != null) {
            fields.addAll(entryData.getControls().values());
        }
        return fields;
    }

    private List<FormControl> shownItems() {
        List<FormControl> shown = new ArrayList<>();
        for (FormControl control : getFields()) {
            if (control.getLayoutItem() != null && (filter.isEmpty() || filter.contains(control.getName()))) {
                shown.add(control);
            }
        }
        return shown;
    }

    /** The number of fields (items that hold a value) on the page. */
    public int getFieldCount() {
        int count = 0;
        for (FormControl control : shownItems()) {
            if (control instanceof EntryControl) {
                count++;
            }
        }
        return count;
    }

    /** Shows only the picked items; none picked shows them all. */
    public void applyFilter(List<ItemPickerDialog.SelectableItem> selections) {
        filter.clear();
        for (ItemPickerDialog.SelectableItem item : selections) {
            if (item instanceof ItemPickerDialog.SourceItem) {
                filter.add(((ItemPickerDialog.SourceItem) item).item.getName());
            }
        }
        invalidate();
    }

    private FormControl findItemAt(float x, float y) {
        List<FormControl> shown = shownItems();
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormControl control = shown.get(i);
            if (control.getViewRect().contains((int) x, (int) y)) {
                return control;
            }
        }
        return null;
    }

    /** A selected item can be cut or copied: the designer's cut and paste panel shows. */
    private void select(FormControl control) {
        selectedName = control != null ? control.getName() : null;
        if (control != null && !readOnly && getContext() instanceof FormEditorAct
                && !((FormEditorAct) getContext()).isPanelVisible()) {
            ((FormEditorAct) getContext()).showPanelAnimated();
        }
        invalidate();
    }

    public FormControl getFocusedItem() {
        return selectedName != null && entryData != null ? entryData.findControl(selectedName) : null;
    }

    public void getFocusedBounds(Rect bounds) {
        FormControl control = getFocusedItem();
        if (control != null) {
            bounds.set(control.getViewRect());
        } else {
            bounds.setEmpty();
        }
    }

    public boolean hasSelection() {
        return getFocusedItem() != null;
    }

    public boolean hasFields() {
        return !getFields().isEmpty();
    }

    /** The form's design cannot be changed (e.g. it needs an upgrade to be saved). */
    public boolean isReadOnly() {
        return readOnly;
    }

    public String getSelectedName() {
        FormControl control = getFocusedItem();
        return control != null ? control.getDisplayName() : null;
    }

    /** Whether the selected item is a value linked from another form. */
    public boolean hasLinkedFields() {
        FormControl control = getFocusedItem();
        return control != null && control.getFormDbItem().getKind() == FormDefinition.KIND_CONTROL;
    }

    // ---- editing the layout

    /** MODE_ADD_FIELD opens the properties screen of a new field. */
    public void setMode(int mode) {
        if (mode == MODE_ADD_FIELD && !readOnly) {
            openProperties(null, REQUEST_FIELD);
        }
    }

    /** Switches between moving and sizing the selected item. */
    public void nextTool() {
        tool = (tool + 1) % TOOL_COUNT;
        invalidate();
    }

    private void remember() {
        String now = itemsText();
        if (now != null) {
            undoStack.push(now);
            redoStack.clear();
        }
    }

    private void replaceItems(String text) {
        JSONObject items = items();
        if (items == null || text == null) {
            return;
        }
        try {
            JSONObject restored = new JSONObject(text);
            List<String> names = new ArrayList<>();
            for (Iterator<String> it = items.keys(); it.hasNext(); ) {
                names.add(it.next());
            }
            for (String name : names) {
                items.remove(name);
            }
            for (Iterator<String> it = restored.keys(); it.hasNext(); ) {
                String name = it.next();
                items.put(name, restored.get(name));
            }
        } catch (JSONException e) {
            return;
        }
        applyLayout();
    }

    public void undo() {
        if (!undoStack.isEmpty()) {
            redoStack.push(itemsText());
            replaceItems(undoStack.pop());
        }
    }

    public void redo() {
        if (!redoStack.isEmpty()) {
            undoStack.push(itemsText());
            replaceItems(redoStack.pop());
        }
    }

    /** Takes every item off the page. */
    public void clearAll() {
        if (items() == null) {
            return;
        }
        remember();
        replaceItems("{}");
        selectedName = null;
    }

    /** Takes the selected item off the page. */
    public void deleteSelected() {
        JSONObject items = items();
        if (items == null || selectedName == null) {
            return;
        }
        remember();
        items.remove(selectedName);
        selectedName = null;
        applyLayout();
    }

    /** Takes the selected item off the page and out of the form: it goes to removed. */
    public void applyRemovals(List<FormDefinition> removed) {
        FormControl control = getFocusedItem();
        if (control == null) {
            return;
        }
        removed.add(control.getFormDbItem());
        itemsChanged = true;
        deleteSelected();
        entryData.getControls().remove(control.getName());
        control.detach();
        invalidate();
    }

    /** Places an item on the page below the others, at the default size. */
    private void place(String name) throws JSONException {
        JSONObject items = items();
        double bottom = 0;
        for (Iterator<String> it = items.keys(); it.hasNext(); ) {
            JSONObject item = items.optJSONObject(it.next());
            if (item != null) {
                bottom = Math.max(bottom, item.optDouble("y", 0) + item.optDouble("h", 0));
            }
        }
        JSONObject item = new JSONObject();
        item.put("x", GAP);
        item.put("y", bottom + GAP);
        item.put("w", Math.min(DEFAULT_WIDTH, Math.max(1, pageWidth - 2 * GAP)));
        item.put("h", DEFAULT_HEIGHT);
        items.put(name, item);
    }

    /** A field the properties screen added or changed: it is put on the page when not there yet. */
    public void addFieldResult(Intent data) {
        String name = data.getStringExtra("item.name");
        JSONObject items = items();
        if (name == null || items == null) {
            return;
        }
        putItem(name, data);
        if (!items.has(name)) {
            remember();
            try {
                place(name);
            } catch (JSONException e) {
                return;
            }
        }
        applyLayout();
        if (entryData != null && entryData.findControl(name) != null) {
            selectedName = name;
        }
        invalidate();
    }

    /** The layout values of the item (by "item.name", else the selected one) the screen gave back. */
    public void applyLayoutResult(Intent data) {
        String name = data.getStringExtra("item.name");
        if (name == null) {
            name = selectedName;
        }
        JSONObject items = items();
        if (name == null || items == null) {
            return;
        }
        putItem(name, data);
        remember();
        try {
            JSONObject item = items.optJSONObject(name);
            if (item == null) {
                place(name);
                item = items.getJSONObject(name);
            }
            for (String key : new String[]{"x", "y", "w", "h", "font", "color", "bkgColor"}) {
                if (data.hasExtra(key)) {
                    item.put(key, data.getIntExtra(key, 0));
                }
            }
            if (data.hasExtra("item.value")) {
                item.put("value", data.getStringExtra("item.value"));
                item.put("type", data.getIntExtra("com.sailform.type", 0));
            }
        } catch (JSONException e) {
            return;
        }
        applyLayout();
    }

    /** The form's items as they are in the design, in their order. */
    private List<FormDefinition> definitions() {
        List<FormDefinition> list = new ArrayList<>();
        for (FormControl control : getFields()) {
            list.add(control.getFormDbItem());
        }
        return list;
    }

    /** The item the properties screen gave back (it names its format) goes into the form's items. */
    private void putItem(String name, Intent data) {
        if (entryData == null || !data.hasExtra("item.format")) {
            return;
        }
        int flags = data.getIntExtra("com.sailform.flags", 0);
        FormControl old = entryData.findControl(name);
        String itemData = data.getStringExtra("com.garvalio.datajson");
        String defaultValue = data.getStringExtra("garvalio.math.init");
        FormDefinition item = new FormDefinition(name, data.getIntExtra("com.sailform.type", FormDefinition.KIND_FIELD),
                old != null ? old.getFormDbItem().getFieldTypeCode() : 0, data.getStringExtra("item.format"),
                data.getStringExtra(ItemProperty.PROMPT_VALUE.getKey()),
                defaultValue != null ? defaultValue : listDefault(itemData),
                DbQuery.isRequired(flags), data.getStringExtra("item.hint"),
                old != null ? old.getFormDbItem().getFontSize() : 0, old != null ? old.getFormDbItem().getAlignment() : 0,
                itemData);
        item.setEquation(data.getStringExtra("garvalio.math.equation"));
        item.setLink(data.getStringExtra("garvalio.link"));
        item.setFlags(flags);
        entryData.putItem(item);
        itemsChanged = true;
    }

    /** The first value of the item's choice list marked as default ("D"), or null. */
    private static String listDefault(String itemData) {
        try {
            JSONArray list = itemData != null ? new JSONObject(itemData).optJSONArray("LIST") : null;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject value = list.optJSONObject(i);
                if (value != null && value.optBoolean("D", false)) {
                    return value.optString("N", null);
                }
            }
        } catch (JSONException e) {
            // no list, no default
        }
        return null;
    }

    private void editItem(FormControl control) {
        if (!readOnly) {
            openProperties(control, REQUEST_FIELD);
        }
    }

    /** Opens the properties screen of the item (a new field when null). */
    private void openProperties(FormControl control, int requestCode) {
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) getContext();
        boolean pdf = orientation == ControlLayout.PageOrientation.PDF;
        Class<? extends Activity> screen = pdf ? PDFPropertyAct.class : FieldPropertiesAct.class;
        Intent intent = appContext != null ? appContext.intentFor(screen) : new Intent(activity, screen);
        if (form != null) {
            intent.putExtra("formguid", form.getGuid());
            intent.putExtra("formDbName", form.getGuid());
            intent.putExtra("formname", form.getName());
        }
        if (control != null) {
            intent.putExtra("item.name", control.getName());
            intent.putExtra("item.displayName", control.getDisplayName());
            intent.putExtra("item.format", control.getFormDbItem().getEntryTypeName());
            intent.putExtra("com.sailform.type", control.getFormDbItem().getKind());
            intent.putExtra("com.sailform.flags", DbQuery.setRequired(control.getFormDbItem().isRequired(), control.getFormDbItem().getFlags()));
            intent.putExtra(ItemProperty.PROMPT_VALUE.getKey(), control.getFormDbItem().getText());
            intent.putExtra("item.hint", control.getFormDbItem().getHelp());
            intent.putExtra("com.garvalio.datajson", control.getFormDbItem().getData());
            intent.putExtra("garvalio.math.equation", control.getFormDbItem().getEquation());
            String defaultValue = control.getFormDbItem().getDefaultValue();
            intent.putExtra("garvalio.math.init", defaultValue == null || defaultValue.equals(listDefault(control.getFormDbItem().getData())) ? null : defaultValue);
            intent.putExtra("garvalio.link", control.getFormDbItem().getLink());
            intent.putExtra("com.sailform.replace", true);
            intent.putExtra("com.sailform.saved", true);
        }
        JSONObject item = pdf && control != null && items() != null ? items().optJSONObject(control.getName()) : null;
        if (item != null) {
            intent.putExtra("item.value", item.optString("value", control.getName()));
            intent.putExtra("com.sailform.type", item.optInt("type", 0));
        }
        activity.startActivityForResult(intent, pdf ? REQUEST_PDF_FIELD : requestCode);
    }

    // ---- clipboard

    private JSONObject selectedItem() {
        JSONObject items = items();
        return items != null && selectedName != null ? items.optJSONObject(selectedName) : null;
    }

    /** Takes the selected item off the page to place it again with paste. */
    public void cut() {
        JSONObject item = selectedItem();
        if (item != null) {
            remember();
            clipboard = item;
            clipboardName = selectedName;
            clipboardCut = true;
            items().remove(selectedName);
            selectedName = null;
            applyLayout();
        }
    }

    /** Keeps the selected item's size and style to give to another item with paste. */
    public void copy() {
        JSONObject item = selectedItem();
        if (item != null) {
            try {
                clipboard = new JSONObject(item.toString());
            } catch (JSONException e) {
                return;
            }
            clipboardName = selectedName;
            clipboardCut = false;
        }
    }

    /**
     * A cut item goes back on the page at the selected item's place (or its own); a copied item's
     * size and style go to the selected item.
     */
    public void paste() {
        JSONObject items = items();
        if (clipboard == null || items == null) {
            return;
        }
        remember();
        try {
            JSONObject target = selectedItem();
            if (clipboardCut) {
                if (target != null) {
                    clipboard.put("x", target.optDouble("x", 0) + GAP);
                    clipboard.put("y", target.optDouble("y", 0) + target.optDouble("h", 0) + GAP);
                }
                items.put(clipboardName, clipboard);
                selectedName = clipboardName;
                clipboard = null;
            } else if (target != null) {
                for (Iterator<String> it = clipboard.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!"x".equals(key) && !"y".equals(key)) {
                        target.put(key, clipboard.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            return;
        }
        applyLayout();
    }

    /** Ends a cut, copy or drag: a cut item goes back where it was. */
    public void cancelEdit() {
        if (clipboardCut && clipboard != null && items() != null) {
            try {
                items().put(clipboardName, clipboard);
            } catch (JSONException e) {
                // the item stays off the page
            }
        }
        clipboard = null;
        clipboardCut = false;
        dragStart = null;
        if (getContext() instanceof FormEditorAct) {
            ((FormEditorAct) getContext()).hidePanelAnimated();
        }
        applyLayout();
    }

    // ---- state

    public void saveState(Bundle outState) {
        outState.putString("editor.items", itemsText());
        outState.putString("editor.baseline", baseline);
        outState.putString("editor.selected", selectedName);
        outState.putInt("editor.tool", tool);
    }

    public void restoreState(Bundle state) {
        String items = state.getString("editor.items");
        if (items != null) {
            replaceItems(items);
        }
        baseline = state.getString("editor.baseline", baseline);
        selectedName = state.getString("editor.selected");
        tool = state.getInt("editor.tool", tool);
        invalidate();
    }

    /** Slides the panel from one place to another, then runs done. */
    public void animatePanel(final View panel, Rect from, Rect to, final Runnable done) {
        panel.layout(to.left, to.top, to.right, to.bottom);
        TranslateAnimation animation = new TranslateAnimation(from.left - to.left, 0, from.top - to.top, 0);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        panel.startAnimation(animation);
    }

    // ---- drawing and touch

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = (int) Math.round(pageWidth * scale);
        int height = (int) Math.round(pageHeight * scale);
        canvas.drawRect(0, 0, width, height, pagePaint);
        for (FormControl control : shownItems()) {
            Rect rect = control.getViewRect();
            if (control instanceof EntryControl) {
                EntryControl entry = (EntryControl) control;
                entry.drawWithPrompt(canvas);
                // a box that shows no value is named, so the fields can be told apart
                if (entry.getDisplayText().isEmpty()) {
                    float pad = namePaint.getTextSize() / 3;
                    canvas.drawText(entry.getName(), rect.left + entry.getPromptWidth() + pad, rect.bottom - namePaint.descent() - pad, namePaint);
                }
            } else if (control instanceof BaseElement) {
                ((BaseElement) control).drawElement(canvas);
            } else {
                canvas.drawText(control.getDisplayName(), rect.left, rect.bottom, namePaint);
            }
            canvas.drawRect(rect, borderPaint);
        }
        FormControl selected = getFocusedItem();
        if (selected != null && selected.getLayoutItem() != null) {
            canvas.drawRect(selected.getViewRect(), selectPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        if (readOnly) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                FormControl hit = findItemAt(lastX, lastY);
                dragStart = hit != null && hit.getName().equals(selectedName) ? itemsText() : null;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragStart != null) {
                    dragBy(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragStart != null && !dragStart.equals(itemsText())) {
                    undoStack.push(dragStart);
                    redoStack.clear();
                }
                dragStart = null;
                return true;
            default:
                return true;
        }
    }

    /** Moves (or sizes) the selected item by a distance on the screen. */
    private void dragBy(float dx, float dy) {
        JSONObject item = selectedItem();
        if (item == null || scale <= 0) {
            return;
        }
        try {
            double px = dx / scale;
            double py = dy / scale;
            if (tool == TOOL_SIZE) {
                item.put("w", Math.max(1, item.optDouble("w", 0) + px));
                item.put("h", Math.max(1, item.optDouble("h", 0) + py));
            } else {
                double w = item.optDouble("w", 0);
                double h = item.optDouble("h", 0);
                item.put("x", Math.max(0, Math.min(pageWidth - w, item.optDouble("x", 0) + px)));
                item.put("y", Math.max(0, Math.min(pageHeight - h, item.optDouble("y", 0) + py)));
            }
        } catch (JSONException e) {
            return;
        }
        applyLayout();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
