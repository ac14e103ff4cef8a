package com.garvalio.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.StringIds;
import com.garvalio.common.WhereClauses;
import com.garvalio.reports.ColumnSettings;
import com.garvalio.runtime.NativeData;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A column of a list of records: the field it shows (its ColumnSettings), its header button, and
 * how the list shows it (sort, groups, width, collapse, place, filter).
 */
public class ColumnField {

    public enum Kind {
        NORMAL(0),
        FILTER(DrawableIds.icFilter);

        private final int icon;

        Kind(int icon) {
            this.icon = icon;
        }

        public int getIcon() {
            return icon;
        }
    }

    /** How a sorted column breaks the list into groups: by value, or by a part of its date/time. */
    public enum Grouping {
        NONE(null), COLUMN(null), MINUTE("yyyy-MM-dd HH:mm"), HOUR("yyyy-MM-dd HH:00"), DAY("yyyy-MM-dd"),
        WEEK(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? "YYYY 'week' w" : "yyyy 'week' w"), MONTH("MMMM yyyy"), YEAR("yyyy");

        final String pattern;

        Grouping(String pattern) {
            this.pattern = pattern;
        }
    }

    public interface WidthListener {
        void onWidthChanged(int length);
    }

    private final ColumnSettings settings;
    private final String formName;
    private final TextView view;
    private final NativeData parser;
    private final float density;
    private String title;
    private boolean sorted, ascending = true, charted, collapsed, focused, buttonShown;
    private boolean resizable = true, sortable = true, autoWidth = true;
    private int sortIndex, width, valuesWidth;
    private Grouping grouping = Grouping.NONE;
    private WhereClauses whereClauses;

    public ColumnField(Context context, ColumnSettings settings, String formName) {
        this.settings = settings;
        this.formName = formName;
        title = settings.getTitle();
        parser = settings.getEntryType().createNativeData(settings.getFieldName());
        density = context.getResources().getDisplayMetrics().density;
        view = new TextView(context);
        view.setTag(settings.getFieldName());
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setBackgroundResource(DrawableIds.list_header);
        int pad = dp(6);
        view.setPadding(pad, pad, pad, pad);
        refresh();
    }

    private int dp(int v) {
        return Math.round(v * density);
    }

    public ColumnSettings getSettings() {
        return settings;
    }

    /** The field the column shows. */
    public ColumnSettings getColumn() {
        return settings;
    }

    public String getTitle() {
        return title;
    }

    /** The field's name in its form's records. */
    public String getDbName() {
        return settings.getFieldName();
    }

    /** The field's name with its form's: "form.field". */
    public String getFullName() {
        return TextUtils.isEmpty(formName) ? getDbName() : formName + "." + getDbName();
    }

    /** The header button: tagged with the field's name. */
    public View getView() {
        return view;
    }

    /** Shows the current title, sort, filter and focus on the header. */
    public void refresh() {
        view.setText(collapsed ? "" : sorted && sortIndex > 1 ? title + " " + sortIndex : title);
        int sortIcon = !sorted ? 0 : ascending ? DrawableIds.icSortUp : DrawableIds.icSortDown;
        int endIcon = getKind() == Kind.FILTER ? Kind.FILTER.getIcon() : buttonShown ? DrawableIds.ic_menu : 0;
        view.setCompoundDrawablesWithIntrinsicBounds(collapsed ? 0 : sortIcon, 0, endIcon, 0);
        view.setSelected(focused);
    }

    // ---- sort and groups

    public boolean isSorted() {
        return sorted;
    }

    /** 1 for the first sort, 2 for the next ... */
    public int getSortIndex() {
        return sortIndex;
    }

    public void setSort(boolean sorted, int index) {
        if (sortable || !sorted) {
            this.sorted = sorted;
            sortIndex = sorted ? index : 0;
            refresh();
        }
    }

