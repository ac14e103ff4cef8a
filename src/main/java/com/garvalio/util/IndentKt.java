package com.garvalio.util;

import kotlin.jvm.internal.Intrinsics;

public final class IndentKt {
    /**
     * Appends value after indent spaces and ends it with a newline.
     */
    public static final void appendIndent(StringBuilder $this$appendIndent, String value, int indent) {
        Intrinsics.checkNotNullParameter($this$appendIndent, "$this$appendIndent");
        Intrinsics.checkNotNullParameter(value, "value");
        $this$appendIndent.append(SpannableKt.indentLines(value, indent));
    }
}
