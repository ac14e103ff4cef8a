package com.garvalio.data.table;

import com.garvalio.records.RecordTransaction;

/**
 * The records a list shows: how many, and the one the list is on.
 */
public interface ListDataSource {

    int getCount();

    /** The record the list is on, opened with all its values; null when the list is empty. */
    RecordTransaction getRecord();

    /** Lets go of the rows. */
    void close();
}
