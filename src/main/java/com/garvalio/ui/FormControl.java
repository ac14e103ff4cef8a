package com.garvalio.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.common.AppSettings;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.entry.layout.DefaultValues;
import com.garvalio.form.EntryData;
import com.garvalio.runtime.CommandSource;
import com.garvalio.views.FormRunControlView;

import java.util.ArrayList;

/**
 * One item of a running form: where the layout puts it, how it looks, and the view that shows it.
 * Labels and drawn elements are fixed and come first; entries (see EntryControl) hold values.
 */
public abstract class FormControl {

    protected final FormContext formContext;
    protected final EntryData entryData;
    protected final FormDefinition definition;
    protected final CommandSource commandSource;

    private DefaultValues layoutItem;
    private final Rect viewRect = new Rect();
    private boolean visible = true;
    private boolean enabled = true;
    private int color = Color.BLACK;
    private Paint textPaint;
    protected View view;

    protected FormControl(FormContext formContext, EntryData entryData, FormDefinition definition,
                          CommandSource commandSource) {
        this.formContext = formContext;
        this.entryData = entryData;
        this.definition = definition;
        this.commandSource = commandSource;
    }

    public String getName() {
        return definition.getName();
    }

    /** The item's text (a label's words, a field's prompt), else its name. */
    public String getDisplayName() {
        String text = definition.getText();
        return text == null || text.isEmpty() ? getName() : text;
    }

    public FormDefinition getFormDbItem() {
        return definition;
    }

    /** Labels head the items that follow them. */
    public boolean isCategory() {
        return definition.getKind() == FormDefinition.KIND_LABEL;
    }

    public boolean isSelectable() {
        return !isCategory();
    }

    /** Labels and drawn elements stay where the layout puts them, under the entries. */
    public boolean isFixed() {
        return isCategory();
    }

    public Context getContext() {
        return formContext.getContext();
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public int getColor() {
        return color;
    }

    // ---- layout

    /** Where the current layout puts the item; null when it does not show it. */
    public DefaultValues getLayoutItem() {
        return layoutItem;
    }

    public void applyDefaults(DefaultValues defaults, AppSettings settings) {
        layoutItem = defaults;
        color = defaults.color;
        viewRect.set(computeBounds(defaults));
        if (textPaint == null) {
            applyStyle(settings);
        }
        textPaint.setTextSize(defaults.textSize);
    }

    protected Rect computeBounds(DefaultValues defaults) {
        return new Rect(defaults.bounds);
    }

    /** Read-only forms disable the item; nothing reaches past maxWidth. */
    public void applyLayout(Context theme, boolean readOnly, boolean hasMenu, int controlCount, int maxWidth) {
        if (readOnly) {
            enabled = false;
        }
        if (maxWidth > 0 && viewRect.right > maxWidth) {
            viewRect.right = Math.max(viewRect.left, maxWidth);
        }
    }

    public void clearLayout() {
        layoutItem = null;
        viewRect.setEmpty();
    }

    /** The item's bounds on the form; the live rect, callers that narrow it put it back. */
    public Rect getViewRect() {
        return viewRect;
    }

    /** A copy of the item's bounds on the form. */
    public Rect getScreenRect() {
        return new Rect(viewRect);
    }

    /** The bounds of the item's view as laid out, else its layout bounds. */
    public Rect getAdjustedViewRect() {
        if (view != null && view.getWidth() > 0) {
            return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
        return getScreenRect();
    }

    // ---- style and size

    public void applyStyle(AppSettings settings) {
        textPaint = new Paint(settings.getTextPaint());
        textPaint.setColor(color);
    }

    public Paint getTextPaint() {
        if (textPaint == null) {
            applyStyle(AppSettings.getInstance());
        }
        return textPaint;
    }

    public int getItemMinWidth() {
        return (int) getTextPaint().measureText("MMMM");
    }

    public int getItemMinHeight() {
        Paint.FontMetricsInt fm = getTextPaint().getFontMetricsInt();
        return fm.bottom - fm.top;
    }

    public int getItemMaxHeight() {
        return Integer.MAX_VALUE;
    }

    public boolean isWrapContent() {
        return true;
    }

    public boolean isStretchable() {
        return false;
    }

    public boolean isFocusable() {
        return false;
    }

    public int measureWidth(int widthMeasureSpec, int parentHeight) {
        return View.resolveSize(viewRect.width(), widthMeasureSpec);
    }

    public int measureHeight(int heightMeasureSpec) {
        return View.resolveSize(viewRect.height(), heightMeasureSpec);
    }

    /** Sets bounds to the height text takes when wrapped at width. */
    public void measureTextBlock(Context context, int width, Rect bounds, AppSettings settings, String text, Intent data) {
        String s = text == null ? "" : text;
        StaticLayout layout = StaticLayout.Builder.obtain(s, 0, s.length(), new TextPaint(getTextPaint()),
                Math.max(1, width)).build();
        bounds.right = bounds.left + width;
        bounds.bottom = bounds.top + layout.getHeight();
    }

    // ---- view

    public View getView() {
        return view;
    }

    /** Puts the item's view on the form at its layout bounds; index counts the attached items. */
    public void attach(FormContext context, ViewGroup parent, FormRunControlView runView, int index,
                       ArrayList<String> menuNames) {
        attachView(context, parent, runView, index, menuNames);
    }

    /** Shows the item's text in a view at its bounds. */
    public void attachView(FormContext context, ViewGroup parent, FormRunControlView runView, int index,
                           ArrayList<String> menuNames) {
        TextView text = new TextView(context.getContext());
        text.setText(getDisplayName());
        text.setTextColor(color);
        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getTextPaint().getTextSize());
        Rect bounds = getScreenRect();
        text.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
        text.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        parent.addView(text);
        view = text;
    }

    /** Gives the new view the item's visibility and state. */
    public void onAttached() {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            view.setEnabled(enabled);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(FormContext context, boolean enabled) {
        this.enabled = enabled;
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /** Takes the item's view off the form. */
    public void detach() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
