/*
 * Holds the request code, result code and data intent of an activity result as a Parcelable, so it
 * can be kept and handled later. writeToParcel and CREATOR must keep the same field order: request
 * code, result code, then the intent.
 */
package com.garvalio.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/** An activity result held until the screen can handle it; kept across a restart in an intent. */
public class PendingResult implements Parcelable {
    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    public PendingResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    /** A result that came back OK. */
    public PendingResult(int requestCode, Intent data) {
        this(requestCode, Activity.RESULT_OK, data);
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestCode);
        dest.writeInt(resultCode);
        // writeParcelable also records the intent's class, so readParcelable can rebuild it, and
        // it accepts a null intent.
        dest.writeParcelable(data, flags);
    }

    public static final Creator<PendingResult> CREATOR = new Creator<PendingResult>() {
        @Override
        public PendingResult createFromParcel(Parcel in) {
            // The arguments are read left to right, so the first readInt is the request code and
            // the second the result code, matching the write order; Intent's class loader
            // recreates the data intent.
            return new PendingResult(in.readInt(), in.readInt(),
                    in.readParcelable(Intent.class.getClassLoader()));
        }

        @Override
        public PendingResult[] newArray(int size) {
            return new PendingResult[size];
        }
    };
}
