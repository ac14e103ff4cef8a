package com.garvalio.util;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ViewKt {
    public static final void setVisible(View $this$visible, boolean visible) {
        Intrinsics.checkNotNullParameter($this$visible, "$this$visible");
        // Hidden views use GONE, so they take no layout space.
        $this$visible.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
