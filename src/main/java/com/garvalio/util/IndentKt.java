package com.garvalio.util;

public final class IndentKt {
    /**
     * Appends value after indent spaces and ends it with a newline.
     */
    public static final void appendIndent(StringBuilder $this$appendIndent, String value, int indent) {
        e.f.b.d_2.d($this$appendIndent, "$this$appendIndent");
        e.f.b.d_2.d(value, "value");
        $this$appendIndent.append(SpannableKt.indentLines(value, indent));
    }
}
