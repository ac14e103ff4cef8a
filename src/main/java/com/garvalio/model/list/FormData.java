package com.garvalio.model.list;

import com.garvalio.render.engine.EquationModel;
import com.garvalio.views.listBox.ListItem;

/**
 * A row of the equation editor's lists: a field, a command or the variable picker, optionally
 * under a group header. A disabled row cannot be picked where the caret is.
 */
public class FormData extends ListItem<Object> {

    private final EquationModel model;
    private final int detailRes;
    private boolean enabled = true;

    /** A row under header (null for none) with the header's icon (-1 for none). */
    public FormData(String header, int headerIcon, String text, int helpRes, int detailRes, Object value) {
        this(null, header, headerIcon, text, helpRes, detailRes, value);
    }

    /** A row of a group of commands that share the group's equation model. */
    public FormData(EquationModel model, String header, String text, int helpRes, int detailRes, Object value) {
        this(model, header, -1, text, helpRes, detailRes, value);
    }

    private FormData(EquationModel model, String header, int headerIcon, String text, int helpRes, int detailRes,
                     Object value) {
        super(value, header, headerIcon, text, false, -1, helpRes, -1);
        this.model = model;
        this.detailRes = detailRes;
    }

    public EquationModel getModel() {
        return model;
    }

    /** The string of the row's longer help, or -1. */
    public int getDetailRes() {
        return detailRes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
