/*
 * Copies string resource ids from R into public constants of the same names. The ids are grouped
 * by prefix: the report, layout and missing-value messages, the remote and search strings, and the
 * save/load and unsaved-changes texts.
 */
package com.garvalio;

public final class Strings {
    public static final int deleteReportMessage = R.string.deleteReportMessage;
    public static final int deleteReportTitle = R.string.deleteReportTitle;
    public static final int emptyLayoutTitle = R.string.emptyLayoutTitle;
    public static final int emptyReportTitle = R.string.emptyReportTitle;
    public static final int missingLocalField = R.string.missingLocalField;
    public static final int missingRemoteField = R.string.missingRemoteField;
    public static final int missingRemoteName = R.string.missingRemoteName;
    public static final int missingValueTitle = R.string.missingValueTitle;
    public static final int newLayoutHint = R.string.newLayoutHint;
    public static final int newLayoutTitle = R.string.newLayoutTitle;
    public static final int newReportHint = R.string.newReportHint;
    public static final int newReportTitle = R.string.newReportTitle;
    public static final int noLayoutsMessage = R.string.noLayoutsMessage;
    public static final int noLayoutsTitle = R.string.noLayoutsTitle;
    public static final int ok = R.string.ok;
    /**
     * Each of remoteCount, remoteMax, remoteMin, remoteTotal and searchRemote comes with a
     * matching ...Help id.
     */
    public static final int remoteCount = R.string.remoteCount;
    public static final int remoteCountHelp = R.string.remoteCountHelp;
    public static final int remoteMax = R.string.remoteMax;
    public static final int remoteMaxHelp = R.string.remoteMaxHelp;
    public static final int remoteMin = R.string.remoteMin;
    public static final int remoteMinHelp = R.string.remoteMinHelp;
    public static final int remoteTotal = R.string.remoteTotal;
    public static final int remoteTotalHelp = R.string.remoteTotalHelp;
    public static final int saveLoadListsTitle = R.string.saveLoadListsTitle;
    public static final int saveLoadProcessTitle = R.string.saveLoadProcessTitle;
    public static final int savedListHeader = R.string.savedListHeader;
    public static final int searchRemote = R.string.searchRemote;
    public static final int searchRemoteHelp = R.string.searchRemoteHelp;
    /**
     * The title and message for unsaved changes are kept as a pair, like the report-delete pair
     * above.
     */
    public static final int unsavedChangesMessage = R.string.unsavedChangesMessage;
    public static final int unsavedChangesTitle = R.string.unsavedChangesTitle;
}
