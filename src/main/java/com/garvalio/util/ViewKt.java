/*
 * Shows the view when visible is true and otherwise sets it GONE, so it takes up no layout space.
 */
package com.garvalio.util;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ViewKt {
    public static final void setVisible(View view, boolean visible) {
        Intrinsics.checkNotNullParameter(view, "$this$visible");
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
