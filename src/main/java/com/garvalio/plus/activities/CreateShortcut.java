/*
 * Lets the user pick a form from the app database and then build a shortcut for it, returning the
 * shortcut Intent as this activity's result. No content view is set here; each path ends by
 * finishing the activity.
 */
package com.garvalio.plus.activities;

import android.content.Intent;
import android.os.Bundle;

import com.garvalio.activities.BaseActivity;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.data.Form;
import com.garvalio.dialogs.ChoiceDialog2;
import com.garvalio.dialogs.ShortcutDialog;

public class CreateShortcut extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ChoiceDialog2.showPicker(this, AppContext.getInstance().getDatabase(), new ChoiceDialog2.ResultCallback() {

            @Override
            public void onResult(boolean ok, final Form form, String name, String dbName) {
                if (ok) {
                    // ShortcutDialog takes the form's db name before its name, the reverse of the
                    // picker callback's order.
                    ShortcutDialog.showShortcutDialog(CreateShortcut.this, form, dbName, name, new ShortcutDialog.IntentCallback() {

                        @Override
                        public void onResult(boolean ok, Intent intent) {
                            // Only a confirmed shortcut sets RESULT_OK with the intent; a
                            // cancelled shortcut dialog finishes without setting a result, so the
                            // caller gets the activity's default result.
                            if (ok) {
                                setResult(RESULT_OK, intent);
                            }
                            finish();
                        }
                    });
                } else {
                    // Cancelling the picker ends the activity at once, before any shortcut dialog
                    // opens.
                    finish();
                }
            }
        });
    }

}
