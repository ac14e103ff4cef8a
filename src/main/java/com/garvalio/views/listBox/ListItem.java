package com.garvalio.views.listBox;

/**
 * One row of a ListBox or a list popup: the value it stands for, its text, whether it is
 * selected, and how it looks. A header row (isHeader) names the rows below it and cannot be
 * picked. Rows made with a value have type 0; other types are set by the list that makes them.
 */
public class ListItem<T> {

    private final T value;
    private final int type;
    private final CharSequence text;
    private final CharSequence subText;
    private final CharSequence groupTitle;
    private final int groupIconRes;
    private final boolean isHeader;
    private final Object kind;
    private final int helpRes;
    private final int iconRes;
    private boolean selected;

    private ListItem(T value, int type, CharSequence groupTitle, int groupIconRes, CharSequence text,
                     CharSequence subText, boolean selected, boolean isHeader, Object kind, int helpRes, int iconRes) {
        this.value = value;
        this.type = type;
        this.groupTitle = groupTitle;
        this.groupIconRes = groupIconRes;
        this.text = text;
        this.subText = subText;
        this.selected = selected;
        this.isHeader = isHeader;
        this.kind = kind;
        this.helpRes = helpRes;
        this.iconRes = iconRes;
    }

    /**
     * A value row; kind says what sort of value it is (a command parameter, ...), -1 for none.
     */
    public ListItem(T value, CharSequence text, boolean selected, Object kind, int helpRes, int iconRes) {
        this(value, 0, null, -1, text, null, selected, false, kind, helpRes, iconRes);
    }

    /**
     * A value row that starts a group: groupTitle with its icon is shown above the row.
     */
    public ListItem(T value, CharSequence groupTitle, int groupIconRes, CharSequence text, boolean selected,
                    int kind, int helpRes, int iconRes) {
        this(value, 0, groupTitle, groupIconRes, text, null, selected, false, kind, helpRes, iconRes);
    }

    /**
     * A plain row, or a header row when isHeader is set.
     */
    public ListItem(T value, CharSequence text, boolean selected, boolean isHeader) {
        this(value, isHeader ? -1 : 0, null, -1, text, null, selected, isHeader, -1, -1, -1);
    }

    /**
     * A row of its own type with no value, such as a "clear" or "none" entry.
     */
    public ListItem(int type, CharSequence text, CharSequence subText, boolean selected, int kind, int helpRes,
                    int iconRes) {
        this(null, type, null, -1, text, subText, selected, false, kind, helpRes, iconRes);
    }

    /**
     * A value row with a second line; with isHeader set, a header with the given background
     * (kind) and text style (iconRes).
     */
    public ListItem(T value, CharSequence subText, CharSequence text, boolean isHeader, int kind, int helpRes,
                    int iconRes) {
        this(value, isHeader ? -1 : 0, null, -1, text, subText, false, isHeader, kind, helpRes, iconRes);
    }

    public T getValue() {
        return value;
    }

    public T getObject() {
        return value;
    }

    public T getData() {
        return value;
    }

    public int getType() {
        return type;
    }

    public int getAction() {
        return type;
    }

    public CharSequence getText() {
        return text;
    }

    public CharSequence getSubText() {
        return subText;
    }

    public CharSequence getGroupTitle() {
        return groupTitle;
    }

    public int getGroupIconRes() {
        return groupIconRes;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public Object getKind() {
        return kind;
    }

    public int getHelpRes() {
        return helpRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return text != null ? text.toString() : "";
    }
}
