/*
 * Screen shown before an import, with an HTML message taken from the intent. In name mode
 * ("com.garvalio.editname") it asks for a form name, prefilled from the intent, and hides the
 * backup option. Otherwise it hides the name row and shows a backup checkbox that starts checked.
 * onOk writes the choices into the launch intent and returns RESULT_OK, while cancel finishes
 * without a result.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.GarvalioApp;
import com.garvalio.ResourceIds;
import com.garvalio.LayoutIds;
import com.garvalio.StringIds;

public class StartImportAct extends Activity {
    private boolean editName;

    public void onCancel(View v) {
        this.finish();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        this.setContentView(LayoutIds.startImport);
        Intent i = this.getIntent();
        TextView msg = (TextView)this.findViewById(ResourceIds.messageText);
        String message = i.getStringExtra("com.garvalio.message");
        msg.setText(Html.fromHtml(message));
        this.editName = i.getBooleanExtra("com.garvalio.editname", false);
        EditText formName = (EditText)this.findViewById(ResourceIds.formNameEdit);
        if (this.editName) {
            this.findViewById(ResourceIds.backupRow).setVisibility(View.GONE);
            this.findViewById(ResourceIds.backupNote).setVisibility(View.GONE);
            String formNameExtra = i.getStringExtra("com.garvalio.form_name");
            if (!TextUtils.isEmpty(formNameExtra)) {
                formName.setText(formNameExtra);
            }
        } else {
            ((TextView)this.findViewById(ResourceIds.backupNote)).setText(Html.fromHtml(this.getString(StringIds.importBackupNote)));
            this.findViewById(ResourceIds.formNameRow).setVisibility(View.GONE);
            CheckBox doBackup = (CheckBox)this.findViewById(ResourceIds.backupCheck);
            // In backup mode the backup defaults to on.
            doBackup.setChecked(true);
        }

    }

    public void onOk(View v) {
        Intent i = this.getIntent();
        String formName;
        if (this.editName) {
            formName = ((EditText)this.findViewById(ResourceIds.formNameEdit)).getText().toString().trim();
            // The name is trimmed, so an entry of only spaces counts as empty and keeps the screen
            // open with a prompt.
            if (TextUtils.isEmpty(formName)) {
                ((GarvalioApp)this.getApplication()).showText("Enter a Form Name then press OK", 0);
                return;
            }

            // Replaces the prefilled value with the name the user entered.
            i.putExtra("com.garvalio.form_name", formName);
        }

        // The checkbox is read even when its row is hidden in name mode, so "com.garvalio.backup"
        // is always part of the result.
        CheckBox doBackup = (CheckBox)this.findViewById(ResourceIds.backupCheck);
        i.putExtra("com.garvalio.backup", doBackup.isChecked());
        // The launch intent is reused, so the message and mode extras go back to the caller along
        // with the choices.
        this.setResult(RESULT_OK, i);
        this.finish();
    }
}
