package com.garvalio.activities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garvalio.data.DbManager;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormOptions;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.RecordCursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a form run screen shows: the records it pages through (the query), the one on screen (its
 * position in the query, -1 for a new record) and the layout. It travels in the screen's intent and
 * saved state.
 */
public class RunActState implements Parcelable {

    /** The position of recordId in the query is not looked up yet. */
    private static final int UNRESOLVED = -2;

    private final String callerId;
    private FormOptions query;
    private long recordId = -1;
    private int recordPosition = -1;
    private String layoutGuid;

    private RunActState(String callerId, FormOptions query) {
        this.callerId = callerId;
        this.query = query;
    }

    /** A new record: nothing to page through until it is saved. */
    public static RunActState empty(String callerId) {
        return new RunActState(callerId, new FormOptions(false));
    }

    /** One record of the form, paging through all its records. */
    public static RunActState forRecord(FormContext context, Form2 form, long recId, String callerId) {
        RunActState state = new RunActState(callerId, new FormOptions(form.getGuid(), null, null, false, null));
        state.recordId = recId;
        state.recordPosition = UNRESOLVED;
        state.bind(context.db, form.getGuid());
        return state;
    }

    /** One record of a list, paging through the records the list shows. */
    public static RunActState forOptions(FormOptions formOptions, long recId, String callerId) {
        RunActState state = new RunActState(callerId, formOptions != null ? formOptions : new FormOptions(false));
        state.recordId = recId;
        state.recordPosition = UNRESOLVED;
        state.layoutGuid = state.query.getLayoutKey();
        return state;
    }

    /** Ties the query to the form and finds where the record to show is in it. */
    public void bind(GroupAccess db, String formGuid) {
        if (query.getFormGuid() == null) {
            query.setFormGuid(formGuid);
        }
        if (recordPosition == UNRESOLVED) {
            recordPosition = -1;
            if (recordId != -1 && db != null) {
                Cursor cursor = query.query(db);
                try {
                    while (cursor.moveToNext()) {
                        if (cursor.getLong(0) == recordId) {
                            recordPosition = cursor.getPosition();
                            break;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    public String getCallerId() {
        return callerId;
    }

    public boolean hasQuery() {
        return query != null;
    }

    public FormOptions getQuery() {
        return query;
    }

    /** Opens and acquires the records of the query (the data set's options may still be null); null without a query. */
    public RecordCursor openSession(GroupAccess db, FormOptions dataSet, String tag) {
        if (query == null) {
            return null;
        }
        RecordCursor cursor = DbManager.getInstance().openSession(db, dataSet, query, tag);
        cursor.acquire();
        return cursor;
    }

    public int getRecordPosition() {
        return recordPosition == UNRESOLVED ? -1 : recordPosition;
    }

    public void setRecordPosition(int recordPosition) {
        this.recordPosition = recordPosition;
    }

    /** The screen shows a new record. */
    public void clearRecordPosition() {
        recordPosition = -1;
        recordId = -1;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    /** A record of the query is shown, so there are records to go to. */
    public boolean isNavigable() {
        return getRecordPosition() != -1;
    }

    public String getLayoutGuid() {
        return layoutGuid;
    }

    public String getLayoutKey() {
        return layoutGuid;
    }

    public void setLayoutGuid(String layoutGuid) {
        this.layoutGuid = layoutGuid;
    }

    public boolean isNewLayout(String guid) {
        return !TextUtils.equals(guid, layoutGuid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callerId);
        dest.writeLong(recordId);
        dest.writeInt(recordPosition);
        dest.writeString(layoutGuid);
        dest.writeInt(query != null ? 1 : 0);
        if (query != null) {
            dest.writeString(query.getFormGuid());
            dest.writeString(query.getFilter() != null ? query.getFilter().toString() : null);
            dest.writeString(query.getSortField());
            dest.writeInt(query.isDescending() ? 1 : 0);
            dest.writeString(query.getLayoutKey());
        }
    }

    public static final Creator<RunActState> CREATOR = new Creator<RunActState>() {
        @Override
        public RunActState createFromParcel(Parcel in) {
            String callerId = in.readString();
            long recordId = in.readLong();
            int recordPosition = in.readInt();
            String layoutGuid = in.readString();
            FormOptions query = null;
            if (in.readInt() == 1) {
                String formGuid = in.readString();
                String filter = in.readString();
                String sortField = in.readString();
                boolean descending = in.readInt() == 1;
                String layoutKey = in.readString();
                JSONObject json = null;
                if (filter != null) {
                    try {
                        json = new JSONObject(filter);
                    } catch (JSONException e) {
                        json = null;
                    }
                }
                query = new FormOptions(formGuid, json, sortField, descending, layoutKey);
            }
            RunActState state = new RunActState(callerId, query);
            state.recordId = recordId;
            state.recordPosition = recordPosition;
            state.layoutGuid = layoutGuid;
            return state;
        }

        @Override
        public RunActState[] newArray(int size) {
            return new RunActState[size];
        }
    };
}
