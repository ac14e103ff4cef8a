/*
 * Picker for an hour and a minute using two FlipViews, with 12-hour or 24-hour hour labels and an
 * AM/PM pair in 12-hour mode. Extras give the starting time ("time.hour" and "time.min", -1 when
 * absent), the "time.24" format and "time.enabled"; when disabled, the action icon changes and
 * done and clear are left out of the menu. returnTime converts the selection back to an hour from
 * 0 to 23 and writes it, with the minute, into the launch intent; clearing writes -1 for both. The
 * title bar menu and the options menu both lead to these results.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;

import com.garvalio.common.FlipView;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.LayoutIds;
import com.garvalio.StringIds;
import com.garvalio.views.popup.PopupPlacement;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupMenu;

import java.util.ArrayList;

public class TimePickerAct extends Activity {
    private FlipView hourPicker;
    private FlipView minutePicker;
    private boolean is24Hour;
    /**
     * When false, returnTime finishes without setting a result, and clear does nothing in the
     * options menu and is missing from the title bar menu.
     */
    private boolean enabled;

    private void returnTime() {
        int hour;
        Intent result = this.getIntent();
        if (this.enabled) {
            hour = this.hourPicker.getSelected();
            // In 12-hour mode index 0 holds "12": index 0 gives 12 with PM and 0 with AM, and
            // index 3 with PM gives 15.
            if (!this.is24Hour && ((CheckedTextView)this.findViewById(ResourceIds.pmCheck)).isChecked()) {
                hour += 12;
            }

            result.putExtra("time.hour", hour);
            result.putExtra("time.min", this.minutePicker.getSelected());
            this.setResult(RESULT_OK, result);
        }

        // Finish runs in both cases; a disabled picker leaves the result unset, which reaches the
        // caller as RESULT_CANCELED.
        this.finish();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        this.setContentView(LayoutIds.timePicker);
        Intent intent = this.getIntent();
        int hour = intent.getIntExtra("time.hour", -1);
        int min = intent.getIntExtra("time.min", -1);
        this.is24Hour = intent.getBooleanExtra("time.24", false);
        this.enabled = intent.getBooleanExtra("time.enabled", true);
        if (!this.enabled) {
            ((ImageButton)this.findViewById(ResourceIds.actionButton)).setImageResource(DrawableIds.disabledActionIcon);
        }

        FlipView.StringAdapter adapter;
        int hourSpot;
        ArrayList<String> hours = new ArrayList<>();
        if (!this.is24Hour) {
            // Converts an hour from 0 to 23 into the 12-hour index; for example 15 becomes 3 with
            // PM checked, 12 becomes 0 with PM, and 0 stays 0 with AM.
            boolean pm = hour >= 12;
            if (hour >= 12) {
                hour -= 12;
            }

            if (pm) {
                ((CheckedTextView)this.findViewById(ResourceIds.pmCheck)).setChecked(true);
            } else {
                ((CheckedTextView)this.findViewById(ResourceIds.amCheck)).setChecked(true);
            }

            // index 0 shows 12 so that the selected index maps directly to the hour
            hours.add(String.valueOf(12));

            for(hourSpot = 1; hourSpot < 12; ++hourSpot) {
                hours.add(String.valueOf(hourSpot));
            }
        } else {
            this.findViewById(ResourceIds.amPmRow).setVisibility(View.GONE);

            for(hourSpot = 0; hourSpot < 24; ++hourSpot) {
                // Two-digit labels keep each index equal to its hour, for example "07" at index 7.
                hours.add(String.format("%02d", new Object[]{hourSpot}));
            }
        }

        this.hourPicker = (FlipView)this.findViewById(ResourceIds.hourPicker);
        adapter = new FlipView.StringAdapter(hours);
        hourSpot = this.hourPicker.getSpot(adapter);
        this.hourPicker.setup(adapter, hour, hourSpot);
        this.minutePicker = (FlipView)this.findViewById(ResourceIds.minutePicker);
        ArrayList<String> minutes = new ArrayList<>();

        // There are 60 entries, so each minute index is the minute itself.
        for(int i = 0; i <= 59; ++i) {
            minutes.add(String.format("%02d", new Object[]{i}));
        }

        adapter = new FlipView.StringAdapter(minutes);
        int minSpot = this.minutePicker.getSpot(adapter);
        this.minutePicker.setup(adapter, min, minSpot);
        ((CheckedTextView)this.findViewById(ResourceIds.amCheck)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckedTextView)TimePickerAct.this.findViewById(ResourceIds.pmCheck)).setChecked(false);
                ((CheckedTextView)v).setChecked(true);
            }
        });
        ((CheckedTextView)this.findViewById(ResourceIds.pmCheck)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckedTextView)TimePickerAct.this.findViewById(ResourceIds.amCheck)).setChecked(false);
                ((CheckedTextView)v).setChecked(true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 2 matches the clear handling in onOptionsItemSelected.
        menu.add(0, 2, 0, "Clear Time").setIcon(android.R.drawable.ic_menu_delete);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clear acts only when enabled; otherwise the item falls through to the default handling.
        if (item.getItemId() == 2 && this.enabled) {
            Intent result = this.getIntent();
            result.putExtra("time.hour", -1);
            result.putExtra("time.min", -1);
            this.setResult(RESULT_OK, result);
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void onTitlebarActionClick(View view) {
        this.returnTime();
    }

    public void onTitlebarMenuClick(View view) {
        PopupViewLayout vPop = (PopupViewLayout)this.findViewById(ResourceIds.popupLayout);
        // Item ids 1, 2 and 3 map to done, clear and cancel; cancel finishes without setting a
        // result.
        PopupMenu pm = new PopupMenu(this, "Menu", PopupPlacement.PopupPosition.TOP, new PopupPlacement.PopupItemListener() {
            @Override
            public void onItemSelected(PopupItem item, int popupItemId, boolean checked) {
                switch (popupItemId) {
                    case 1:
                        TimePickerAct.this.returnTime();
                        break;
                    case 2:
                        Intent ti = TimePickerAct.this.getIntent();
                        ti.putExtra("time.hour", -1);
                        ti.putExtra("time.min", -1);
                        TimePickerAct.this.setResult(RESULT_OK, ti);
                        TimePickerAct.this.finish();
                        break;
                    case 3:
                        TimePickerAct.this.finish();
                }

            }
        });
        // A disabled picker offers only cancel.
        if (this.enabled) {
            pm.addItem(this, 1, DrawableIds.doneIcon, StringIds.done, true);
            pm.addItem(this, 2, DrawableIds.clearIcon, StringIds.clear, true);
        }

        pm.addItem(this, 3, DrawableIds.cancelIcon, StringIds.cancel, true);
        Rect r = ViewUtils.getScreenRect(view);
        // The menu is anchored at the horizontal centre of the pressed view's bottom edge, in
        // screen coordinates.
        vPop.show(pm, r.centerX(), r.bottom, true);
    }
}
