/*
 * Edits the title, message and button labels of a RecordTransaction passed in the "alertParam"
 * extra. onCreate fills the inputs and button labels from it and lets each label be changed
 * through an InputDialog. It then picks the two-button or OK-only radio, whose listeners show or
 * hide the secondary button. Save writes the trimmed values back with setValues and returns the
 * parcel under the same key with RESULT_OK; discard returns RESULT_CANCELED.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.dialogs.InputDialog;
import com.garvalio.model.params.RecordTransaction;

/**
 * Used to build an alert param -- not really an alert.
 */
public class AlertBuilderAct extends Activity {

  private RecordTransaction alertParam;

  /**
   * The result intent carries the edited parcel under the same "alertParam" key.
   */
  public static void start(Activity activity, RecordTransaction alertParam, int requestCode) {
    Intent intent = new Intent(activity, AlertBuilderAct.class);
    intent.putExtra("alertParam", alertParam);
    activity.startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.alertBuilderLayout);
    alertParam = getIntent().getParcelableExtra("alertParam");
    ((TextView) findViewById(ResourceIds.messageView)).setText(Html.fromHtml(getString(StringIds.alertBuilderIntro)));
    final EditText titleInput = (EditText) findViewById(ResourceIds.titleInput);
    final EditText messageInput = (EditText) findViewById(ResourceIds.messageInput);
    final Button primaryButton = (Button) findViewById(ResourceIds.okButton);
    final Button secondaryButton = (Button) findViewById(ResourceIds.cancelButton);
    findViewById(ResourceIds.saveButton).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String title = titleInput.getText().toString().trim();
        String message = messageInput.getText().toString().trim();
        String primary = primaryButton.getText().toString().trim();
        // Only the primary label is required: an empty one shows a toast and keeps the screen
        // open. Title and message may be empty.
        if (TextUtils.isEmpty(primary)) {
          // constraint violated
          Toast.makeText(AlertBuilderAct.this, StringIds.requiredFieldMessage, Toast.LENGTH_SHORT).show();
          return;
        }
        String secondary = secondaryButton.getText().toString().trim();
        // With OK-only checked, the secondary label is saved as null even if text was entered.
        if (((RadioButton) findViewById(ResourceIds.okOnlyRadio)).isChecked()) {
          secondary = null;
        }
        // Reuses the launching intent, so its other extras go back with the result.
        Intent intent = getIntent();
        alertParam.setValues(title, message, primary, secondary);
        intent.putExtra("alertParam", alertParam);
        setResult(RESULT_OK, intent);
        finish();
      }
    });
    titleInput.setText(alertParam.getTitle());
    messageInput.setText(alertParam.getMessage());
    findViewById(ResourceIds.discardButton).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Sets no result intent, so the caller gets no alertParam back.
        setResult(RESULT_CANCELED);
        finish();
      }
    });
    ((RadioButton) findViewById(ResourceIds.twoButtonsRadio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton btn, boolean checked) {
        // Both radio listeners act only when checked is true, so visibility follows the radio
        // being selected.
        if (checked) {
          findViewById(ResourceIds.cancelButton).setVisibility(View.VISIBLE);
        }
      }
    });
    ((RadioButton) findViewById(ResourceIds.okOnlyRadio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton btn, boolean checked) {
        if (checked) {
          findViewById(ResourceIds.cancelButton).setVisibility(View.GONE);
        }
      }
    });
    if (! TextUtils.isEmpty(alertParam.getCancelText())) {
      ((RadioButton) findViewById(ResourceIds.okOnlyRadio)).setChecked(true);
    }
    // With no stored OK text, the button keeps its layout label, which save then requires to be
    // non-empty.
    String primaryText = alertParam.getOkText();
    if (! TextUtils.isEmpty(primaryText)) {
      primaryButton.setText(primaryText);
    }
    primaryButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        InputDialog dialog = new InputDialog(AlertBuilderAct.this, new InputDialog.Listener() {

          @Override
          public void onResult(boolean ok, CharSequence value) {
            // Blank or cancelled input leaves the label unchanged, so a label cannot be cleared
            // here. The untrimmed value is set, and save trims it.
            if (ok && ! TextUtils.isEmpty(value.toString().trim())) {
              primaryButton.setText(value);
            }
          }
        });
        dialog.setHeading(StringIds.inputDialogTitle);
        // The current label is passed in as the starting value.
        dialog.setLabels(StringIds.primaryTitle, StringIds.primaryHint, primaryButton.getText().toString(), StringIds.inputDialogOk);
        dialog.show();
      }
    });
    String secondaryText = alertParam.getCancelText();
    if (! TextUtils.isEmpty(secondaryText)) {
      secondaryButton.setText(secondaryText);
    }
    secondaryButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        InputDialog dialog = new InputDialog(AlertBuilderAct.this, new InputDialog.Listener() {

          @Override
          public void onResult(boolean ok, CharSequence value) {
            if (ok && ! TextUtils.isEmpty(value.toString().trim())) {
              secondaryButton.setText(value);
            }
          }
        });
        dialog.setHeading(StringIds.inputDialogTitle);
        dialog.setLabels(StringIds.secondaryTitle, StringIds.secondaryHint, secondaryButton.getText().toString(), StringIds.inputDialogOk);
        dialog.show();
      }
    });
    // Runs after both listeners are attached, so checking a radio also sets the secondary button's
    // visibility. An OK text with no cancel text selects OK-only and hides the button; any other
    // combination selects two buttons and shows it.
    if (! TextUtils.isEmpty(alertParam.getOkText()) && TextUtils.isEmpty(alertParam.getCancelText())) {
      ((RadioButton) findViewById(ResourceIds.okOnlyRadio)).setChecked(true);
    } else {
      ((RadioButton) findViewById(ResourceIds.twoButtonsRadio)).setChecked(true);
    }

  }
}
