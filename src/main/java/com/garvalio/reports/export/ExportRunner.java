package com.garvalio.reports.export;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.garvalio.StringIds;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLayout;
import com.garvalio.reports.Token;
import com.garvalio.types.TextEncoding;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs exports in the background and tells the user, on the main thread, where the file went or
 * that it could not be written.
 */
public class ExportRunner {
    private final Single<ExportJob> pending;

    private ExportRunner(Single<ExportJob> pending) {
        this.pending = pending;
    }

    /** Runs the job; emits whether it was written. */
    public static Observable<Boolean> run(final Context context, final ExportJob job) {
        return Observable.fromCallable(() -> write(context, job))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(written -> tell(context, job, written));
    }

    /**
     * The export the export screen asked for in data ("reportFormat" 1 text, 3 CSV, 4 PDF in a
     * layout, 5 and 6 Excel XML, 7 PDF list; with "encoding", "clipboard", "separatorType",
     * "layoutGuid", "pageWidth", "pageHeight", "landscape") of the form's list report with the
     * filter and search words. It runs once {@link #then} is called.
     */
    public static ExportRunner export(final FormContext context, Intent data, Form2 form, String report,
                                      FormLayout filter, List<String> words) {
        int format;
        switch (data.getIntExtra("reportFormat", 1)) {
            case 3:
                format = ExportJob.FORMAT_CSV;
                break;
            case 4:
                format = ExportJob.FORMAT_PDF_FORM;
                break;
            case 5:
            case 6:
                format = ExportJob.FORMAT_XML;
                break;
            case 7:
                format = ExportJob.FORMAT_PDF_LIST;
                break;
            default:
                format = ExportJob.FORMAT_TEXT;
        }
        ExportJob.Target target = data.getBooleanExtra("clipboard", false)
                ? ExportJob.Target.TO_CLIPBOARD : ExportJob.Target.TO_FILE;
        final ExportJob job = ExportJob.create(context, form, -1L, report, filter, target,
                data.getStringExtra("layoutGuid"), true, Token.parse(data.getStringExtra("separatorType")), null,
                words, TextEncoding.parseOr(data.getStringExtra("encoding"), TextEncoding.DEFAULT),
                data.getIntExtra("pageWidth", 0), data.getIntExtra("pageHeight", 0),
                data.getBooleanExtra("landscape", false), format, true);
        final Context appContext = context.getContext();
        return new ExportRunner(Single.fromCallable(() -> {
            write(appContext, job);
            return job;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(done -> tell(appContext, done, done.getError() == null)));
    }

    /** Starts the export; the observer gets the job once it has run. */
    public void then(SingleObserver<ExportJob> observer) {
        pending.subscribe(observer);
    }

    private static boolean write(Context context, ExportJob job) {
        try {
            job.run(context);
            return true;
        } catch (Exception e) {
            job.setError(e);
            return false;
        }
    }

    private static void tell(Context context, ExportJob job, boolean written) {
        String message;
        if (!written) {
            message = context.getString(StringIds.reportWriteError) + " " + job.getError().getMessage();
        } else if (job.getRecordCount() == 0) {
            message = "There are no records to export";
        } else if (job.isToClipboard()) {
            message = job.getRecordCount() + " records copied to the clipboard";
        } else {
            message = job.getRecordCount() + " records saved to " + job.getFile().getName();
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
