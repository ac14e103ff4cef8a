/*
 * Reads a cursor's rows once, whenever setRows or setFields calls reload. Each row's data column
 * is parsed as a JSON object, and the chosen fields become a table of doubles, with NaN where no
 * number is found. When no fields are set, every key that holds a number in some record is
 * charted, in the order first met and titled by the key itself. onDraw scales all values into one
 * range that always includes zero, then draws a group of bars per record and a one-line legend
 * above them. Later changes in the cursor show only after setRows runs again.
 */
package com.garvalio.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garvalio.data.table.ListSnapshot;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A bar chart of a list's records: one group of bars per record, one bar per charted field, over
 * a zero line, with a legend of the fields. Values that are no numbers are left out.
 */
public class ChartView extends View {

    /**
     * Colours are picked by field index modulo 6, so the seventh field reuses the first colour.
     */
    private static final int[] COLORS = {0xFF1976D2, 0xFFE64A19, 0xFF388E3C, 0xFFFBC02D, 0xFF7B1FA2, 0xFF0097A7};

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Field names charted, and their titles; empty charts every numeric field. */
    private final List<String> fields = new ArrayList<>();
    /**
     * titles matches fields by index. shownFields and shownTitles hold what reload chose and stay
     * aligned with the entries of each values row.
     */
    private final List<String> titles = new ArrayList<>();
    private final List<String> shownFields = new ArrayList<>();
    private final List<String> shownTitles = new ArrayList<>();
    /** values.get(record)[field], NaN where there is no number. */
    private final List<double[]> values = new ArrayList<>();
    private Cursor rows;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        axisPaint.setColor(Color.DKGRAY);
        axisPaint.setStrokeWidth(density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
    }

    /** Charts the rows of the list. */
    public void setInit(ListSnapshot snapshot) {
        // A null snapshot leaves nothing to chart.
        setRows(snapshot != null ? snapshot.getTableModel() : null);
    }

    /** Charts the records (columns _id and data, the values as JSON). */
    public void setRows(Cursor rows) {
        this.rows = rows;
        reload();
    }

    /** The fields to chart (by name) with their titles; none charts every numeric field. */
    public void setFields(List<ColumnField> charted) {
        fields.clear();
        titles.clear();
        // null or an empty list leaves fields empty, which makes reload find the fields itself.
        if (charted != null) {
            for (ColumnField field : charted) {
                fields.add(field.getDbName());
                titles.add(field.getTitle());
            }
        }
        reload();
    }

    private static double numberOf(JSONObject record, String field) {
        // opt gives null for a missing key, which falls through to NaN.
        Object value = record.opt(field);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // Strings are trimmed and their commas dropped, so " 1,234.5 " reads as 1234.5;
                // other text gives NaN.
                return Double.parseDouble(((String) value).trim().replace(",", ""));
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    private void reload() {
        values.clear();
        shownFields.clear();
        shownTitles.clear();
        List<JSONObject> records = new ArrayList<>();
        // An empty or closed cursor yields no records, and a read cursor is left past its last
        // row.
        if (rows != null && !rows.isClosed() && rows.moveToFirst()) {
            int dataCol = rows.getColumnIndex("data");
            do {
                try {
                    // A missing data column, a null value or bad JSON still counts as a record;
                    // its empty object yields only NaN.
                    records.add(dataCol < 0 || rows.isNull(dataCol) ? new JSONObject() : new JSONObject(rows.getString(dataCol)));
                } catch (JSONException e) {
                    records.add(new JSONObject());
                }
            } while (rows.moveToNext());
        }
        if (fields.isEmpty()) {
            for (JSONObject record : records) {
                for (Iterator<String> it = record.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // A key is added once, the first time any record holds a number in it.
                    if (!shownFields.contains(key) && !Double.isNaN(numberOf(record, key))) {
                        shownFields.add(key);
                        shownTitles.add(key);
                    }
                }
            }
        } else {
            shownFields.addAll(fields);
            shownTitles.addAll(titles);
        }
        for (JSONObject record : records) {
            // There is one row per record, even for a record with no numbers, so getRecordCount
            // counts every row read.
            double[] row = new double[shownFields.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = numberOf(record, shownFields.get(i));
            }
            values.add(row);
        }
        invalidate();
    }

    /** The number of records charted. */
    public int getRecordCount() {
        return values.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values.isEmpty() || shownFields.isEmpty()) {
            return;
        }
        // Both bounds start at 0, so the zero line always lies within the range.
        double max = 0;
        double min = 0;
        for (double[] row : values) {
            for (double v : row) {
                if (!Double.isNaN(v)) {
                    max = Math.max(max, v);
                    min = Math.min(min, v);
                }
            }
        }
        // If every value is zero or NaN the range would be zero, and the scaling below would
        // divide by it.
        if (max == min) {
            max = min + 1;
        }
        float legendHeight = textPaint.getTextSize() * 1.5f;
        float left = getPaddingLeft();
        float top = getPaddingTop() + legendHeight;
        float width = getWidth() - getPaddingRight() - left;
        float height = getHeight() - getPaddingBottom() - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        // zeroY lies max/(max-min) of the way down. With max 30, min -10 and height 200 it sits
        // 150 below top; a bar of 30 reaches top and a bar of -10 reaches 200.
        float zeroY = top + (float) (max / (max - min)) * height;
        float groupWidth = width / values.size();
        // Each group keeps a 10% margin on both sides and splits the other 80% among the fields.
        // Width 400 with 4 records and 3 fields gives groups of 100, with bars about 26.7 wide
        // starting 10 into each group.
        float barWidth = groupWidth * 0.8f / shownFields.size();
        for (int r = 0; r < values.size(); r++) {
            double[] row = values.get(r);
            for (int f = 0; f < row.length; f++) {
                if (Double.isNaN(row[f])) {
                    continue;
                }
                float x = left + r * groupWidth + groupWidth * 0.1f + f * barWidth;
                float y = zeroY - (float) (row[f] / (max - min)) * height;
                barPaint.setColor(COLORS[f % COLORS.length]);
                // min and max order the rectangle, so negative values hang below the zero line.
                canvas.drawRect(x, Math.min(y, zeroY), x + barWidth, Math.max(y, zeroY), barPaint);
            }
        }
        canvas.drawLine(left, zeroY, left + width, zeroY, axisPaint);
        float x = left;
        for (int f = 0; f < shownTitles.size(); f++) {
            barPaint.setColor(COLORS[f % COLORS.length]);
            float size = textPaint.getTextSize();
            // Each legend entry is a swatch as tall as the text, a 0.3-size gap, the title, then
            // one text size of space, laid out in a single line from the left.
            canvas.drawRect(x, getPaddingTop(), x + size, getPaddingTop() + size, barPaint);
            x += size * 1.3f;
            String title = shownTitles.get(f);
            canvas.drawText(title, x, getPaddingTop() + size, textPaint);
            x += textPaint.measureText(title) + size;
        }
    }
}
