package com.garvalio.reports;

import com.garvalio.report.LoadMode.Token;

/**
 * How a list screen reloads its table: which columns load and whether the joined forms show.
 */
public final class ListLoad {

    public enum LoadMode {
        LOAD_VISIBLE_USE_REPORT_JOINS(Token.LOAD_VISIBLE_USE_REPORT_JOINS),
        LOAD_ALL_SHOW_JOINS(Token.LOAD_ALL_SHOW_JOINS),
        LOAD_ALL_HIDE_JOINS(Token.LOAD_ALL_HIDE_JOINS);

        /** The same load as the table's report adapter names it. */
        public final Token token;

        LoadMode(Token token) {
            this.token = token;
        }
    }

    private ListLoad() {
    }
}
