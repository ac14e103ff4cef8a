/*
 * Lets the user pick a month and a year on two FlipViews and returns both in the launching intent,
 * under the same keys they were read from. The month flip shows the twelve entries of MONTH_NAMES,
 * and the year flip uses YearFlipAdapter, which formats and steps its value itself.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.common.FlipView;

public class DatePickerAct extends Activity {

  private static String[] MONTH_NAMES = new String[] {"January", "February",
      "March", "April", "May", "June", "July", "August",
      "September", "October", "November", "December"};

  FlipView monthFlip;
  FlipView yearFlip;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.datePickerLayout);

    Intent intent = getIntent();
    int month = intent.getIntExtra("garvalio.time.month", 5);
    int year = intent.getIntExtra("garvalio.time.year", 2010);

    monthFlip = (FlipView) findViewById(ResourceIds.monthFlip);
    FlipView.ArrayFlipAdapter fa = new FlipView.ArrayFlipAdapter(MONTH_NAMES);
    monthFlip.setAdapterAt(fa, month, monthFlip.findValueIndex(fa));
    yearFlip = (FlipView) findViewById(ResourceIds.yearFlip);
    yearFlip.setAdapterAt(new YearFlipAdapter(), year,
        yearFlip.measureIndex("XXXX"));
  }

  public void onTitlebarActionClick(View v) {
    Intent intent = getIntent();
    // Writes the selections back into the incoming intent, so its other extras return unchanged.
    intent.putExtra("garvalio.time.month", monthFlip.getSelected());
    intent.putExtra("garvalio.time.year", yearFlip.getSelected());
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  // Years wrap around between 0000 and 9999.
  private class YearFlipAdapter extends FlipView.FlipAdapter {


    @Override
    public String getTitle(int value) {
      // Pads to four digits: 7 shows as 0007 and 123 as 0123.
      return String.format("%04d", value);
    }

    @Override
    public int getNext(int value) {
      // 9999 steps to 10000, which wraps to 0; getPrevious mirrors this by taking 0 to 9999.
      ++value;
      return value == 10000 ? 0 : value;
    }

    @Override
    public Object getItem(int value) {
      return null;
    }

    @Override
    public int getPrevious(int value) {
      return value > 0 ? value - 1 : 9999;
    }

  }

}
