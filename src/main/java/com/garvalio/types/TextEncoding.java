package com.garvalio.types;

import com.garvalio.StringIds;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character encoding of an exported text or CSV file. Unicode ones may start with a byte
 * order mark, which spreadsheet programs need to read the file as Unicode.
 */
public enum TextEncoding {
    DEFAULT("Unicode (UTF-8)", StringIds.encoding_utf8_help, StandardCharsets.UTF_8, false),
    UTF8_BOM("Unicode (UTF-8) with mark", StringIds.encoding_utf8_bom_help, StandardCharsets.UTF_8, true),
    UTF16("Unicode (UTF-16)", StringIds.encoding_utf16_help, StandardCharsets.UTF_16LE, true),
    LATIN1("Western (ISO-8859-1)", StringIds.encoding_latin1_help, StandardCharsets.ISO_8859_1, false),
    WINDOWS_1252("Western (Windows-1252)", StringIds.encoding_cp1252_help, Charset.forName("windows-1252"), false);

    private final String title;
    private final int description;
    public final Charset charset;
    /** Whether the file starts with a byte order mark. */
    public final boolean mark;

    TextEncoding(String title, int description, Charset charset, boolean mark) {
        this.title = title;
        this.description = description;
        this.charset = charset;
        this.mark = mark;
    }

    public String getTitle() {
        return title;
    }

    /** The help text's string resource. */
    public int getDescription() {
        return description;
    }

    /** The encoding of this name, or the fallback for a missing or unknown name. */
    public static TextEncoding parseOr(String name, TextEncoding fallback) {
        for (TextEncoding encoding : values()) {
            if (encoding.name().equals(name)) {
                return encoding;
            }
        }
        return fallback;
    }
}
