package com.garvalio.util;

import android.view.View;

public final class ViewKt {
    public static final void setVisible(View $this$visible, boolean visible) {
        e.f.b.d_2.d($this$visible, "$this$visible");
        // Hidden views use GONE, so they take no layout space.
        $this$visible.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
