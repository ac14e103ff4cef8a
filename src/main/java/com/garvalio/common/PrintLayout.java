package com.garvalio.common;

import android.graphics.Rect;

import com.garvalio.print.page.PrintPage;

import java.util.List;

/**
 * Lays a table onto printed pages: a title on the first page, the column titles at the top of
 * every page, then the rows, as many as fit a page, then the footer rows (summaries) in bold, and
 * a page number at the bottom. Columns are as wide as their widest value (at most a third of the
 * page) and shrink together when they do not fit; longer values are cut with an ellipsis.
 */
public class PrintLayout {
    private static final float GAP = 6f;

    private final String title;
    private final List<String> headers;
    private final float textSize;

    public PrintLayout(String title, List<String> headers, float textSize) {
        this.title = title;
        this.headers = headers;
        this.textSize = textSize;
    }

    /** Prints the rows (and footer rows, which may be empty) from a new page on. */
    public void print(PrintPage page, List<String[]> rows, List<String[]> footer) {
        Rect area = page.getBounds();
        float[] widths = columnWidths(page, rows, footer, area.width());
        float lineHeight = textSize * 1.6f;
        float y = startPage(page, area, widths, lineHeight, true);
        for (int i = 0; i < rows.size() + footer.size(); i++) {
            boolean isFooter = i >= rows.size();
            if (y + lineHeight > area.bottom - lineHeight) {
                y = startPage(page, area, widths, lineHeight, false);
            }
            if (i == rows.size()) {
                page.drawLine(area.left, y - textSize - 2, area.right, y - textSize - 2, 0.5f);
            }
            drawRow(page, isFooter ? footer.get(i - rows.size()) : rows.get(i), area.left, y, widths, isFooter);
            y += lineHeight;
        }
        page.finish();
    }

    private float startPage(PrintPage page, Rect area, float[] widths, float lineHeight, boolean first) {
        page.start();
        float y = area.top + textSize;
        if (first && title != null) {
            page.drawText(fit(page, title, area.width(), textSize * 1.4f, true), area.left, y + textSize * 0.4f,
                    textSize * 1.4f, true);
            y += lineHeight * 1.5f;
        }
        drawRow(page, headers.toArray(new String[0]), area.left, y, widths, true);
        page.drawLine(area.left, y + lineHeight * 0.35f, area.right, y + lineHeight * 0.35f, 0.75f);
        String number = "Page " + page.getPageCount();
        page.drawText(number, area.right - page.measureText(number, textSize * 0.8f, false), area.bottom,
                textSize * 0.8f, false);
        return y + lineHeight;
    }

    private void drawRow(PrintPage page, String[] cells, float left, float y, float[] widths, boolean bold) {
        float x = left;
        for (int c = 0; c < widths.length; c++) {
            String cell = c < cells.length && cells[c] != null ? cells[c] : "";
            page.drawText(fit(page, cell, widths[c] - GAP, textSize, bold), x, y, textSize, bold);
            x += widths[c];
        }
    }

    private float[] columnWidths(PrintPage page, List<String[]> rows, List<String[]> footer, float available) {
        float[] widths = new float[headers.size()];
        for (int c = 0; c < widths.length; c++) {
            widths[c] = page.measureText(headers.get(c), textSize, true);
        }
        for (int i = 0; i < rows.size() + footer.size(); i++) {
            boolean isFooter = i >= rows.size();
            String[] row = isFooter ? footer.get(i - rows.size()) : rows.get(i);
            for (int c = 0; c < widths.length && c < row.length; c++) {
                if (row[c] != null) {
                    widths[c] = Math.max(widths[c], page.measureText(row[c], textSize, isFooter));
                }
            }
        }
        float total = 0;
        for (int c = 0; c < widths.length; c++) {
            widths[c] = Math.min(widths[c], available / 3) + GAP;
            total += widths[c];
        }
        if (total > available) {
            for (int c = 0; c < widths.length; c++) {
                widths[c] *= available / total;
            }
        }
        return widths;
    }

    /** The text, cut with an ellipsis when it is wider than width. */
    private static String fit(PrintPage page, String text, float width, float size, boolean bold) {
        if (page.measureText(text, size, bold) <= width) {
            return text;
        }
        int end = text.length();
        while (end > 0 && page.measureText(text.substring(0, end) + "...", size, bold) > width) {
            end--;
        }
        return text.substring(0, end) + "...";
    }
}
