/*
 * Carries an alert's four strings between Android components as a Parcelable. writeToParcel and
 * CREATOR must keep the fields in the same order.
 */
package com.garvalio.model.params;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The settings of an alert a command shows: title, message and the texts of its two buttons; a
 * null cancel text makes an OK-only alert.
 */
public class RecordTransaction implements Parcelable {

    private String title;
    private String message;
    private String okText;
    private String cancelText;

    public RecordTransaction(String title, String message, String okText, String cancelText) {
        setValues(title, message, okText, cancelText);
    }

    /**
     * Replaces all four texts at once. The constructor goes through it, so both paths set the same
     * fields.
     */
    public void setValues(String title, String message, String okText, String cancelText) {
        this.title = title;
        this.message = message;
        this.okText = okText;
        this.cancelText = cancelText;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getOkText() {
        return okText;
    }

    public String getCancelText() {
        return cancelText;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes title, message, okText and cancelText in that order. Parcel.writeString also
        // accepts null, so an OK-only alert survives the trip.
        out.writeString(title);
        out.writeString(message);
        out.writeString(okText);
        out.writeString(cancelText);
    }

    public static final Creator<RecordTransaction> CREATOR = new Creator<RecordTransaction>() {
        @Override
        public RecordTransaction createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the four reads fill title, message,
            // okText and cancelText in the order they were written.
            return new RecordTransaction(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public RecordTransaction[] newArray(int size) {
            return new RecordTransaction[size];
        }
    };
}
