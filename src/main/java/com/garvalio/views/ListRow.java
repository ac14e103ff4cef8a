package com.garvalio.views;

import android.view.View;

import com.garvalio.common.ButtonStyle;

/**
 * The data of one row of a picker list: its kind (indent level), parent row, height, title and
 * detail text, the styles of its start, end and extra buttons, what a tap on it does, whether it
 * is selected, and the item and layout it stands for. A RowView shows it.
 */
public class ListRow {

    public enum RowKind {
        STANDARD,
        SMALL_CATEGORY,
        DUP_CATEGORY,
        SUBLEVEL1,
        SUBLEVEL2
    }

    /** A slot that shows no button. */
    public static final ButtonStyle emptyStyle = new ButtonStyle(0, ButtonStyle.Alignment.CENTER);
    public static final ButtonStyle plainStyle = emptyStyle;
    public static final ButtonStyle flatStyle = emptyStyle;
    public static final ButtonStyle DEFAULT_START = emptyStyle;
    public static final ButtonStyle DEFAULT_END = emptyStyle;
    public static final ButtonStyle TITLE_STYLE = emptyStyle;
    public static final ButtonStyle DETAIL_STYLE = emptyStyle;
    public static final ButtonStyle HEADER_TOGGLE_STYLE = emptyStyle;
    public static final ButtonStyle HEADER_BUTTON_STYLE = emptyStyle;
    public static final ButtonStyle LEFT_ICON_STYLE = emptyStyle;

    /** For rows that only show something: a tap is taken and does nothing. */
    public static final View.OnClickListener noopListener = v -> { };
    /** A category header is not picked: a tap on it is taken and does nothing. */
    public static final View.OnClickListener HEADER_CLICK_LISTENER = noopListener;

    private final RowKind kind;
    private final ListRow parent;
    private final int height;
    private final CharSequence title;
    private final CharSequence detail;
    private ButtonStyle style;
    private final ButtonStyle endStyle;
    private ButtonStyle extraStyle;
    private ButtonStyle secondaryButton;
    private ButtonStyle extraButton;
    private final View.OnClickListener listener;
    private final boolean selected;
    private final Object item;
    private final Object layout;
    private RowView rowView;

    public ListRow(RowKind kind, ListRow parent, int height, CharSequence title, CharSequence detail,
                   ButtonStyle style, ButtonStyle endStyle, ButtonStyle extraStyle,
                   View.OnClickListener listener, boolean selected, Object item, Object layout) {
        this.kind = kind;
        this.parent = parent;
        this.height = height;
        this.title = title;
        this.detail = detail;
        this.style = style;
        this.endStyle = endStyle;
        this.extraStyle = extraStyle;
        this.listener = listener;
        this.selected = selected;
        this.item = item;
        this.layout = layout;
    }

    public RowKind getKind() {
        return kind;
    }

    public ListRow getParent() {
        return parent;
    }

    /** What RowView builds for this row: the kind's place in RowKind. */
    public int getLayoutType() {
        return kind.ordinal();
    }

    public int getHeight() {
        return height;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDetail() {
        return detail;
    }

    public ButtonStyle getStyle() {
        return style;
    }

    public void setStyle(ButtonStyle style) {
        this.style = style;
    }

    public ButtonStyle getEndStyle() {
        return endStyle;
    }

    public ButtonStyle getExtraStyle() {
        return extraStyle;
    }

    public ButtonStyle getSecondaryButton() {
        return secondaryButton;
    }

    public void setSecondaryButton(ButtonStyle secondaryButton) {
        this.secondaryButton = secondaryButton;
    }

    public ButtonStyle getExtraButton() {
        return extraButton;
    }

    public void setExtraButton(ButtonStyle extraButton) {
        this.extraButton = extraButton;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public boolean isSelected() {
        return selected;
    }

    public Object getItem() {
        return item;
    }

    public Object getData() {
        return item;
    }

    public Object getLayout() {
        return layout;
    }

    public RowView getRowView() {
        return rowView;
    }

    public void setRowView(RowView rowView) {
        this.rowView = rowView;
    }
}
