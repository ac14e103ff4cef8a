package com.garvalio.render.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.database.Cursor;

import com.garvalio.common.PrintLayout;
import com.garvalio.common.TextFitter;
import com.garvalio.data.table.ListSnapshot;
import com.garvalio.forms.views.TableView;
import com.garvalio.print.page.PrintPage;
import com.garvalio.progress.ProgressController;
import com.garvalio.views.ColumnField;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Paints items on a page canvas. Bounds are in page units; the scale turns them into pixels.
 */
public class ParseMode {

    /** How a report's layouts go on pages: one layout a page, or several. */
    public enum Suggestion {
        SINGLE_LAYOUT,
        MULTI_LAYOUT
    }

    private final Context hostContext;
    private final Canvas canvas;
    private final float scale;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ParseMode(Context hostContext, Canvas canvas, float scale) {
        this.hostContext = hostContext;
        this.canvas = canvas;
        this.scale = scale;
    }

    public Context getHostContext() {
        return hostContext;
    }

    public int scaleToPx(int units) {
        return Math.round(units * scale);
    }

    private Rect toPx(Rect bounds) {
        return new Rect(scaleToPx(bounds.left), scaleToPx(bounds.top), scaleToPx(bounds.right), scaleToPx(bounds.bottom));
    }

    /** Fills the bounds in the colour, edge of the given width included. */
    public void fillRect(Rect bounds, int strokeWidth, int color) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        canvas.drawRect(toPx(bounds), paint);
    }

    /** Draws the outline of the bounds in the colour. */
    public void strokeRect(Rect bounds, int strokeWidth, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        canvas.drawRect(toPx(bounds), paint);
    }

    /**
     * Draws a picture into the bounds: the given bitmap, or else the one the source draws at
     * width by height pixels. Nothing is drawn when there is no picture.
     */
    public void drawImage(Rect bounds, Bitmap bitmap, boolean caching, int width, int height, Renderer.ParseInput source) {
        Bitmap image = bitmap;
        if (image == null && source != null) {
            image = source.render(new Renderer(hostContext, width, height), null, caching);
        }
        if (image != null) {
            canvas.drawBitmap(image, null, toPx(bounds), null);
            if (!caching && image != bitmap) {
                image.recycle();
            }
        }
    }

    /**
     * Prints the table's records, one line each with a cell for each shown column (fitted by the
     * fitter), through the layout onto the page. Columns are fitted to the page width; breakColumns
     * is kept for layouts that spread them over pages.
     */
    public static void renderTable(ProgressController progress, TableView table, Rect printable, PrintLayout layout,
                                   Suggestion mode, boolean breakColumns, PrintPage page, TextFitter fitter) {
        progress.onStart();
        List<ColumnField> columns = new ArrayList<>();
        List<ColumnField> hidden = table.getHiddenFields();
        if (table.getPresenter() != null && table.getPresenter().getColumns() != null) {
            for (ColumnField field : table.getPresenter().getColumns()) {
                if (!hidden.contains(field)) {
                    columns.add(field);
                }
            }
        }
        List<String[]> lines = new ArrayList<>();
        ListSnapshot snapshot = table.getTableViewAdapter();
        Cursor rows = snapshot != null ? snapshot.getTableModel() : null;
        if (rows != null && !rows.isClosed() && rows.moveToFirst()) {
            int dataCol = rows.getColumnIndexOrThrow("data");
            do {
                JSONObject values;
                try {
                    values = rows.isNull(dataCol) ? new JSONObject() : new JSONObject(rows.getString(dataCol));
                } catch (JSONException e) {
                    values = new JSONObject();
                }
                String[] cells = new String[columns.size()];
                for (int c = 0; c < cells.length; c++) {
                    String name = columns.get(c).getDbName();
                    String value = values.isNull(name) ? null : values.optString(name, null);
                    cells[c] = fitter.fit(columns.get(c).format(value)).toString();
                }
                lines.add(cells);
            } while (rows.moveToNext());
        }
        layout.print(page, lines, new ArrayList<>());
        progress.onHide();
    }
}
