/*
 * Lets the user view, change or delete the alarm tied to one form record. onCreate reads the
 * record id, form, item name, time and query from the launching intent, loads any saved
 * AlarmRecord through DataInitializer, and fills the ringtone button, message field and enabled
 * box. onPick opens the system ringtone picker, and onActivityResult stores the choice in
 * ringtoneUri, which onPlay and the save step read. The save and clear handlers write or delete
 * through DataInitializer and finish with RESULT_OK.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.common.AppSettings;
import com.garvalio.data.DataInitializer;
import com.garvalio.data.DataInitializer.AlarmRecord;

public class AlarmSettingsAct extends Activity {

  private long time;
  private AlarmRecord alarm;
  private String alarmForm;
  private String itemName;
  private String query;
  /**
   * Stays -1 when the "rec" extra is missing, which makes onCreate finish at once.
   */
  private long recordId;
  /**
   * Set from the loaded alarm or from the picker. It is passed to the picker as the preselected
   * tone and stored with the record on save, and it may be null.
   */
  private Uri ringtoneUri;

  private Uri getRingtoneUri() {
    return ringtoneUri;
  }

  private void playRingtone(Uri uri) {
    // getRingtone can return null for a URI it cannot resolve, and then nothing plays.
    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
    if (r != null) {
      r.play();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request code 5 matches the one onPick uses. A null pick clears ringtoneUri and resets the
    // button labels.
    if (resultCode == RESULT_OK && requestCode == 5) {
      Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
      ringtoneUri = uri;
      // show the title of the selected ringtone
      Ringtone r = ringtoneUri != null ? RingtoneManager.getRingtone(this, ringtoneUri) : null;
      if (r != null) {
        ((Button) findViewById(ResourceIds.ringtoneButton)).setText(r.getTitle(this));
        ((Button) findViewById(ResourceIds.playButton)).setEnabled(true);
      } else {
        ((Button) findViewById(ResourceIds.ringtoneButton)).setText(getString(StringIds.ringtoneNotSet));
        ((Button) findViewById(ResourceIds.playButton)).setEnabled(false);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.alarmSettingsLayout);
    Intent intent = getIntent();
    AppSettings.getInstance();
    alarmForm = intent.getStringExtra("form");
    itemName = intent.getStringExtra("item.name");
    recordId = intent.getLongExtra("rec", -1);
    time = intent.getLongExtra("time", 0);
    query = intent.getStringExtra("query");
    if (recordId == -1) {
      // don't know what the record is
      finish();
    } else {
      // When load gives null, the message defaults to the item name plus " alarm", for example
      // "Invoice alarm", and ringtoneUri stays null, so play is disabled.
      alarm = DataInitializer.load(this, recordId, alarmForm, itemName);
      // A loaded alarm enables the play button even if its stored URI is null, because onPlay
      // checks for null before playing.
      if (alarm != null) {
        ((Button) findViewById(ResourceIds.ringtoneButton)).setText(alarm.getTitle());
        ((Button) findViewById(ResourceIds.playButton)).setEnabled(true);
        ((EditText) findViewById(ResourceIds.messageView)).setText(alarm.getMessage());
        ((CheckBox) findViewById(ResourceIds.alarmEnabledCheck)).setChecked(alarm.isEnabled());
        ringtoneUri = alarm.getRingtoneUri();
      } else {
        ((Button) findViewById(ResourceIds.ringtoneButton)).setText(getString(StringIds.ringtoneNotSet));
        ((Button) findViewById(ResourceIds.playButton)).setEnabled(false);
        ((EditText) findViewById(ResourceIds.messageView)).setText(itemName + " alarm");
      }
    }
  }

  public void onPick(View v) {
    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Alarm");
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getRingtoneUri());
    this.startActivityForResult(intent, 5);
  }

  public void onPlay(View v) {
    Uri ringtoneUri = getRingtoneUri();
    if (ringtoneUri != null) {
      playRingtone(ringtoneUri);
    }
  }

  public void onTitlebarActionClick(View v) {
    if (alarm == null) {
      // The saved title is whatever the ringtone button shows: either the tone's title set in
      // onActivityResult or the label set in onCreate.
      alarm = new AlarmRecord(time, alarmForm, itemName, query, recordId, ((CheckBox) findViewById(ResourceIds.alarmEnabledCheck)).isChecked(), ringtoneUri,
              ((TextView) findViewById(ResourceIds.ringtoneButton)).getText().toString(), ((EditText) findViewById(ResourceIds.messageView)).getText().toString());
    } else {
      alarm.update(query, ((CheckBox) findViewById(ResourceIds.alarmEnabledCheck)).isChecked(), ringtoneUri,
              ((TextView) findViewById(ResourceIds.ringtoneButton)).getText().toString(), ((EditText) findViewById(ResourceIds.messageView)).getText().toString());
      // The time from this launch's extra replaces the time stored in the loaded alarm.
      alarm.setTime(time);
    }
    DataInitializer.save(this, alarm);
    // Returns the launching intent, so the caller gets its own extras back.
    setResult(RESULT_OK, getIntent());
    finish();
  }

  public void onTitlebarOnBack(View v) {
    finish();
  }

  public void onTitlebarOnClear(View v) {
    // Only a loaded alarm is deleted; either way the caller sees RESULT_OK.
    if (alarm != null) {
      DataInitializer.delete(this, alarm);
    }
    setResult(RESULT_OK, getIntent());
    finish();
  }
}
