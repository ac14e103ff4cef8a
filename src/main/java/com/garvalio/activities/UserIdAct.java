/*
 * Screen that asks for a user id and passes it to validateUserId, together with the validation key
 * from the launch intent and the fixed password "NONE"; validateUserId posts its work to the
 * shared BackgroundExecutor. An empty entry keeps the screen open with a prompt.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garvalio.GarvalioApp;
import com.garvalio.ResourceIds;
import com.garvalio.LayoutIds;
import com.garvalio.common.BackgroundExecutor;

public class UserIdAct extends Activity {
    /**
     * Read once in onCreate and passed unchanged to validateUserId.
     */
    private String validateKey;

    public static void validateUserId(final Activity activity, String validateKey, String userId, String pwd, final UserIdCallback callback) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        this.setContentView(LayoutIds.userId);
        this.validateKey = this.getIntent().getStringExtra("validateKey");
    }

    public void onTitlebarActionClick(View view) {
        EditText idEdt = (EditText)this.findViewById(ResourceIds.userIdEdit);
        String userId = idEdt.getText().toString().trim();
        // The id is trimmed, so an entry of only spaces counts as empty.
        if (TextUtils.isEmpty(userId)) {
            ((GarvalioApp)this.getApplication()).showText("Please enter your assigned user id", 0);
        } else {
            validateUserId(this, this.validateKey, userId, "NONE", new UserIdCallback() {
            });
        }

    }

    /**
     * The override does nothing, so a back press does not leave this screen.
     */
    @Override
    public void onBackPressed() {
    }

    interface UserIdCallback {
    }
}
