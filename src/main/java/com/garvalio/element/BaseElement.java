package com.garvalio.element;

import android.graphics.Canvas;

import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.form.EntryData;
import com.garvalio.progress.ProgressController;
import com.garvalio.render.engine.EquationModel;
import com.garvalio.render.engine.ParseMode;
import com.garvalio.runtime.CommandSource;
import com.garvalio.ui.FormControl;

/**
 * An item of a form that holds no value: a label, a paragraph, a picture or a drawn shape. It
 * stays where the layout puts it, draws itself on the form and paints itself into printed output.
 */
public abstract class BaseElement extends FormControl {

    protected BaseElement(FormContext context, EntryData entryData, FormDefinition formDefinition,
                          CommandSource commandSource) {
        super(context, entryData, formDefinition, commandSource);
    }

    /** Draws the element at its bounds on the form. */
    public abstract void drawElement(Canvas canvas);

    /** Paints the element, as the model describes it, into printed output. */
    public abstract void paintContent(ParseMode parseMode, ProgressController progressPoster, EquationModel equationModel);

    /** The element's text: a label's words, a paragraph's text, a picture's name. */
    public String getPrompt() {
        return definition.getText();
    }

    @Override
    public boolean isFixed() {
        return true;
    }
}