    void setSortIndex(int index) {
        sortIndex = index;
        refresh();
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
        refresh();
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public Grouping getGrouping() {
        return grouping;
    }

    public boolean hasGrouping(Grouping grouping) {
        return this.grouping == grouping;
    }

    public void setGrouping(Grouping grouping) {
        this.grouping = grouping;
    }

    public boolean hasTotal() {
        return settings.hasTotal();
    }

    public boolean isCharted() {
        return charted;
    }

    public void setCharted(boolean charted) {
        this.charted = charted;
    }

    // ---- filter

    public Kind getKind() {
        return whereClauses != null && !whereClauses.getConditions().isEmpty() ? Kind.FILTER : Kind.NORMAL;
    }

    public WhereClauses getWhereClauses() {
        return whereClauses;
    }

    public void setWhereClauses(WhereClauses whereClauses) {
        this.whereClauses = whereClauses;
        refresh();
    }

    // ---- header state

    public void setButtonShown(boolean shown) {
        buttonShown = shown;
        refresh();
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        refresh();
    }

    /** Asks for a new title; the listener gets the column's width after it. */
    public void editTitle(Activity activity, final WidthListener listener) {
        final EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setText(title);
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.editTitle)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    String text = edit.getText().toString().trim();
                    title = text.isEmpty() ? settings.getTitle() : text;
                    refresh();
                    listener.onWidthChanged(getCurrentWidth());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ---- width, collapse and place

    public boolean isAutoWidth() {
        return autoWidth;
    }

    /** The width in pixels the column has when not collapsed: fitted to its texts, or as set. */
    public int getCurrentWidth() {
        if (!autoWidth) {
            return width;
        }
        float titleWidth = view.getPaint().measureText(title) + dp(12 + 2 * 24);
        return Math.min(dp(320), Math.max(dp(48), Math.max(valuesWidth + dp(12), Math.round(titleWidth))));
    }

    /** Fixes the width (pixels); a locked column keeps its own. */
    public void setWidth(int width) {
        if (resizable) {
            this.width = Math.max(dp(16), width);
            autoWidth = false;
        }
    }

    /** The width of the widest value shown, for a fitted column. */
    void setValuesWidth(int valuesWidth) {
        this.valuesWidth = valuesWidth;
    }

    int getDisplayWidth() {
        return collapsed ? dp(16) : getCurrentWidth();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        refresh();
    }

    public boolean canCollapse() {
        return !isLocked();
    }

    public ColumnSettings.Position getPosition() {
        return settings.getPosition();
    }

    public void setPosition(ColumnSettings.Position position) {
        settings.setPosition(position);
    }

    /** A locked column keeps its title, width and place. */
    public boolean isLocked() {
        return !resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    // ---- values

    private NativeData read(String stored) {
        parser.setFromString(stored, false);
        return parser;
    }

    /** A stored value as the column's type shows it. */
    public String format(String stored) {
        return stored == null ? "" : read(stored).toDisplayString(null);
    }

    /** The group a stored value falls in, as shown on the group's heading row. */
    String groupLabel(String stored) {
        if (stored == null || grouping.pattern == null) {
            return format(stored);
        }
        GregorianCalendar c = read(stored).getCalendar();
        if (c != null) {
            return new SimpleDateFormat(grouping.pattern, Locale.getDefault()).format(c.getTime());
        }
        int colon = stored.indexOf(':');
        return grouping == Grouping.HOUR && colon > 0 ? stored.substring(0, colon) + ":00" : format(stored);
    }

    /** Orders stored values by the column's sort: numbers, dates and times by value, texts by text. */
    int compare(String a, String b) {
        int result;
        if (a == null || b == null) {
            result = a == null ? (b == null ? 0 : -1) : 1;
        } else {
            Double da = read(a).getNfDouble();
            Double db = read(b).getNfDouble();
            result = da != null && db != null ? Double.compare(da, db) : a.compareToIgnoreCase(b);
        }
        return ascending ? result : -result;
    }
}
