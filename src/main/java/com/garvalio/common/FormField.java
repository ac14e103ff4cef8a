/*
 * Holds one form item, with its raw definition text in sourceData, and can be written to and
 * rebuilt from a Parcel. The kind code decides which lazy parse applies: kind 0 parses sourceData
 * as a FieldFormat and kind 2 as a ControlType, each cached on first use, while other kinds have
 * neither. EntryType.ORDER sorts these items by entry type, then index.
 */
package com.garvalio.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannedString;

import com.garvalio.model.field.FieldFormat;
import com.garvalio.model.formula.ControlType;

@SuppressWarnings("WeakerAccess")
public class FormField implements Parcelable {

    private final String name;
    private final String formKey;
    private final int kind;
    private final String description;
    private final int secondaryId;
    private final String sourceData;
    private final com.garvalio.equation.EntryView fieldType;
    private final EntryType entryKind;
    private final String text;
    private final String hint;
    private int index;

    /**
     * These caches are parsed on demand and are not parceled, so an unparceled copy parses
     * sourceData again.
     */
    private ControlType cachedFormula;
    private FieldFormat fieldModel;

    /**
     * Returns null for any kind other than 2.
     */
    public ControlType getFormula() {
        if (kind == 2) {
            if (cachedFormula == null) {
                cachedFormula = ControlType.parse(sourceData, null);
            }
            return cachedFormula;
        }
        return null;
    }

    public String getText() {
        return text;
    }

    public SpannedString getSpannedText() {
        return SpannedString.valueOf(getText());
    }

    /**
     * Returns null for any kind other than 0; getDisplayValue, isRequired and isCalculated build
     * on it.
     */
    public FieldFormat getFieldModel() {
        if (kind == 0) {
            if (fieldModel == null) {
                fieldModel = FieldFormat.parse(sourceData, null);
            }
            return fieldModel;
        }
        return null;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null && o instanceof FormField) {
            FormField f = (FormField) o;
            // Two items are equal when their form key and hint match, whatever their name, kind or
            // text.
            equals = f.formKey.equals(formKey) && f.hint.equals(hint);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, with null treated as 0.
        int result = formKey != null ? formKey.hashCode() : 0;
        return 31 * result + (hint != null ? hint.hashCode() : 0);
    }

    public static final Parcelable.Creator<FormField> CREATOR = new Parcelable.Creator<FormField>() {
        public FormField createFromParcel(Parcel in) {
            return new FormField(in);
        }

        public FormField[] newArray(int size) {
            return new FormField[size];
        }
    };

    public com.garvalio.equation.EntryView getFieldType() {
        com.garvalio.equation.EntryView rawType = getRawType();
        // Maps plain TEXT to TEXT_FIELD and NUMBER to NUM_FIELD; other views pass through
        // unchanged.
        switch (rawType) {
            case TEXT:
                return com.garvalio.equation.EntryView.TEXT_FIELD;
            case NUMBER:
                return com.garvalio.equation.EntryView.NUM_FIELD;
        }
        return rawType;
    }

    public EntryType getEntryType() {
        return entryKind;
    }

    public String getDisplayValue(Context context) {
        // Field items show their format's display text and formulas their computed display value;
        // any other kind shows an empty string.
        switch (kind) {
            case 0:
                return getFieldModel().getDisplayText();
            case 2:
                return getFormula().getDisplayValue(context);
            default:
                return "";
        }
    }

    public String getHint() {
        return hint;
    }

    public int getIndex() {
        return index;
    }

    public com.garvalio.equation.EntryView getRawType() {
        return fieldType;
    }

    public boolean isRequired() {
        FieldFormat fieldModel = getFieldModel();
        // Items that are not fields are never required.
        return fieldModel != null ? fieldModel.isRequiredField() : false;
    }

    public boolean isCalculated() {
        FieldFormat fieldModel = getFieldModel();
        return fieldModel != null ? fieldModel.isCalculatedField() : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, field by field.
        // index and the parsed caches are not written, so index reads back as 0.
        dest.writeString(name);
        dest.writeString(formKey);
        dest.writeString(text);
        dest.writeString(hint);
        dest.writeString(description);
        dest.writeInt(kind);
        dest.writeInt(secondaryId);
        dest.writeString(sourceData);
        // Enums are written by name, so fieldType and entryKind must be non-null, and a renamed
        // constant will not read back.
        dest.writeString(fieldType.name());
        dest.writeString(entryKind.name());
    }

    public FormField(String name, String formKey, String text, String hint, String description,
                     int kind, int secondaryId, String sourceData, com.garvalio.equation.EntryView fieldType, EntryType entryKind) {
        this.name = name;
        this.formKey = formKey;
        this.text = text;
        this.hint = hint;
        this.description = description;
        this.kind = kind;
        this.secondaryId = secondaryId;
        this.sourceData = sourceData;
        this.fieldType = fieldType;
        this.entryKind = entryKind;
    }

    private FormField(Parcel in) {
        name = in.readString();
        formKey = in.readString();
        text = in.readString();
        hint = in.readString();
        description = in.readString();
        kind = in.readInt();
        secondaryId = in.readInt();
        sourceData = in.readString();
        // valueOf throws if the written name no longer matches a constant.
        fieldType = com.garvalio.equation.EntryView.valueOf(in.readString());
        entryKind = EntryType.valueOf(in.readString());
    }
}
