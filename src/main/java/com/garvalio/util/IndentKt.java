/*
 * Appends value to the builder after indentLines has prefixed it with indent spaces and added a
 * trailing newline. Both arguments are null-checked first.
 */
package com.garvalio.util;

import kotlin.jvm.internal.Intrinsics;

public final class IndentKt {
    public static final void appendIndent(StringBuilder builder, String value, int indent) {
        Intrinsics.checkNotNullParameter(builder, "$this$appendIndent");
        Intrinsics.checkNotNullParameter(value, "value");
        builder.append(SpannableKt.indentLines(value, indent));
    }
}
