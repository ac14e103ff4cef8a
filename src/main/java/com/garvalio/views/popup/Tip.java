/*
 * Each constant ties a preference key to a trigger event and a string resource. All state lives in
 * the private "tipslog" preferences: the key holds a shown flag, and the key plus "_ct" holds a
 * display count. markShownOnce gives the once-only check, recordShown counts displays, and the
 * static helpers set or clear flags in bulk. Each write is committed synchronously before
 * returning.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvalio.R;

/**
 * Help tips - shows a tip at the first run of the trigger event
 * - stored in shared prefs using key name
 */
public enum Tip {
    // [key][trigger-event][text]

    SCROLL_REPLACE  ("tipReplace", AnalyticsEvent.IGNORE, R.string.tip_replace),
    /**
     * Several tips share a trigger and are marked together by showAllForTrigger. Keys must stay
     * distinct because they name preference entries.
     */
    PICK_GROUP      ("tipPickGroup", AnalyticsEvent.MAIN_PICK, R.string.tip_pick_group),
    NEW_FORM        ("tipNewForm", AnalyticsEvent.IGNORE, R.string.tip_new_form),
    ADD_FIELDS      ("tipAddFields", AnalyticsEvent.IGNORE, R.string.tip_add_fields),
    NEW_FIELD       ("tipNewField", AnalyticsEvent.IGNORE, R.string.tip_new_field),
    LIST_TAB        ("tipListTab", AnalyticsEvent.LIST_TAB, R.string.tip_list_tab),
    LIST_MENU       ("tipListMenu", AnalyticsEvent.LIST_MENU, R.string.tip_list_menu),
    NEW_ENTRY       ("tipNewEntry", AnalyticsEvent.IGNORE,  R.string.tip_new_entry),
    SAVE_NEW        ("tipSaveNewEntry", AnalyticsEvent.FORM_REPLACE, R.string.tip_save_new_entry),
    SCREEN_FLIP     ("tipScreenflip", AnalyticsEvent.FORM_SWIPE,  R.string.tip_screen_flip),
    COLUMN_MOVE     ("tipMoveColumn", AnalyticsEvent.LIST_LONGPRESS, R.string.tip_move_column),
    GROUP_MOVE      ("Tip_MoveGroup", AnalyticsEvent.MAIN_LONGPRESS, R.string.tip_move_group),
    ADD_VALUES      ("tipAddValues", AnalyticsEvent.IGNORE, R.string.tip_add_values),
    CHANGE_ORDER    ("tipChangeOrder", AnalyticsEvent.LIST_LONGPRESS, R.string.tip_change_order),
    FORM_MOVE       ("Tip_MoveForm", AnalyticsEvent.MAIN_RUN_LONGPRESS, R.string.tip_move_form),
    FORMS_LIST      ("tipFormsList", AnalyticsEvent.MAIN_RUN_LONGPRESS, R.string.tip_forms_list),
    SCREEN_ROTATE   ("tipScreenRotate", AnalyticsEvent.IGNORE, R.string.tip_screen_rotate),
    FIELD_LAYOUT    ("tipFieldLayout", AnalyticsEvent.IGNORE, R.string.tip_field_layout),
    SHOW_FAVORITES        ("tipFavorites", AnalyticsEvent.MAIN_RUN_LONGPRESS, R.string.tip_favorites),
    LAYOUT_SELECT   ("tipLayoutSelect",AnalyticsEvent.IGNORE, R.string.tip_layout_select),
    LAYOUTS   ("tipLayouts",AnalyticsEvent.IGNORE, R.string.tip_layouts);

    final String key;
    final AnalyticsEvent trigger;
    final int textRes;

    Tip(String key, AnalyticsEvent ev, int resid) {
        this.key = key;
        this.trigger = ev;
        this.textRes = resid;
    }

    /**
     * Clears every flag and zeroes every count, so each tip can appear again.
     */
    public static void resetAll(Context c) {
        for(Tip tip : values()) {
            tip.setShown(c, false);
        }
    }

    /**
     * Marks every tip shown without touching counts, which suppresses them all.
     */
    public static void showAll(Context c) {
        for(Tip tip : values()) {
            tip.setShown(c, true);
        }
    }

    public static void showAllForTrigger(Context c, AnalyticsEvent ev) {
        for(Tip tip : values()) {
            if(tip.trigger == ev) {
                tip.setShown(c, true);
            }
        }
    }

    /**
     * Increments the stored count and returns the value from before the increment: 0 on the first
     * call, then 1, 2 and so on.
     */
    public int recordShown(Context c) {
        SharedPreferences slog = c.getSharedPreferences("tipslog", Context.MODE_PRIVATE);
        int count = slog.getInt(key + "_ct", 0);
        SharedPreferences.Editor ed = slog.edit();
        ed.putInt(key + "_ct", count + 1);
        ed.commit();
        return count;
    }

    public int getTextRes() {
        return textRes;
    }

    /**
     * Clearing a tip also resets its count; setting it leaves the count as it was.
     */
    public void setShown(Context c, boolean shown) {
        SharedPreferences slog = c.getSharedPreferences("tipslog", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = slog.edit();
        ed.putBoolean(key, shown);
        if(!shown) {
            ed.putInt(key + "_ct", 0);
        }
        ed.commit();
    }

    /**
     * Test-and-set: returns true and sets the flag only when it was unset, so a caller that shows
     * the tip on true shows it once per reset.
     */
    public boolean markShownOnce(Context c) {
        SharedPreferences slog = c.getSharedPreferences("tipslog", Context.MODE_PRIVATE);
        boolean res = slog.getBoolean(key, false);
        if(res) {
            return false;
        }
        SharedPreferences.Editor ed = slog.edit();
        ed.putBoolean(key, true);
        ed.commit();
        return true;
    }

    /**
     * Read-only; a key that was never written reads as not shown.
     */
    public boolean isShown(Context c) {
        SharedPreferences slog = c.getSharedPreferences("tipslog", Context.MODE_PRIVATE);
        return slog.getBoolean(key, false);
    }
}
