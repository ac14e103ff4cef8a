package com.garvalio.print.page;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The pages of a PDF being printed, all of one size in points (1/72 inch), with the origin at the
 * top left. Pages are written by the framework's PDF writer; where that does not run (it has no
 * native part), by the OpenPDF library. Text and lines are drawn in either; a page is started,
 * drawn on and finished, and close writes the document to the stream.
 */
public class PrintPage {
    private static Boolean frameworkRuns;

    private final Context context;
    private final int width;
    private final int height;
    private final OutputStream out;
    private Rect bounds;
    private int pageCount;
    private boolean pageOpen;

    private PdfDocument document;
    private PdfDocument.Page page;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Document libDocument;
    private PdfWriter writer;
    private BaseFont font;
    private BaseFont boldFont;

    public PrintPage(Context context, int width, int height, OutputStream out) throws IOException {
        this.context = context;
        this.width = width;
        this.height = height;
        this.out = out;
        this.bounds = new Rect(36, 36, width - 36, height - 36);
        if (frameworkRuns()) {
            document = new PdfDocument();
        } else {
            try {
                libDocument = new Document(new Rectangle(width, height), 0, 0, 0, 0);
                writer = PdfWriter.getInstance(libDocument, out);
                writer.setCloseStream(false);
                font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
                boldFont = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
            } catch (DocumentException e) {
                throw new IOException(e);
            }
        }
    }

    private static synchronized boolean frameworkRuns() {
        if (frameworkRuns == null) {
            try {
                PdfDocument probe = new PdfDocument();
                probe.finishPage(probe.startPage(new PdfDocument.PageInfo.Builder(10, 10, 1).create()));
                probe.close();
                frameworkRuns = true;
            } catch (RuntimeException | LinkageError e) {
                frameworkRuns = false;
            }
        }
        return frameworkRuns;
    }

    public Context getContext() {
        return context;
    }

    /** The part of the page that is printed on. */
    public void setBounds(Rect printable) {
        bounds = new Rect(printable);
    }

    public Rect getBounds() {
        return new Rect(bounds);
    }

    public int getPageCount() {
        return pageCount;
    }

    /** Starts a new page, finishing the one before. */
    public void start() {
        finish();
        pageCount++;
        if (document != null) {
            page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, pageCount).create());
        } else {
            if (!libDocument.isOpen()) {
                libDocument.open();
            } else {
                libDocument.newPage();
            }
            writer.setPageEmpty(false);
        }
        pageOpen = true;
    }

    /** Finishes the open page, if any. */
    public void finish() {
        if (!pageOpen) {
            return;
        }
        if (document != null) {
            document.finishPage(page);
            page = null;
        }
        pageOpen = false;
    }

    public float measureText(String text, float size, boolean bold) {
        if (document != null) {
            setPaint(size, bold);
            return paint.measureText(text);
        }
        return (bold ? boldFont : font).getWidthPoint(text, size);
    }

    /** Draws the text with its baseline at y. */
    public void drawText(String text, float x, float y, float size, boolean bold) {
        if (document != null) {
            setPaint(size, bold);
            paint.setStyle(Paint.Style.FILL);
            page.getCanvas().drawText(text, x, y, paint);
            return;
        }
        PdfContentByte content = writer.getDirectContent();
        content.beginText();
        content.setFontAndSize(bold ? boldFont : font, size);
        content.setTextMatrix(x, height - y);
        content.showText(text);
        content.endText();
    }

    public void drawLine(float x1, float y1, float x2, float y2, float lineWidth) {
        if (document != null) {
            paint.setStrokeWidth(lineWidth);
            paint.setStyle(Paint.Style.STROKE);
            page.getCanvas().drawLine(x1, y1, x2, y2, paint);
            return;
        }
        PdfContentByte content = writer.getDirectContent();
        content.setLineWidth(lineWidth);
        content.moveTo(x1, height - y1);
        content.lineTo(x2, height - y2);
        content.stroke();
    }

    private void setPaint(float size, boolean bold) {
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /** Finishes the open page and writes the document to the stream (which stays open). */
    public void close() throws IOException {
        finish();
        if (document != null) {
            try {
                document.writeTo(out);
            } finally {
                document.close();
            }
        } else if (libDocument.isOpen()) {
            libDocument.close();
        }
    }
}
