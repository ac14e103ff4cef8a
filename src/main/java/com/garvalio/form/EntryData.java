package com.garvalio.form;

import android.graphics.Rect;

import com.garvalio.common.AppSettings;
import com.garvalio.common.EntryType;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.FormContext;
import com.garvalio.element.ElementType;
import com.garvalio.entry.DateEntryControl;
import com.garvalio.entry.EntryControl;
import com.garvalio.entry.EntryTypeGroup;
import com.garvalio.model.FormInfo;
import com.garvalio.model.formula.ControlType;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;
import com.garvalio.ui.FormControl;
import com.garvalio.ui.controls.ButtonControl;
import com.garvalio.ui.controls.CheckboxControl;
import com.garvalio.ui.controls.DateControl;
import com.garvalio.ui.controls.DateTimeControl;
import com.garvalio.ui.controls.FileControl;
import com.garvalio.ui.controls.ImageControl;
import com.garvalio.ui.controls.SignatureControl;
import com.garvalio.ui.controls.TimeControl;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A form as it runs: one control per item of its definition, by item name in definition order,
 * showing the values of its data source.
 */
public class EntryData {

    private final FormContext context;
    private final FormInfo info;
    private CommandSource source;
    private boolean editable;
    private final LinkedHashMap<String, FormControl> controls = new LinkedHashMap<>();

    private EntryData(FormContext context, FormInfo info, CommandSource source, boolean editable) {
        this.context = context;
        this.info = info;
        this.source = source;
        this.editable = editable;
    }

    /**
     * Makes the controls of the form's items: fields and linked values become entries (dates with
     * a calendar), labels the element their format names. Items that cannot be shown are reported
     * in messages and left out. With design (the editor) the entries cannot be typed; a form run
     * to enter records (design false) can be changed.
     */
    public static EntryData create(FormContext context, FormInfo info, CommandSource source, boolean design,
                                   ArrayList<String> messages) {
        EntryData data = new EntryData(context, info, source, !design);
        for (FormDefinition item : info.getItems()) {
            FormControl control = data.newControl(item);
            if (control == null) {
                if (messages != null) {
                    messages.add("Item " + item.getName() + " of form " + info.getTitle() + " cannot be shown.");
                }
                continue;
            }
            data.controls.put(item.getName(), control);
        }
        return data;
    }

    private FormControl newControl(FormDefinition item) {
        switch (item.getKind()) {
            case FormDefinition.KIND_FIELD:
                return newEntry(item);
            case FormDefinition.KIND_CONTROL:
                if (item.getControlType() == ControlType.BUTTON) {
                    return new ButtonControl(context, this, item, source);
                }
                EntryControl linked = new EntryControl(context, this, item, source);
                linked.setReadOnly(true);
                return linked;
            default:
                return elementTypeOf(item).createElement(context, this, item, source, AppSettings.getInstance());
        }
    }

    /** Adds the item's control, or replaces the control of the item of that name in its place. */
    public FormControl putItem(FormDefinition item) {
        FormControl control = newControl(item);
        FormControl old = control != null ? controls.put(item.getName(), control) : null;
        if (old != null) {
            old.detach();
        }
        return control;
    }

    private FormControl newEntry(FormDefinition item) {
        EntryControl probe = new EntryControl(context, this, item, source);
        EntryTypeGroup group = probe.getFormat().getGroup();
        if (group == null) {
            return probe;
        }
        switch (group) {
            case DATE:
                return new DateControl(context, this, item, source);
            case TIME:
                return new TimeControl(context, this, item, source);
            case TIMESTAMP:
                return new DateTimeControl(context, this, item, source);
            case SIGNATURE:
                return new SignatureControl(context, this, item, source);
            case PICTURE:
                return new ImageControl(context, this, item, source);
            case CHECKBOX:
                return new CheckboxControl(context, this, item, source);
            default:
                return probe.getFormat() == EntryType.FORMAT_FILE ? new FileControl(context, this, item, source) : probe;
        }
    }

    private static ElementType elementTypeOf(FormDefinition item) {
        String text = item.getEntryTypeName();
        for (ElementType type : ElementType.values()) {
            if (type.name().equals(text)) {
                return type;
            }
        }
        return ElementType.LABEL;
    }

    public HashMap<String, FormControl> getControls() {
        return controls;
    }

    public FormControl findControl(String name) {
        return controls.get(name);
    }

    public FormInfo getFormInfo() {
        return info;
    }

    public FormInfo getFormDb() {
        return info;
    }

    public FormInfo getDatabase() {
        return info;
    }

    public String getFormKey() {
        return info.getGuid();
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        for (FormControl control : controls.values()) {
            if (control instanceof EntryControl) {
                ((EntryControl) control).setEntryEditable(editable);
            }
        }
    }

    /** Once the controls are on the form, entries follow whether the form can be changed. */
    public void onBound() {
        setEditable(editable);
    }

    /** Empties the entries, as before another record loads. */
    public void clear() {
        for (FormControl control : controls.values()) {
            if (control instanceof EntryControl) {
                ((EntryControl) control).clearValue();
            }
        }
    }

    /** Takes focus and keyboard away from the entries. */
    public void reset() {
        for (FormControl control : controls.values()) {
            if (control instanceof EntryControl) {
                ((EntryControl) control).releaseFocus();
            }
        }
    }

    /** The entry that has the focus, or null. */
    public EntryControl getLayout() {
        for (FormControl control : controls.values()) {
            if (control instanceof EntryControl && ((EntryControl) control).hasDateFocus()) {
                return (EntryControl) control;
            }
        }
        return null;
    }

    /** Shows the values of source again, each entry bound to its field's value there. */
    public void refresh(CommandSource source) {
        this.source = source;
        for (FormControl control : controls.values()) {
            if (control instanceof EntryControl) {
                DataEvent event = source != null ? source.findEvent(control.getName()) : null;
                if (event != null) {
                    ((EntryControl) control).bindValue(event);
                }
                ((EntryControl) control).refreshView();
            }
        }
    }

    /** Offers the values of a list to the named entry. */
    public void setListValues(String name, JSONArray values) {
        FormControl control = controls.get(name);
        if (control instanceof EntryControl) {
            ((EntryControl) control).setListValues(values);
        }
    }

    /**
     * The height the laid out controls take, with padding below; only visible ones when
     * visibleOnly. bounds, when given, is set to the union of their bounds.
     */
    public int measureHeight(Rect bounds, boolean visibleOnly, int padding) {
        Rect all = new Rect();
        for (FormControl control : controls.values()) {
            if (control.getLayoutItem() != null && (!visibleOnly || control.isVisible())) {
                all.union(control.getViewRect());
            }
        }
        if (bounds != null) {
            bounds.set(all);
        }
        return all.isEmpty() ? padding : all.bottom + padding;
    }

    /** Takes the controls' views off the form. */
    public void close() {
        for (FormControl control : controls.values()) {
            control.detach();
        }
    }

    /** Closes the form and lets go of its controls. */
    public void release() {
        close();
        controls.clear();
    }
}
