package com.garvalio.pdf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.widget.Toast;

import com.garvalio.StringIds;
import com.garvalio.common.FileIntentHelper;
import com.garvalio.common.PrintLayout;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.core.storage.FileHelper;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.db.FormNames;
import com.garvalio.model.layout.CategoryItem;
import com.garvalio.print.page.PrintPage;
import com.garvalio.reports.ColumnSettings;
import com.garvalio.runtime.NativeData;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * A PDF of records in a form's PDF layout: each record from a new page, with the layout's items
 * where it places them; a layout without a PDF page prints the form's fields and their values
 * under its title (the form's when there is no such layout).
 */
public class PdfJob {
    private final FormContext context;
    private final Form2 form;
    private final String layoutGuid;
    private final PageSize size;

    /** layoutGuid: the PDF layout, or null for the form's default one; size null is Standard. */
    public PdfJob(FormContext context, Form2 form, String layoutGuid, PageSize size) {
        this.context = context;
        this.form = form;
        this.layoutGuid = layoutGuid;
        this.size = size != null ? size : PageSize.Standard;
    }

    /**
     * Writes the record's PDF into the form's report folder in the background, lists it among the
     * form's saved reports and, when open is set, shows it in a PDF viewer.
     */
    public void start(final Activity host, final long recordId, final boolean open) {
        Single.fromCallable(() -> {
            File dir = new File(FormNames.reportPath(form.getDb().root, form.getGuid()));
            dir.mkdirs();
            File file = newFile(dir, title() + "_" + recordId, "pdf");
            write(Collections.singletonList(recordId), file, false);
            FileHelper.exportFile(form.getTableName(), file);
            return file;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    if (open) {
                        try {
                            host.startActivity(FileIntentHelper.INSTANCE.openFile(host, file, "application/pdf"));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(host, file.getName(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, error -> Toast.makeText(host, StringIds.reportWriteError, Toast.LENGTH_LONG).show());
    }

    /**
     * Writes the records' pages to the file: on the layout's PDF page with its items where it
     * places them when the layout keeps one, else as a table of the fields on the size given.
     */
    public void write(List<Long> recordIds, File file, boolean landscape) throws IOException {
        CategoryItem layout = layout();
        JSONObject items = layout != null ? layout.getPdfItems() : null;
        int[] pdfPage = items != null ? layout.getPdfPage() : null;
        int width = pdfPage != null ? pdfPage[0] : landscape ? size.height : size.width;
        int height = pdfPage != null ? pdfPage[1] : landscape ? size.width : size.height;
        List<String> headers = new ArrayList<>();
        headers.add("Field");
        headers.add("Value");
        String title = layout != null ? layout.getName() : form.getTitle();
        Map<String, NativeData> formats = formats(form);
        try (OutputStream out = new FileOutputStream(file)) {
            PrintPage page = new PrintPage(context.getContext(), width, height, out);
            try {
                for (long id : recordIds) {
                    JSONObject data = form.loadRecord(id);
                    if (pdfPage != null) {
                        page.start();
                        for (Iterator<String> names = items.keys(); names.hasNext(); ) {
                            String name = names.next();
                            JSONObject item = items.optJSONObject(name);
                            if (item != null) {
                                // a fixed text (type 2) prints itself, else the field it names
                                String value = item.optString("value", name);
                                String text = item.optInt("type", 0) == 2 ? value : text(data, value, formats);
                                float font = (float) item.optDouble("font", 11);
                                page.drawText(text, (float) item.optDouble("x", 0), (float) item.optDouble("y", 0) + font,
                                        font, false);
                            }
                        }
                        continue;
                    }
                    List<String[]> rows = new ArrayList<>();
                    for (FormDefinition item : form.getItems()) {
                        if (item.getKind() == FormDefinition.KIND_FIELD) {
                            rows.add(new String[]{item.getName(), text(data, item.getName(), formats)});
                        }
                    }
                    new PrintLayout(title, headers, 11f).print(page, rows, Collections.<String[]>emptyList());
                }
                if (page.getPageCount() == 0) {
                    new PrintLayout(title, headers, 11f).print(page, Collections.<String[]>emptyList(),
                            Collections.<String[]>emptyList());
                }
            } finally {
                page.close();
            }
        }
    }

    /** The readers of the form's fields by name, for {@link #text}. */
    public static Map<String, NativeData> formats(Form2 form) {
        Map<String, NativeData> formats = new HashMap<>();
        for (ColumnSettings column : ColumnSettings.forList(form, null)) {
            formats.put(column.getFieldName(), column.getEntryType().createNativeData(column.getFieldName()));
        }
        return formats;
    }

    /**
     * The field's value as the form's list shows it (a timestamp as a date and time, not seconds);
     * as stored when formats has no reader for the field.
     */
    public static String text(JSONObject data, String name, Map<String, NativeData> formats) {
        Object value = data == null ? null : data.opt(name);
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        NativeData format = formats.get(name);
        if (format == null) {
            return value.toString();
        }
        format.setFromString(value.toString(), false);
        return format.toDisplayString(null);
    }

    /** A file of the folder that does not exist yet: the name (made safe), else with _2, _3 ... */
    public static File newFile(File dir, String name, String extension) {
        String base = name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        File file = new File(dir, base + "." + extension);
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, base + "_" + i + "." + extension);
        }
        return file;
    }

    private String title() {
        CategoryItem layout = layout();
        return layout != null ? layout.getName() : form.getTitle();
    }

    private CategoryItem layout() {
        return layoutGuid != null ? CategoryItem.find(form.getDb(), form.getGuid(), layoutGuid) : null;
    }
}
