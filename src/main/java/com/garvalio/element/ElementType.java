/*
 * Lists the kinds of element a form can hold, and pairs each kind with a title string resource, a
 * string key and a description resource. Lookup works either by key (fromKey) or by constant name
 * (parseName), and both fall back to a caller-given default instead of failing. createElement acts
 * as the factory: it builds the element class matching the constant and applies the given settings
 * before returning the element.
 */
package com.garvalio.element;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.StringIds;
import com.garvalio.common.AppSettings;
import com.garvalio.data.FormContext;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.runtime.CommandSource;
import com.garvalio.form.EntryData;
import com.garvalio.ui.FormControl;

public enum ElementType {
    LABEL(StringIds.labelTitle, "label", StringIds.labelDescription),
    PARAGRAPH(StringIds.paragraphTitle, "paragraph", StringIds.paragraphDescription),
    IMAGE(StringIds.imageTitle, "bgImage", StringIds.imageDescription),
    BOX(StringIds.boxTitle, "drawBox", StringIds.boxDescription),
    LINE(StringIds.lineTitle, "drawLine", StringIds.lineDescription),
    ;

    /**
     * Fetches instance with matching key or default if not found
     */
    public static ElementType fromKey(String key, ElementType defaultValue) {
        for (ElementType elementType : ElementType.values()) {
            // A null or unknown key matches nothing and yields the default; for example,
            // fromKey("drawBox", LABEL) returns BOX, but fromKey("BOX", LABEL) returns LABEL
            // because keys differ from constant names.
            if (elementType.getKey().equals(key)) {
                return elementType;
            }
        }
        return defaultValue;
    }

    public static ElementType parseName(String name, ElementType defaultValue) {
        try {
            // The emptiness check keeps null away from valueOf, and the catch turns an unknown
            // name into the default; names are case-sensitive, so "box" yields the default.
            return TextUtils.isEmpty(name) ? defaultValue : valueOf(name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public String getKey() {
        return key;
    }

    private final int labelRes;

    /**
     * The key is separate from the constant name; for example, IMAGE uses the key "bgImage".
     */
    private final String key;

    private final int descriptionRes;

    ElementType(int labelRes, String key, int descriptionRes) {
        this.labelRes = labelRes;
        this.key = key;
        this.descriptionRes = descriptionRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    /**
     * Resolves the title resource through the given Context on every call, so the result follows
     * that context's locale.
     */
    public String getLabel(Context context) {
        return context.getString(labelRes);
    }

    /**
     * Creates an element of this type and applies the given settings to it
     */
    public FormControl createElement(FormContext context, EntryData entryData, FormDefinition formDefinition, CommandSource commandSource, AppSettings settings) {
        // Each of the five constants has a case below, so null is returned only if a constant is
        // added without a case.
        FormControl element = null;
        switch (this) {
            case LABEL:
                element = new LabelElement(context, entryData, formDefinition, commandSource);
                element.applyStyle(settings);
                break;
            case PARAGRAPH:
                element = new ParagraphElement(context, entryData, formDefinition, commandSource);
                element.applyStyle(settings);
                break;
            case BOX:
                element = new BoxElement(context, entryData, formDefinition, commandSource);
                element.applyStyle(settings);
                break;
            case LINE:
                element = new LineElement(context, entryData, formDefinition, commandSource);
                element.applyStyle(settings);
                break;
            case IMAGE:
                element = new ImageElement(context, entryData, formDefinition, commandSource);
                element.applyStyle(settings);
                break;
        }

        return element;
    }
}
