package com.garvalio.data.table;

import com.garvalio.records.RecordTransaction;

/**
 * The records a list shows: how many, and the one the list is on.
 */
public interface ListDataSource {

    int getCount();

    /** A new record of the list's form, for the commands of the list's buttons and menu. */
    RecordTransaction getRecord();

    /** Lets go of the rows. */
    void close();
}
