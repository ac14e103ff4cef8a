package com.garvalio.data;

import android.app.Activity;
import android.content.Context;

/**
 * A screen and the group of forms it works on, as commands see them.
 */
public class ScreenContext {

    public final Context appContext;
    public final GroupAccess group;

    public ScreenContext(Context appContext, GroupAccess group) {
        if (group == null) {
            throw new IllegalArgumentException("A screen context needs a group");
        }
        this.appContext = appContext;
        this.group = group;
    }

    public Activity getActivity() {
        return (Activity) appContext;
    }

    /** This screen as a form context, with its own loaded forms when it is not one already. */
    public FormContext getFormContext() {
        return this instanceof FormContext ? (FormContext) this : new FormContext(appContext, group);
    }
}
