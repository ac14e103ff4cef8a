/*
 * Holds one form's row from the forms table, fixed at construction: its guid, the guid of the
 * group it belongs to, its title and its flags as one int of bits.
 */
package com.garvalio.data;

/**
 * A form's row in the forms table: guid, group, title and flags.
 */
public class FormRecord {

    private final String guid;
    private final String groupGuid;
    private final String title;
    private final int flags;

    public FormRecord(String guid, String groupGuid, String title, int flags) {
        this.guid = guid;
        this.groupGuid = groupGuid;
        this.title = title;
        this.flags = flags;
    }

    public String getGuid() {
        return guid;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public String getTitle() {
        return title;
    }

    public int getFlags() {
        return flags;
    }
}
