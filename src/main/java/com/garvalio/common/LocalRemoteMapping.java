/*
 * Wraps a map from local field names to remote field names so it can travel as a Parcelable.
 * writeToParcel and CREATOR must use the same layout: the entry count, then each key followed by
 * its value.
 */
package com.garvalio.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/** Which local field matches which remote field, carried to a screen in an intent. */
public class LocalRemoteMapping implements Parcelable {
    private final HashMap<String, String> mapping;

    public LocalRemoteMapping(HashMap<String, String> mapping) {
        this.mapping = mapping;
    }

    public HashMap<String, String> getMapping() {
        return mapping;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is written first so that createFromParcel knows how many key and value pairs
        // to read back.
        dest.writeInt(mapping.size());
        for (Map.Entry<String, String> e : mapping.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    public static final Creator<LocalRemoteMapping> CREATOR = new Creator<LocalRemoteMapping>() {
        @Override
        public LocalRemoteMapping createFromParcel(Parcel in) {
            int n = in.readInt();
            HashMap<String, String> map = new HashMap<>(n);
            for (int i = 0; i < n; i++) {
                // Java evaluates arguments left to right, so the first string read becomes the key
                // and the second the value, the same order they were written in.
                map.put(in.readString(), in.readString());
            }
            return new LocalRemoteMapping(map);
        }

        @Override
        public LocalRemoteMapping[] newArray(int size) {
            return new LocalRemoteMapping[size];
        }
    };
}
