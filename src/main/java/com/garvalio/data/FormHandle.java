package com.garvalio.data;

/**
 * A form picked from a group's list, for the actions of its menu.
 */
public class FormHandle extends Form {

    public FormHandle(GroupAccess group, String guid) {
        super(group, guid);
    }
}
