/*
 * Shows an upgrade offer whose title, message, button labels and cancel result code all come from
 * the launching Intent, and checks ownership of the upgrade through an UpgradeManager supplied by
 * the application. onCreate builds the screen and the billing helper. onOk either finishes when
 * ownership was already confirmed or connects billing and reacts to the outcome on the UI thread.
 * The latest billing outcome is kept in ownership, so after a successful check the next OK tap
 * closes the screen. The cancel path and the owned path both disconnect billing before finishing.
 */
package com.garvalio.plus.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvalio.GarvalioApp;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.MainAct;
import com.garvalio.common.AppSettings;
import com.garvalio.license.UpgradeManager;
import com.garvalio.plus.R;

public class ProUpgrade extends Activity {

    /**
     * Result code reported on cancel, read from the cancelResult extra and RESULT_CANCELED when
     * that extra is absent.
     */
    private int cancelResult;
    private UpgradeManager billing;
    /**
     * Latest outcome from connectBilling; it stays null until a callback arrives, and OWNED makes
     * the next onOk finish instead of reconnecting.
     */
    private UpgradeManager.BillingResult ownership;

    private void showUpgradeError() {
        startActivity(AlertAct.createIntent(this, getString(R.string.upgradeError), getString(R.string.upgradeErrorMessage), AlertAct.CancelMode.NONE));
    }

    private void showUpgradeFailed() {
        startActivity(AlertAct.createIntent(this, getString(R.string.upgradeError), getString(R.string.upgradeFailedMessage), AlertAct.CancelMode.NONE));
    }

    /**
     * Shows a non-cancelable spinner for six seconds, then records the upgrade as enabled and
     * turns the screen into a thank-you message with only an OK button, whose next tap finishes
     * through the OWNED branch of onOk.
     */
    private void showUpgradeSuccess() {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.proUpgrade);
        dialog.setMessage(getString(R.string.upgrading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
                UpgradeManager.setState(ProUpgrade.this, UpgradeManager.UpgradeState.ENABLED);
                findViewById(R.id.cancel).setVisibility(View.GONE);
                Button b = (Button) findViewById(R.id.ok);
                b.setText(R.string.Ok);
                TextView msg = (TextView) findViewById(R.id.message);
                msg.setText(Html.fromHtml(getString(R.string.thanksUpgrade)));
            }
        }, 6000);

    }

    private void showTestFailed() {
        startActivity(AlertAct.createIntent(this, getString(R.string.upgradeError), getString(R.string.upgradeTestFailedMessage), AlertAct.CancelMode.NONE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.billing.onActivityResult(requestCode, resultCode, data);
    }


    public void onCancel(View v) {
        // Hands the caller back its own launching Intent together with the configured cancel
        // result code.
        setResult(cancelResult, getIntent());
        if (billing != null) {
            billing.disconnect();
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_upgrade_amazon);
        Intent intent = getIntent();

        AppSettings settings = AppSettings.getInstance();
        TextView t = (TextView) findViewById(R.id.title);
        // Title and message extras are rendered as HTML; the message also loads images through the
        // settings' image getter and scrolls inside its view.
        t.setText(Html.fromHtml(intent.getStringExtra("title")));

        TextView msg = (TextView) findViewById(R.id.message);
        msg.setMovementMethod(new ScrollingMovementMethod());
        msg.setText(Html.fromHtml(intent.getStringExtra("message"), settings.getImageGetter(), null));
        if (intent.getBooleanExtra("linkify", false)) {
            Linkify.addLinks(msg, Linkify.ALL);
        }

        // -2 hides the button, -1 keeps its default label, anything else is a string resource
        int okResource = intent.getIntExtra("ok", -1);
        if (okResource == -2) {
            ((Button) findViewById(R.id.ok)).setVisibility(View.GONE);
        } else if (okResource != -1) {
            ((Button) findViewById(R.id.ok)).setText(okResource);
        }

        int cancelResource = intent.getIntExtra("cancel", -1);
        Button cancelButton = (Button) findViewById(R.id.cancel);
        if (cancelResource == -2) {
            cancelButton.setVisibility(View.GONE);
        } else if (cancelResource != -1) {
            cancelButton.setText(cancelResource);
        }

        cancelResult = intent.getIntExtra("cancelResult", RESULT_CANCELED);

        billing = ((GarvalioApp) getApplication()).createBilling(this);
        // Without a ready billing helper the message is replaced and OK is disabled, leaving
        // cancel as the only way out; with billing null and no ownership, onOk would take neither
        // branch anyway.
        if (billing == null || !billing.isReady()) {
            msg.setText(R.string.noIAB);
            Button b = (Button) findViewById(R.id.ok);
            b.setEnabled(false);
        }
    }

    public void onOk(View v) {
        // An ownership already confirmed by an earlier billing callback just enables the upgrade
        // and closes.
        if (ownership == UpgradeManager.BillingResult.OWNED) {
            UpgradeManager.setState(ProUpgrade.this, UpgradeManager.UpgradeState.ENABLED);
            if (billing != null) {
                billing.disconnect();
            }
            finish();
        } else if (billing != null) {
            // Billing is queried when the trial menu flag is set or the helper reports no upgrade;
            // otherwise the test-failed alert is shown.
            if (MainAct.showTrialMenu || !billing.isUpgraded()) {
                billing.connectBilling(new UpgradeManager.BillingListener() {

                    @Override
                    public void onBillingResult(final UpgradeManager.BillingResult result) {

                        // The outcome is stored and acted on from the UI thread because each
                        // branch touches dialogs or views.
                        ProUpgrade.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ownership = result;
                                switch (result) {
                                    case OWNED:
                                        showUpgradeSuccess();
                                        break;
                                    case NOT_OWNED:
                                        // A confirmed non-ownership clears the saved unlock state
                                        // and leaves the screen as it is.
                                        UpgradeManager.saveUnlockState(ProUpgrade.this, false);
                                        break;
                                    case FAILED:
                                    case UNKNOWN_SKU:
                                        showUpgradeFailed();
                                        break;
                                    case UNKNOWN:
                                        showUpgradeError();
                                }
                            }
                        });
                    }
                });
            } else {
                showTestFailed();
            }
        }
    }
}
