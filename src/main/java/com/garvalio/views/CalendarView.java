/*
 * Draws a month as a seven-column grid under a row of short weekday names, and keeps one picked
 * date. The shown month is held as its first day at midnight. Paging with the bar (onBack,
 * onForward) and jumping through the month screen (chooseDate, then handleResult) follow the same
 * steps: save the day, move the month, clamp the day into the new month with pickDay, then retitle
 * with showMonthOf. setup supplies today, the starting date and the bar. Before setup runs, the
 * view shows the current month with no title.
 */
package com.garvalio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garvalio.activities.DatePickerAct;
import com.garvalio.common.ForwardBackView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A month of days in a grid of weeks under the names of the week days. A tapped day is the picked
 * one; the bar above pages through the months and the month screen jumps to any month.
 */
public class CalendarView extends View implements ForwardBackView.Listener {

    /**
     * Request code for the month screen; handleResult ignores results that carry any other code.
     */
    private static final int REQUEST_MONTH = 1;
    /**
     * Six week rows always fit: a 31-day month starting on Saturday puts day 31 in cell 36, which
     * is week row 5 counted from 0.
     */
    private static final int ROWS = 6;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] dayNames = new String[7];
    /** The first day of the month shown. */
    private final GregorianCalendar month = new GregorianCalendar();
    private final GregorianCalendar selected = new GregorianCalendar();
    /**
     * Used for the outline and for goToToday; setup replaces the instant taken at construction.
     */
    private Calendar today = Calendar.getInstance();
    private ForwardBackView forwardBack;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        selectedPaint.setColor(0xFF90CAF9);
        todayPaint.setStyle(Paint.Style.STROKE);
        todayPaint.setStrokeWidth(2 * density);
        todayPaint.setColor(0xFF1976D2);
        // getShortWeekdays is indexed by the Calendar day constants, with SUNDAY being 1, so
        // SUNDAY + i runs from Sunday to Saturday, matching the Sunday-first columns.
        String[] shortNames = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            dayNames[i] = shortNames[Calendar.SUNDAY + i];
        }
        // At this point forwardBack is still null, so this only sets the current month and no
        // title.
        showMonthOf(selected);
    }

    /**
     * Shows the month of the date (month counted from 0) picked so far, or of today when a part
     * is missing (-1); the bar pages the months.
     */
    public void setup(Calendar today, int year, int month, int day, ForwardBackView forwardBack) {
        this.today = today;
        this.forwardBack = forwardBack;
        if (forwardBack != null) {
            forwardBack.setListener(this);
        }
        // Any negative part means there is no date yet, so today's instant, including its time of
        // day, is picked instead.
        if (year < 0 || month < 0 || day < 0) {
            selected.setTimeInMillis(today.getTimeInMillis());
        } else {
            // clear zeroes the time fields that set leaves alone, so the picked date falls at
            // midnight.
            selected.clear();
            selected.set(year, month, day);
        }
        showMonthOf(selected);
    }

    public int getYear() {
        return selected.get(Calendar.YEAR);
    }

    /** The picked month, counted from 0. */
    public int getMonth() {
        return selected.get(Calendar.MONTH);
    }

    public int getDay() {
        return selected.get(Calendar.DAY_OF_MONTH);
    }

    private void showMonthOf(Calendar date) {
        // Clearing first drops the time of day, so month sits on day 1 and adding months to it
        // never spills into a following month.
        month.clear();
        month.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1);
        if (forwardBack != null) {
            // %tB and %tY give the full month name and the year in the default locale.
            forwardBack.setTitle(String.format("%1$tB %1$tY", month));
        }
        invalidate();
    }

    /** Picks the day of the month shown, kept within the month's days. */
    private void pickDay(int day) {
        // Clamps the day to 1..last, so a day past the end maps to the last day: 31 moved into a
        // 30-day month becomes 30.
        int last = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        selected.clear();
        selected.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), Math.max(1, Math.min(day, last)));
        invalidate();
    }

    private void moveMonths(int count) {
        // The day must be read before pickDay rebuilds selected from the new month.
        int day = getDay();
        month.add(Calendar.MONTH, count);
        pickDay(day);
        showMonthOf(selected);
    }

    public void nextMonth() {
        moveMonths(1);
    }

    public void previousMonth() {
        moveMonths(-1);
    }

    public void goToToday() {
        selected.setTimeInMillis(today.getTimeInMillis());
        showMonthOf(selected);
    }

    @Override
    public void onBack() {
        previousMonth();
    }

    @Override
    public void onForward() {
        nextMonth();
    }

    /** Opens the month screen to jump to a month and year. */
    public void chooseDate() {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            Intent intent = new Intent(activity, DatePickerAct.class);
            intent.putExtra("garvalio.time.month", getMonth());
            intent.putExtra("garvalio.time.year", getYear());
            activity.startActivityForResult(intent, REQUEST_MONTH);
        }
    }

    /** Takes the month and year chosen on the month screen. */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        // Views do not receive onActivityResult, so the hosting activity has to pass its arguments
        // here. Only an OK result for REQUEST_MONTH that carries data is taken.
        if (requestCode == REQUEST_MONTH && resultCode == Activity.RESULT_OK && data != null) {
            int day = getDay();
            month.clear();
            // A missing extra falls back to the current year or month, and the old day is then
            // clamped into the new month.
            month.set(data.getIntExtra("garvalio.time.year", getYear()),
                    data.getIntExtra("garvalio.time.month", getMonth()), 1);
            pickDay(day);
            showMonthOf(selected);
        }
    }

    private float cellWidth() {
        return getWidth() / 7f;
    }

    private float cellHeight() {
        return getHeight() / (float) (ROWS + 1);
    }

    /** The column of the month's first day (0 is Sunday). */
    private int firstColumn() {
        // Gives 0 to 6; for example, a month starting on Wednesday puts day 1 in column 3.
        return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = cellWidth();
        float h = cellHeight();
        // ascent is negative, so this centres the text in a cell: with h 60, ascent -15 and
        // descent 4, the baseline is (60 + 15 - 4) / 2 = 35.5.
        float baseline = (h - textPaint.ascent() - textPaint.descent()) / 2;
        for (int i = 0; i < 7; i++) {
            canvas.drawText(dayNames[i], w * i + w / 2, baseline, textPaint);
        }
        int first = firstColumn();
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        boolean selectedMonth = selected.get(Calendar.YEAR) == month.get(Calendar.YEAR)
                && selected.get(Calendar.MONTH) == month.get(Calendar.MONTH);
        boolean todayMonth = today.get(Calendar.YEAR) == month.get(Calendar.YEAR)
                && today.get(Calendar.MONTH) == month.get(Calendar.MONTH);
        for (int day = 1; day <= days; day++) {
            // With first 3, day 10 is cell 12, drawn at column 5 in grid row 2 (week row 1 plus
            // the header row).
            int cell = first + day - 1;
            float left = w * (cell % 7);
            float top = h * (cell / 7 + 1);
            if (selectedMonth && day == getDay()) {
                canvas.drawRect(left, top, left + w, top + h, selectedPaint);
            }
            if (todayMonth && day == today.get(Calendar.DAY_OF_MONTH)) {
                canvas.drawRect(left + 1, top + 1, left + w - 1, top + h - 1, todayPaint);
            }
            canvas.drawText(Integer.toString(day), left + w / 2, top + baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Claiming the down event is what lets the view receive the matching up event.
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            int column = (int) (event.getX() / cellWidth());
            int row = (int) (event.getY() / cellHeight()) - 1;
            // Inverts onDraw's cell formula, and min caps a touch on the right edge, whose column
            // would be 7. With first 3, column 5 in week row 1 gives 7 + 5 - 3 + 1 = 10.
            int day = row * 7 + Math.min(column, 6) - firstColumn() + 1;
            // A tap on the header row gives row -1, and blank cells before day 1 or after the last
            // day give days out of range, so neither picks anything.
            if (row >= 0 && day >= 1 && day <= month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                pickDay(day);
                performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
