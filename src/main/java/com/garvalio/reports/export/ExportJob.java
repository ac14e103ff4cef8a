package com.garvalio.reports.export;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;

import com.garvalio.common.PrintLayout;
import com.garvalio.core.storage.FileHelper;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLayout;
import com.garvalio.data.FormOptions;
import com.garvalio.data.db.FormNames;
import com.garvalio.model.ReportEntry;
import com.garvalio.pdf.PageSize;
import com.garvalio.pdf.PdfJob;
import com.garvalio.report.ReportEncoding;
import com.garvalio.print.page.PrintPage;
import com.garvalio.reports.ColumnSettings;
import com.garvalio.reports.Token;
import com.garvalio.reports.ValueType;
import com.garvalio.runtime.NativeData;
import com.garvalio.types.TextEncoding;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One export of the records a form's list shows (its filter and search words, or one record),
 * with the list's visible columns and their summaries, as text, CSV, Excel XML or PDF, into a file
 * of the form's report folder (listed among its saved reports) or onto the clipboard.
 */
public class ExportJob {

    public enum Target {
        TO_FILE,
        TO_CLIPBOARD
    }

    public static final int FORMAT_TEXT = 1;
    public static final int FORMAT_CSV = 2;
    public static final int FORMAT_PDF_LIST = 3;
    public static final int FORMAT_PDF_FORM = 4;
    public static final int FORMAT_XML = 5;

    private static final String[] EXTENSIONS = {"", "txt", "csv", "pdf", "pdf", "xml"};

    private final FormContext context;
    private final Form2 form;
    private final long recordId;
    private final String report;
    private final FormLayout filter;
    private final Target target;
    private final String layoutGuid;
    private final boolean withTitles;
    private final Token separator;
    private final String fileName;
    private final List<String> words;
    private final TextEncoding encoding;
    private final PageSize pageSize;
    private final boolean landscape;
    private final int format;
    private final boolean listed;
    private File file;
    private ReportEntry entry;
    private int recordCount;
    private Exception error;

    private ExportJob(FormContext context, Form2 form, long recordId, String report, FormLayout filter, Target target,
                      String layoutGuid, boolean withTitles, Token separator, String fileName, List<String> words,
                      TextEncoding encoding, PageSize pageSize, boolean landscape, int format, boolean listed) {
        this.context = context;
        this.form = form;
        this.recordId = recordId;
        this.report = report;
        this.filter = filter;
        this.target = target;
        this.layoutGuid = layoutGuid;
        this.withTitles = withTitles;
        this.separator = separator != null ? separator : Token.Comma;
        this.fileName = fileName;
        this.words = words;
        this.encoding = encoding != null ? encoding : TextEncoding.DEFAULT;
        this.pageSize = pageSize;
        this.landscape = landscape;
        this.format = format;
        this.listed = listed;
    }

    /**
     * An export of the form's records: all that the filter and words let through, or the record
     * recordId (when it is not -1), in the columns of the list report (guid or title), into the
     * file fileName (null for one named after the form and the time). Page width and height
     * (points, portrait) apply to PDF; 0 takes the standard size. listed: whether the file joins
     * the form's saved reports.
     */
    public static ExportJob create(FormContext context, Form2 form, long recordId, String report, FormLayout filter,
                                   Target target, String layoutGuid, boolean withTitles, Token separator,
                                   ReportEncoding encoding, List<String> words, String fileName, int pageWidth,
                                   int pageHeight, int format, boolean listed) {
        return create(context, form, recordId, report, filter, target, layoutGuid, withTitles, separator, fileName,
                words, encoding != null ? encoding.encoding : null, pageWidth, pageHeight, false, format, listed);
    }

    static ExportJob create(FormContext context, Form2 form, long recordId, String report, FormLayout filter,
                            Target target, String layoutGuid, boolean withTitles, Token separator, String fileName,
                            List<String> words, TextEncoding encoding, int pageWidth, int pageHeight,
                            boolean landscape, int format, boolean listed) {
        return new ExportJob(context, form, recordId, report, filter, target, layoutGuid, withTitles, separator,
                fileName, words, encoding, PageSize.find(pageWidth, pageHeight), landscape, format, listed);
    }

    /** The file written, or null (before the run, or for the clipboard). */
    public File getFile() {
        return file;
    }

