/*
 * Shows a title and an HTML message with OK and cancel buttons whose labels, visibility and
 * results come from intent extras. The static helpers build those extras. show, showWithMode,
 * showMessage, showError and showMessages use startActivity, so no result comes back, while
 * startWithOptions and its wrappers use startActivityForResult. onCreate decodes the extras into
 * button setup, cancelMode and cancelResult, which onCancel then reads.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.common.AppSettings;
import com.garvalio.common.Edition;
import com.garvalio.license.UpgradeManager;

import java.util.List;

public class AlertAct extends Activity {

    /**
     * Button extra codes: OK and CANCEL (both -1) keep the layout's label, and CANCEL_HIDE (-2)
     * hides the button. Any other value is used as a string resource id for the label.
     */
    private static final int OK = -1;
    private static final int CANCEL_HIDE = -2;
    private static final int CANCEL = -1;

    /**
     * The code goes into the "cancel" extra and is read with the codes above. CANCEL (-1) keeps
     * the cancel label, and NONE (-2) equals CANCEL_HIDE, so it hides the cancel button.
     * GARVALIO_PRO (-4) relabels the button and sends cancel to the upgrade flow.
     */
    public enum CancelMode {
        CANCEL(-1),
        NONE(-2),
        GARVALIO_PRO(-4);
        final int code;
        private CancelMode(int code) {
            this.code = code;
        }
    }

    /**
     * Result sent when cancel is pressed in NONE mode. It is read from the "cancelResult" extra,
     * which no helper here sets, so it is RESULT_CANCELED.
     */
    private int cancelResult;
    
    private UpgradeManager.UpgradeState state = UpgradeManager.UpgradeState.UNKNOWN;
    private CancelMode cancelMode = CancelMode.NONE;
    private boolean notifyOnBack;

    /**
     * Puts no "ok" extra, so the OK button keeps its layout label.
     */
    public static Intent createIntent(Context context, String title, String message, CancelMode cancelMode) {
        Intent intent = new Intent(context, AlertAct.class); 
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("cancel", cancelMode.code);
        return intent;
    }
    
    public static void show(Context context, int titleResId, int messageResId) {
        String title = context.getString(titleResId);
        String message = context.getString(messageResId);
        context.startActivity(createIntent(context, title, message, CancelMode.NONE));
    }
    
    public static void showWithMode(Context context, int titleResId, int messageResId, CancelMode cancelMode) {
        String title = context.getString(titleResId);
        String message = context.getString(messageResId);

        context.startActivity(createIntent(context, title, message, cancelMode));
    }
    
    public static void showMessage(Context context, int titleResId, String message) {
        String title = context.getString(titleResId);
        context.startActivity(createIntent(context, title, message, CancelMode.NONE));
    }

    /**
     * The result reaches the caller under requestCode: RESULT_OK for OK and RESULT_CANCELED for
     * cancel. Back never returns 1 here, because notifyOnBack is false.
     */
    public static void showOkCancel(Activity activity, int titleResId, int messageResId, int requestCode) {
        int okResId = StringIds.defaultOkLabel;
        int cancleResId = StringIds.defaultCancelLabel;
        
        startWithOptions(activity, titleResId, messageResId,  okResId, cancleResId, requestCode, false);
    }

    public static void showError(Context context, int titleResId, Throwable e) {
        String title = context.getString(titleResId);    
        // Falls back to toString when the exception has no message, so the class name still shows.
        String message = e.getMessage() != null ? e.getMessage() : e.toString();    
        context.startActivity(createIntent(context, title, message, CancelMode.NONE));
    }
    
    public static void showMessages(Context context, int titleResId, List<String> values) {
        // A null or empty list shows nothing. Each value is followed by <br> because the message
        // is rendered as HTML, so ["a", "b"] becomes "a<br>b<br>".
        if (values != null && values.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String value : values) {
                sb.append(value);
                sb.append("<br>");
            }
            String title = context.getString(titleResId);    
            String message = sb.toString();    
            context.startActivity(createIntent(context, title, message, CancelMode.NONE));
        }
    }

    public static void startWithOptions(Activity activity, int titleResId, int messageResId, int okResId, int cancleResId, int requestCode, boolean notifyOnBack) {
        String title = activity.getString(titleResId);
        String message = activity.getString(messageResId);
        Intent intent = new Intent(activity, AlertAct.class); 
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        // okResId and cancleResId must be string resource ids other than -1, -2 and -4; otherwise
        // onCreate reads them as control codes instead of labels.
        intent.putExtra("ok", okResId);
        intent.putExtra("cancel", cancleResId);
        intent.putExtra("notifyOnBack", notifyOnBack);
        activity.startActivityForResult(intent, requestCode);
    }
    
    public static void startWithNotify(Activity activity, int titleResId, int messageResId, int requestCode, boolean notifyOnBack) {
        int okResId = StringIds.okLabel;
        int cancelResId = StringIds.cancelLabel;
        
        startWithOptions(activity, titleResId, messageResId,  okResId, cancelResId, requestCode, notifyOnBack);
    }
    
    @Override
    public void onBackPressed() {
        if (this.notifyOnBack) {
            // 1 is Activity.RESULT_FIRST_USER, distinct from RESULT_OK (-1) and RESULT_CANCELED
            // (0), so the caller can tell back apart from either button.
            setResult(1, getIntent());
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public void onCancel(View v) {
        // onCreate only ever sets NONE or GARVALIO_PRO.
        switch (cancelMode) {
            case NONE:
                setResult(cancelResult, getIntent());
                finish();
                break;

            case GARVALIO_PRO:
                // If an upgrade is possible, the upgrade screen opens and this alert stays open
                // with no result set. Otherwise the purchase intent is started and the alert
                // closes with RESULT_CANCELED.
                if (Edition.getStatus(this).canUpgrade()) {
                    UpgradeManager.openUpgradeActivity(this);
                } else {
                    // If no activity handles the purchase intent, the catch leaves the alert open
                    // with no result set.
                    try {
                        startActivity(Edition.getPurchaseIntent(cancelMode));
                        setResult(RESULT_CANCELED, getIntent());
                        finish();
                    } catch (ActivityNotFoundException e) {
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.alertLayout);
        Intent intent = getIntent();
        notifyOnBack = intent.getBooleanExtra("notifyOnBack", false);

        AppSettings appSettings = AppSettings.getInstance();
        ((TextView)findViewById(ResourceIds.titleView)).setText(Html.fromHtml(intent.getStringExtra("title")));
        TextView text = (TextView)findViewById(ResourceIds.messageView);
        text.setMovementMethod(new ScrollingMovementMethod());
        String message = intent.getStringExtra("message");
        // Image tags in the message are resolved by the getter from AppSettings.
        text.setText( Html.fromHtml(message, appSettings.getImageGetter(), null));
        // None of the helpers in this class set "linkify", so links are added only when a caller
        // builds the intent with that extra.
        if (intent.getBooleanExtra("linkify", false)) {
            Linkify.addLinks(text, Linkify.ALL);
        }
        int ok = intent.getIntExtra("ok", OK);
        if (ok == CANCEL_HIDE) {
            ((Button)findViewById(ResourceIds.okButton)).setVisibility(View.GONE);
        } else {
            if (ok != OK) {
                ((Button)findViewById(ResourceIds.okButton)).setText(ok);
            }
        }
        int cancel = intent.getIntExtra("cancel", CANCEL);
        Button cancelButton = (Button)findViewById(ResourceIds.cancelButton);

        // Reset before decoding so only -4 switches to GARVALIO_PRO.
        cancelMode = CancelMode.NONE;
        switch (cancel) {
            case CANCEL_HIDE:
                cancelButton.setVisibility(View.GONE);
                break;

            case CANCEL:
                // Do nothing, default to the default string
            	break;

            case -4: // CancelMode.GARVALIO_PRO
                cancelMode = CancelMode.GARVALIO_PRO;
                cancelButton.setText(StringIds.proFeatureButton);
            	break;

            default:
                cancelButton.setText(cancel);
                break;
        }

        cancelResult = intent.getIntExtra("cancelResult", RESULT_CANCELED);
    }

    public void onOk(View v) {
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
