/*
 * Copies view ids from R into public constants of the same names, so that code can look views up
 * through this class. Each value is the R.id field of the same name.
 */
package com.garvalio;

public final class Ids {
    public static final int actionCommand = R.id.actionCommand;
    public static final int actionHelp = R.id.actionHelp;
    public static final int actionSection = R.id.actionSection;
    public static final int checkbox = R.id.checkbox;
    public static final int formName = R.id.formName;
    public static final int itemName = R.id.itemName;
    public static final int list = R.id.list;
    public static final int listHeader = R.id.listHeader;
    public static final int localCommand = R.id.localCommand;
    public static final int popup = R.id.popup;
    public static final int remoteCommand = R.id.remoteCommand;
    public static final int titleBar = R.id.titleBar;
}
