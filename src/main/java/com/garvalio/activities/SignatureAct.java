/*
 * Screen for drawing or editing a signature, started for result with request code 17 and the
 * existing signature in the "sig" extra. The view is set up from the app settings and preloaded
 * with that signature. The action button writes the current drawing back into the launch intent
 * and returns it.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvalio.common.AppSettings;
import com.garvalio.forms.views.SignatureView;
import com.garvalio.ResourceIds;
import com.garvalio.LayoutIds;

/**
 * Signature editor. It returns RESULT_OK with the signature in "sig", or RESULT_CANCELED
 * on back.
 */
public class SignatureAct extends Activity {
    /**
     * The "item.name" extra comes back with the result, because the result reuses the launch
     * intent.
     */
    public static void start(Activity act, String name, String sig) {
        Intent i = new Intent(act, SignatureAct.class);
        i.putExtra("item.name", name);
        i.putExtra("sig", sig);
        act.startActivityForResult(i, 17);
    }

    private SignatureView signatureView;

    @Override
    public void onBackPressed() {
        this.setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        this.setContentView(LayoutIds.signature);
        this.signatureView = (SignatureView)this.findViewById(ResourceIds.signatureView);
        Intent i = this.getIntent();
        AppSettings settings = AppSettings.getInstance();
        this.signatureView.setup(settings);
        this.signatureView.setSignature(i.getStringExtra("sig"));
    }

    public void onTitlebarActionClick(View view) {
        Intent i = this.getIntent();
        // Reusing getIntent keeps "item.name" in the result next to the new signature.
        i.putExtra("sig", this.signatureView.getSignature());
        this.setResult(RESULT_OK, i);
        this.finish();
    }

    public void onTitlebarOnBack(View view) {
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    /**
     * Clears the drawing only; nothing is returned until the action button or back is pressed.
     */
    public void onTitlebarOnClear(View view) {
        this.signatureView.clear();
    }
}