    /** The saved-report entry of the file, when it was listed. */
    public ReportEntry getEntry() {
        return entry;
    }

    public int getRecordCount() {
        return recordCount;
    }

    /** Why the last run failed, or null. */
    public Exception getError() {
        return error;
    }

    void setError(Exception error) {
        this.error = error;
    }

    public boolean isToClipboard() {
        return target == Target.TO_CLIPBOARD && format != FORMAT_PDF_LIST && format != FORMAT_PDF_FORM;
    }

    /** Writes the export (nothing when there are no records); throws when it cannot be written. */
    public void run(Context appContext) throws IOException {
        List<Long> ids = recordIds();
        recordCount = ids.size();
        if (recordCount == 0) {
            return;
        }
        if (isToClipboard()) {
            String text = render(ids);
            ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(form.getTitle(), text));
            return;
        }
        File dir = new File(FormNames.reportPath(form.getDb().root, form.getGuid()));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot make the folder " + dir);
        }
        file = PdfJob.newFile(dir, outputName(), EXTENSIONS[format]);
        if (format == FORMAT_PDF_FORM) {
            new PdfJob(context, form, layoutGuid, pageSize).write(ids, file, landscape);
        } else {
            try (OutputStream out = new FileOutputStream(file)) {
                if (format == FORMAT_PDF_LIST) {
                    writePdf(appContext, ids, out);
                } else {
                    if (encoding.mark) {
                        out.write("\uFEFF".getBytes(encoding.charset));
                    }
                    out.write(render(ids).getBytes(encoding.charset));
                }
            }
        }
        if (listed) {
            entry = FileHelper.exportFile(form.getTableName(), file);
        }
    }

    private String outputName() {
        String name = fileName;
        if (name == null || name.trim().isEmpty()) {
            name = form.getTitle() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        }
        String extension = "." + EXTENSIONS[format];
        if (name.toLowerCase(Locale.US).endsWith(extension)) {
            name = name.substring(0, name.length() - extension.length());
        }
        return name;
    }

    private List<Long> recordIds() {
        List<Long> ids = new ArrayList<>();
        if (recordId >= 0) {
            if (form.loadRecord(recordId) != null) {
                ids.add(recordId);
            }
            return ids;
        }
        FormOptions options = filter != null
                ? filter.build(context, null, FormOptions.SORT_FIELD, FormOptions.SORT_DIRECTION, null)
                : new FormOptions(form.getGuid(), null, FormOptions.SORT_FIELD, false, null);
        options.setFormGuid(form.getGuid());
        options.setWords(words);
        Cursor c = options.query(form.getDb());
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private List<ColumnSettings> columns() {
        List<ColumnSettings> visible = new ArrayList<>();
        for (ColumnSettings column : ColumnSettings.forList(form, report)) {
            if (!column.isHidden()) {
                visible.add(column);
            }
        }
        return visible;
    }

    /** The records' values as the list shows them, or as stored when shown is false (for the summaries). */
    private List<String[]> rows(List<Long> ids, List<ColumnSettings> columns, boolean shown) {
        Map<String, NativeData> formats = shown ? PdfJob.formats(form) : Collections.emptyMap();
        List<String[]> rows = new ArrayList<>();
        for (long id : ids) {
            JSONObject data = form.loadRecord(id);
            String[] row = new String[columns.size()];
            for (int c = 0; c < row.length; c++) {
                row[c] = PdfJob.text(data, columns.get(c).getFieldName(), formats);
            }
            rows.add(row);
        }
        return rows;
    }

    /** One row for each summary any column shows, with its label where the column asks for it. */
    private static List<String[]> footer(List<ColumnSettings> columns, List<String[]> rows) {
        EnumSet<ValueType> used = EnumSet.noneOf(ValueType.class);
        for (ColumnSettings column : columns) {
            used.addAll(column.getEnabledTypes());
        }
        List<String[]> footer = new ArrayList<>();
        for (ValueType type : used) {
            String[] line = new String[columns.size()];
            for (int c = 0; c < line.length; c++) {
                ColumnSettings column = columns.get(c);
                line[c] = "";
                if (column.getEnabledTypes().contains(type)) {
                    List<String> values = new ArrayList<>();
                    for (String[] row : rows) {
                        values.add(row[c]);
                    }
                    String value = type.compute(values);
                    line[c] = column.getLabelTypes().contains(type) ? type.label + ": " + value : value;
                }
            }
            footer.add(line);
        }
        return footer;
    }

    private static List<String> titles(List<ColumnSettings> columns) {
        List<String> titles = new ArrayList<>();
        for (ColumnSettings column : columns) {
            titles.add(column.getTitle());
        }
        return titles;
    }

    private String render(List<Long> ids) {
        List<ColumnSettings> columns = columns();
        List<String[]> all = new ArrayList<>();
        if (withTitles) {
            all.add(titles(columns).toArray(new String[0]));
        }
        all.addAll(rows(ids, columns, true));
        List<String[]> footer = footer(columns, rows(ids, columns, false));
        switch (format) {
            case FORMAT_CSV:
                all.addAll(footer);
                return csv(all, separator.getSeparator());
            case FORMAT_XML:
                all.addAll(footer);
                return xml(all, form.getTitle(), encoding.charset.name());
            default:
                return text(all, footer, withTitles);
        }
    }

    /** Values split by the separator; a value holding it, a quote or a line break is quoted. */
    static String csv(List<String[]> lines, char separator) {
        StringBuilder sb = new StringBuilder();
        for (String[] line : lines) {
            for (int c = 0; c < line.length; c++) {
                if (c > 0) {
                    sb.append(separator);
                }
                String value = line[c];
                if (value.indexOf(separator) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
                        || value.indexOf('\r') >= 0 || !value.equals(value.trim())) {
                    value = '"' + value.replace("\"", "\"\"") + '"';
                }
                sb.append(value);
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /** Columns padded to their widest value, titles underlined, summaries below a rule. */
    private static String text(List<String[]> lines, List<String[]> footer, boolean withTitles) {
        List<String[]> all = new ArrayList<>(lines);
        all.addAll(footer);
        int count = all.isEmpty() ? 0 : all.get(0).length;
        int[] widths = new int[count];
        for (String[] line : all) {
            for (int c = 0; c < count; c++) {
                widths[c] = Math.max(widths[c], line[c].replace('\n', ' ').length());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < all.size(); i++) {
            if ((withTitles && i == 1) || (i == lines.size() && !footer.isEmpty())) {
                for (int c = 0; c < count; c++) {
                    sb.append(new String(new char[widths[c]]).replace('\0', '-')).append(c < count - 1 ? "  " : "");
                }
                sb.append('\n');
            }
            String[] line = all.get(i);
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < count; c++) {
                row.append(String.format(Locale.US, "%-" + Math.max(1, widths[c]) + "s", line[c].replace('\n', ' ')));
                if (c < count - 1) {
                    row.append("  ");
                }
            }
            sb.append(row.toString().replaceAll("\\s+$", "")).append('\n');
        }
        return sb.toString();
    }

    /** An Excel XML spreadsheet of the lines; numbers are written as numbers. */
    private static String xml(List<String[]> lines, String sheet, String charset) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + charset + "\"?>\n")
                .append("<?mso-application progid=\"Excel.Sheet\"?>\n")
                .append("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"")
                .append(" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n")
                .append("<Worksheet ss:Name=\"").append(escape(sheet)).append("\">\n<Table>\n");
        for (String[] line : lines) {
            sb.append("<Row>");
            for (String value : line) {
                boolean number = value.matches("-?\\d+(\\.\\d+)?");
                sb.append("<Cell><Data ss:Type=\"").append(number ? "Number" : "String").append("\">")
                        .append(escape(value)).append("</Data></Cell>");
            }
            sb.append("</Row>\n");
        }
        return sb.append("</Table>\n</Worksheet>\n</Workbook>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void writePdf(Context appContext, List<Long> ids, OutputStream out) throws IOException {
        List<ColumnSettings> columns = columns();
        int width = landscape ? pageSize.height : pageSize.width;
        int height = landscape ? pageSize.width : pageSize.height;
        PrintPage page = new PrintPage(appContext, width, height, out);
        try {
            new PrintLayout(form.getTitle(), titles(columns), 10f).print(page, rows(ids, columns, true),
                    footer(columns, rows(ids, columns, false)));
        } finally {
            page.close();
        }
    }
}
