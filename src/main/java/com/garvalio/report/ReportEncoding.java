package com.garvalio.report;

import com.garvalio.types.TextEncoding;

/**
 * The encoding a report command writes its file in: one for each encoding of the export screen.
 */
public enum ReportEncoding {
    DEFAULT(TextEncoding.DEFAULT),
    UTF8_BOM(TextEncoding.UTF8_BOM),
    UTF16(TextEncoding.UTF16),
    LATIN1(TextEncoding.LATIN1),
    WINDOWS_1252(TextEncoding.WINDOWS_1252);

    public final TextEncoding encoding;

    ReportEncoding(TextEncoding encoding) {
        this.encoding = encoding;
    }

    public String getLabel() {
        return encoding.getTitle();
    }

    public int getHelpRes() {
        return encoding.getDescription();
    }

    public static ReportEncoding parseOr(String name, ReportEncoding fallback) {
        for (ReportEncoding value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return fallback;
    }
}
