package com.garvalio.report;

import com.garvalio.data.Form;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;

/**
 * How a report (a form's list) is loaded, and what kind of saved list it is.
 */
public final class LoadMode {

    /** Which columns load: the visible ones with the list's own join setting, or all of them. */
    public enum Token {
        LOAD_VISIBLE_USE_REPORT_JOINS,
        LOAD_ALL_SHOW_JOINS,
        LOAD_ALL_HIDE_JOINS
    }

    public enum ReportType {
        REPORT_IS_TEMPORARY,
        REPORT_IS_SAVED,
        REPORT_IS_SAVED_DEFAULT
    }

    private LoadMode() {
    }

    /** Keeps the freshly loaded form in the context's cache, so reports built next use it. */
    public static void applyLoaded(FormContext context, Form2 form) {
        context.formCache.put(form.getGuid(), new Form(context.groupAccess, form.getGuid()));
    }
}
