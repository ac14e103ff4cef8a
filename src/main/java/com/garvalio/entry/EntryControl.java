package com.garvalio.entry;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.common.AppSettings;
import com.garvalio.common.EntryType;
import com.garvalio.common.ViewUtils;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.entry.layout.DefaultValues;
import com.garvalio.form.EntryData;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;
import com.garvalio.runtime.DateUtils2;
import com.garvalio.runtime.NativeData;
import com.garvalio.runtime.RemoteLink;
import com.garvalio.ui.FormControl;
import com.garvalio.views.FormRunControlView;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import io.reactivex.Single;

/**
 * An item of a running form that holds a value: a field, or a value linked from another form. It
 * shows the value, as its format shows it, in an edit box; typed text becomes the value when the
 * box is committed.
 */
public class EntryControl extends FormControl implements DataEvent.Listener {

    /** Entry option: the field needs a value. */
    public static final int OPTION_REQUIRED = 1;
    /** Entry option: the value cannot be typed. */
    public static final int OPTION_READ_ONLY = 2;

    protected int padding;
    protected int entryOptions;
    private final EntryType format;
    private NativeData value;
    private EditText editor;
    private TextView promptView;
    private boolean focused;

    public EntryControl(FormContext formContext, EntryData entryData, FormDefinition definition, CommandSource commandSource) {
        super(formContext, entryData, definition, commandSource);
        this.format = formatOf(definition);
        this.value = format.createValue();
        this.padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                formContext.getContext().getResources().getDisplayMetrics());
        this.entryOptions = definition.isRequired() ? OPTION_REQUIRED : 0;
    }

    private static EntryType formatOf(FormDefinition definition) {
        if (definition.getKind() != FormDefinition.KIND_FIELD) {
            return EntryType.FORMAT_TEXT;
        }
        String name = definition.getEntryType().name();
        // The underscore formats are older spellings of the same formats.
        return EntryType.fromName(name.startsWith("_") ? name.substring(1) : name, EntryType.FORMAT_TEXT);
    }

    public EntryType getFormat() {
        return format;
    }

    public String getHint() {
        return definition.getHelp();
    }

    /** The field's prompt, shown left of its box; null when it has none. */
    public String getPrompt() {
        return TextUtils.isEmpty(definition.getText()) ? null : definition.getText();
    }

    /** The width the prompt takes at the left of the bounds: its text, at most half the bounds, none without a prompt. */
    public int getPromptWidth() {
        String prompt = getPrompt();
        return prompt == null ? 0 : Math.min((int) getTextPaint().measureText(prompt) + 2 * padding, getViewRect().width() / 2);
    }

    // ---- value

    public NativeData getDataValue() {
        return value;
    }

    /** The value as its format shows it. */
    public String getDisplayText() {
        return value.toDisplayString(format.getGroup());
    }

    /** Sets the value from text, stored or as typed, and shows it. */
    public void setValue(String text) {
        value.setValue(formContext, text, DataEvent.EventMode.UPDATE_UI);
        showValue();
    }

    protected void setDateValue(int year, int monthOfYear, int dayOfMonth) {
        value.setValue(formContext, DateUtils2.formatDate(new GregorianCalendar(year, monthOfYear, dayOfMonth)),
                DataEvent.EventMode.UPDATE_UI);
    }

    public void clearDateValue() {
        value.setValue(formContext, null, DataEvent.EventMode.UPDATE_UI);
        showValue();
    }

    /** Once on the form, the entry shows its field's value in the data set and follows it. */
    @Override
    public void onAttached() {
        super.onAttached();
        DataEvent event = commandSource != null ? commandSource.findEvent(getName()) : null;
        if (event != null) {
            event.addListener(this);
            bindValue(event);
        } else if (definition.getKind() == FormDefinition.KIND_CONTROL && commandSource != null) {
            commandSource.addListener(linkListener);
            showLinked();
        }
    }

    /**
     * A linked item shows again what its link reads whenever the record is loaded or changed
     * (records load in the background; the box is set on the screen's thread).
     */
    private final CommandSource.Listener linkListener = (context, source, event, mode) -> {
        Activity activity = formContext.getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::showLinked);
        } else {
            showLinked();
        }
    };

    private void showLinked() {
        setValue(RemoteLink.read(formContext, definition, commandSource));
    }

    /** Takes the field's value from the data set. */
    public void bindValue(DataEvent event) {
        value = event.getValue();
        showValue();
    }

    @Override
    public void onValueChanged(FormContext context, DataEvent event, DataEvent.EventMode mode) {
        if (mode == DataEvent.EventMode.UPDATE_UI) {
            bindValue(event);
        }
    }

    /** Makes the typed text the value; true when the text reads as a value of the format. */
    public Single<Boolean> commitAsync() {
        return Single.fromCallable(() -> {
            if (editor == null) {
                return true;
            }
            String text = editor.getText().toString();
            value.setValue(formContext, text, DataEvent.EventMode.NO_UPDATE_UI);
            return text.isEmpty() || !value.isEmpty();
        });
    }

    /** Empties the value without telling the data set, as when another record loads. */
    public void clearValue() {
        value = format.createValue();
        showValue();
    }

    /** Shows the value and the style again. */
    public void refreshView() {
        showValue();
        updateBackground();
    }

    private void showValue() {
        if (editor != null) {
            String text = getDisplayText();
            if (!text.equals(editor.getText().toString())) {
                editor.setText(text);
            }
        }
    }

    /** Offers the list's values ({"N": text} each) while typing. */
    public void setListValues(JSONArray values) {
        if (editor instanceof AutoCompleteTextView) {
            List<String> texts = new ArrayList<>();
            for (int i = 0; values != null && i < values.length(); i++) {
                String text = values.optJSONObject(i) != null ? values.optJSONObject(i).optString("N", "") : values.optString(i, "");
                if (!text.isEmpty()) {
                    texts.add(text);
                }
            }
            ((AutoCompleteTextView) editor).setAdapter(new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_dropdown_item_1line, texts));
        }
    }

    // ---- drawing

    public void drawContent(Canvas canvas) {
        drawBackground(canvas);
        Rect rect = getViewRect();
        if (rect != null) {
            Rect inner = new Rect(rect.left + padding, rect.top, rect.right - padding, rect.bottom);
            TextRenderer.drawText(canvas, inner, getDisplayText(), getTextPaint());
        }
    }

    /** Draws the prompt at the left of the bounds and the entry in its box beside it, as the form shows them. */
    public void drawWithPrompt(Canvas canvas) {
        Rect rect = getViewRect();
        int prompt = getPromptWidth();
        if (prompt > 0) {
            TextRenderer.drawText(canvas, new Rect(rect.left, rect.top, rect.left + prompt, rect.bottom), getPrompt(), getTextPaint());
        }
        // the box takes the rest of the bounds; the rect is put back after
        rect.left += prompt;
        drawContent(canvas);
        rect.left -= prompt;
    }

    protected void drawBackground(Canvas canvas) {
        DefaultValues defaults = getLayoutItem();
        Paint paint = new Paint();
        paint.setColor(defaults != null ? defaults.background : DefaultValues.backgroundColor);
        canvas.drawRect(getViewRect(), paint);
    }

    public void updateBackground() {
        if (editor != null) {
            setBackgroundDrawable(editor);
        }
    }

    protected void setBackgroundDrawable(EditText edit) {
        DefaultValues defaults = getLayoutItem();
        edit.setBackgroundColor(defaults != null ? defaults.background : DefaultValues.backgroundColor);
    }

    public void acceptVisitor(AppSettings settings) {
        applyStyle(settings);
        updateBackground();
    }

    // ---- view

    @Override
    public boolean isFocusable() {
        return true;
    }

    @Override
    public void attachView(FormContext context, ViewGroup parent, FormRunControlView runView, int index,
                           ArrayList<String> menuNames) {
        Rect rect = getViewRect();
        int prompt = addPromptView(context.getActivity(), parent);
        // the box takes the rest of the bounds, right of the prompt; the rect is put back after
        rect.left += prompt;
        addDateView(context.getActivity(), parent, runView, index, rect.height(), 0);
        rect.left -= prompt;
    }

    /** Puts the prompt at the left of the bounds; the width it takes. */
    protected int addPromptView(Activity activity, ViewGroup parent) {
        int width = getPromptWidth();
        if (width > 0) {
            Rect bounds = getScreenRect();
            promptView = new TextView(activity);
            promptView.setText(getPrompt());
            promptView.setTextColor(getColor());
            promptView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextPaint().getTextSize());
            promptView.setSingleLine(true);
            promptView.setEllipsize(TextUtils.TruncateAt.END);
            promptView.setGravity(Gravity.CENTER_VERTICAL);
            promptView.setVisibility(isVisible() ? View.VISIBLE : View.INVISIBLE);
            parent.addView(promptView);
            promptView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
            promptView.layout(bounds.left, bounds.top, bounds.left + width, bounds.bottom);
        }
        return width;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (promptView != null) {
            promptView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Adds the edit box of the entry to the form, at its bounds moved down by viewYOffset. */
    void addDateView(Activity activity, ViewGroup formRunView, FormRunControlView view, int index, int height, int viewYOffset) {
        AutoCompleteTextView edit = new AutoCompleteTextView(activity);
        edit.setId(View.generateViewId());
        edit.setHint(getHint());
        format.setupInput(edit, !format.supportsMultiLine(), format.supportsAutoCorrect());
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextPaint().getTextSize());
        edit.setText(getDisplayText());
        edit.setEnabled(isEnabled() && (entryOptions & OPTION_READ_ONLY) == 0);
        edit.setOnFocusChangeListener((v, hasFocus) -> updateFocus(hasFocus));
        editor = edit;
        this.view = edit;
        if (definition.getListValues() != null) {
            setListValues(definition.getListValues());
        }
        setBackgroundDrawable(edit);
        formRunView.addView(edit);
        Rect bounds = placeEditText(edit, formRunView, getScreenRect(), height, getName(), !format.supportsMultiLine());
        bounds = adjustBounds(edit, formRunView, bounds, height);
        edit.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        int y = bounds.top + viewYOffset;
        edit.layout(bounds.left, y, bounds.left + edit.getMeasuredWidth(), y + edit.getMeasuredHeight());
    }

    /** Names the box after the field and sizes the bounds to height. */
    protected Rect placeEditText(EditText edit, ViewGroup parent, Rect bounds, int height, String name, boolean singleLine) {
        edit.setTag(name);
        edit.setSingleLine(singleLine);
        Rect placed = new Rect(bounds);
        placed.bottom = placed.top + height;
        return placed;
    }

    /** Keeps the bounds inside the parent's width. */
    protected Rect adjustBounds(EditText edit, ViewGroup parent, Rect bounds, int height) {
        Rect adjusted = new Rect(bounds);
        int width = parent.getWidth();
        if (width > 0 && adjusted.right > width) {
            adjusted.right = Math.max(adjusted.left, width);
        }
        adjusted.bottom = adjusted.top + height;
        return adjusted;
    }

    /** Whether the form of the view can be changed. */
    protected boolean getRunState(FormRunControlView view) {
        return entryData.isEditable();
    }

    /** Values linked from other forms and read-only entries are never typed. */
    public void setReadOnly(boolean readOnly) {
        entryOptions = readOnly ? entryOptions | OPTION_READ_ONLY : entryOptions & ~OPTION_READ_ONLY;
        setDateEditable(!readOnly);
    }

    /** Lets the value be typed when the form can be changed and the entry is not read-only. */
    public void setEntryEditable(boolean editable) {
        setDateEditable(editable && (entryOptions & OPTION_READ_ONLY) == 0);
    }

    protected void setDateEditable(boolean enabled) {
        if (editor != null) {
            editor.setEnabled(enabled);
        }
    }

    public void setVisibilityState(boolean visible) {
        setVisible(visible);
    }

    /** The width the value takes, at least defaultTextWidth. */
    public int measureWidth(int defaultTextWidth) {
        return Math.max(defaultTextWidth, (int) getTextPaint().measureText(getDisplayText()) + 2 * padding);
    }

    // ---- focus

    protected void updateFocus(boolean hasFocus) {
        if (focused && !hasFocus && editor != null) {
            value.setValue(formContext, editor.getText().toString(), DataEvent.EventMode.UPDATE_UI);
        }
        focused = hasFocus;
    }

    public boolean hasDateFocus() {
        return editor != null && editor.hasFocus();
    }

    public View requestDateFocus() {
        if (editor != null) {
            editor.requestFocus();
            return editor;
        }
        return null;
    }

    public void hideKeyboard() {
        if (editor != null) {
            ViewUtils.hideKeyboard(editor);
        }
    }

    /** Gives up the focus and closes the keyboard. */
    public void releaseFocus() {
        hideKeyboard();
        if (editor != null) {
            editor.clearFocus();
        }
    }

    @Override
    public void detach() {
        super.detach();
        if (promptView != null && promptView.getParent() instanceof ViewGroup) {
            ((ViewGroup) promptView.getParent()).removeView(promptView);
        }
        promptView = null;
        editor = null;
        if (commandSource != null) {
            commandSource.removeListener(linkListener);
            DataEvent event = commandSource.findEvent(getName());
            if (event != null) {
                event.removeListener(this);
            }
        }
    }
}
