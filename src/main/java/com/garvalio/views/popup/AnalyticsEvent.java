package com.garvalio.views.popup;

/**
 * User actions that can trigger a tip; IGNORE marks tips shown by a screen of its own accord.
 */
public enum AnalyticsEvent {
    IGNORE,
    MAIN_PICK,
    MAIN_MENU,
    MAIN_LONGPRESS,
    MAIN_RUN_LONGPRESS,
    LIST_TAB,
    LIST_MENU,
    LIST_LONGPRESS,
    FORM_REPLACE,
    FORM_SWIPE
}
