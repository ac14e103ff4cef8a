package com.garvalio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The header row of a list of records: a button for each column (ColumnField.getView, tagged
 * with the field's name), laid out as the rows' cells are, with the sort numbers of the columns.
 */
public class BtnRowView extends CellView {

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String leftLabel, rightLabel;

    public BtnRowView(Context context) {
        this(context, null);
    }

    public BtnRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    void setColumns(List<ColumnField> columns) {
        removeAllViews();
        for (ColumnField field : columns) {
            View button = field.getView();
            if (button.getParent() instanceof ViewGroup) {
                ((ViewGroup) button.getParent()).removeView(button);
            }
            addView(button);
        }
        super.setColumns(columns);
    }

    /** Every column button reports its taps to the listener. */
    public void setButtonListener(View.OnClickListener listener) {
        for (ColumnField field : columns) {
            field.getView().setOnClickListener(listener);
        }
    }

    /** The column of the field (by name); null when not shown. */
    public ColumnField findColumn(String fieldName) {
        for (ColumnField field : columns) {
            if (field.getDbName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /** The sort number a newly sorted column gets. */
    public int getNextSortNumber() {
        int max = 0;
        for (ColumnField field : columns) {
            if (field.isSorted()) {
                max = Math.max(max, field.getSortIndex());
            }
        }
        return max + 1;
    }

    /** Takes a sort number out: the sorts after it move up one. */
    public void removeSort(int index) {
        for (ColumnField field : columns) {
            if (field.isSorted() && field.getSortIndex() > index) {
                field.setSortIndex(field.getSortIndex() - 1);
            }
        }
    }

    /** Texts shown at the row's two ends, where no button covers them. */
    public void setLabels(String left, String right, int flags) {
        leftLabel = left;
        rightLabel = right;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() - labelPaint.descent();
        if (!TextUtils.isEmpty(leftLabel)) {
            canvas.drawText(leftLabel, 0, y, labelPaint);
        }
        if (!TextUtils.isEmpty(rightLabel)) {
            canvas.drawText(rightLabel, getWidth() - labelPaint.measureText(rightLabel), y, labelPaint);
        }
    }
}
