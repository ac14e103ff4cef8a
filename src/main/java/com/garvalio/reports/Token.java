package com.garvalio.reports;

/**
 * The character that separates the values of a line in an exported CSV file. The names are those
 * of {@link com.garvalio.enums.EntryKind}, which the export screen passes by name.
 */
public enum Token {
    Comma(','),
    Semicolon(';'),
    Tab('\t');

    private final char separator;

    Token(char separator) {
        this.separator = separator;
    }

    public char getSeparator() {
        return separator;
    }

    /** The token of this name, or Comma. */
    public static Token parse(String name) {
        for (Token token : values()) {
            if (token.name().equals(name)) {
                return token;
            }
        }
        return Comma;
    }
}
