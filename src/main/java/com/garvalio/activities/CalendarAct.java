/*
 * Shows a CalendarView for picking a date and returns the choice in the launching intent. onCreate
 * reads the starting date and the enabled flag, swaps the action icon when disabled, and sets up
 * the view with today's date and the forward/back control. The action button and menu code 1
 * return the date the view currently shows, and menu code 3 returns the cleared date. The other
 * menu codes move or reset the view, or finish. Every activity result is handed to the
 * CalendarView.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.common.AppSettings;
import com.garvalio.common.ForwardBackView;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.views.CalendarView;
import com.garvalio.views.popup.PopupItem;
import com.garvalio.views.popup.PopupMenu;
import com.garvalio.views.popup.PopupPlacement;

/**
 * A calendar activity for picking a date.
 * 
 * The activity returns with the following intent params set:
 * 
 * calendar.year calendar.month calendar.day
 * 
 * All three are -1 when the date is cleared. If calendar.enabled is false,
 * no result is set.
 */
public class CalendarAct extends Activity {


  /**
   * When false, neither finish method sets a result, so the caller gets RESULT_CANCELED; the menu
   * then offers only code 2 of codes 1 to 3.
   */
  private boolean calendarEnabled;
  private CalendarView calendarView;

  private void cancelAndFinish() {
    Intent intent = getIntent();
    if (calendarEnabled) {
      intent.putExtra("calendar.year", -1);
      intent.putExtra("calendar.month", -1);
      intent.putExtra("calendar.day", -1);
      setResult(Activity.RESULT_OK, intent);
    }
    finish();
  }

  private void confirmAndFinish() {
    Intent intent = getIntent();
    if (calendarEnabled) {
      // Reads the date currently shown, which can differ from the starting extras after navigation
      // or chooseDate.
      CalendarView calendarView =
          (CalendarView) findViewById(ResourceIds.calendarView);
      intent.putExtra("calendar.year", calendarView.getYear());
      intent.putExtra("calendar.month", calendarView.getMonth());
      intent.putExtra("calendar.day", calendarView.getDay());
      setResult(Activity.RESULT_OK, intent);
    }
    finish();
  }

  @Override
  protected void
      onActivityResult(int requestCode, int resultCode, Intent data) {
    CalendarView calendarView =
        (CalendarView) findViewById(ResourceIds.calendarView);
    // Every result, whatever its request code, goes to the calendar view before the base class
    // sees it.
    calendarView.handleResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutIds.calendarLayout);

    ForwardBackView fb =
        (ForwardBackView) findViewById(ResourceIds.forwardBack);
    calendarView = (CalendarView) findViewById(ResourceIds.calendarView);

    Intent intent = getIntent();
    // Missing extras default to -1 for each field, and the calendar counts as enabled; all three
    // values go unchanged to setup together with AppSettings.today().
    int initialYear = intent.getIntExtra("calendar.year", -1);
    int initialMonth = intent.getIntExtra("calendar.month", -1);
    int initialDay = intent.getIntExtra("calendar.day", -1);
    calendarEnabled = intent.getBooleanExtra("calendar.enabled", true);

    if (!calendarEnabled) {
      // A disabled calendar keeps the action button but shows a different icon; tapping it still
      // finishes without a result.
      ImageButton ok = (ImageButton) findViewById(ResourceIds.actionButton);
      ok.setImageResource(DrawableIds.calendarDisabledIcon);
    }

    calendarView.setup(AppSettings.today(), initialYear,
        initialMonth, initialDay, fb);
  }

  public void onTitlebarActionClick(View v) {
    confirmAndFinish();
  }

  /**
   * Builds a new popup menu on each tap. Codes 2, 5, 6 and 7 close the popup and change the view,
   * leaving the activity open. Codes 1 and 3 finish through confirmAndFinish and cancelAndFinish,
   * and code 4 finishes without setting any result.
   */
  public void onTitlebarMenuClick(final View v) {
    final PopupViewLayout popup =
        (PopupViewLayout) findViewById(ResourceIds.popupLayout);
    final PopupMenu menu =
        new PopupMenu(this, "Menu", PopupPlacement.PopupPosition.TOP,
            new PopupPlacement.PopupItemListener() {
              @Override
              public void onItemSelected(PopupItem item, int code,
                  boolean longClick) {

                switch (code) {
                  case 1:
                    confirmAndFinish();
                    break;

                  case 2:
                    popup.closeItem(item.getPopupId());
                    calendarView.chooseDate();
                    break;

                  case 3:
                    cancelAndFinish();
                    break;

                  case 4:
                    finish();
                    break;

                  case 5:
                    popup.closeItem(item.getPopupId());
                    calendarView.goToToday();
                    break;

                  case 6:
                    popup.closeItem(item.getPopupId());
                    calendarView.nextMonth();
                    break;

                  case 7:
                    popup.closeItem(item.getPopupId());
                    calendarView.previousMonth();
                    break;
                }
              }
            });

    // An enabled calendar lists codes 1, 2 and 3, and a disabled one lists only 2; codes 5, 6, 7
    // and 4 follow in that order either way.
    if (calendarEnabled) {
      menu.addItem(this, 1,
          DrawableIds.todayIcon, StringIds.menuLabelOne, true);
      menu.addItem(this, 2,
          DrawableIds.dateIcon, StringIds.menuLabelTwo, true);
      menu.addItem(this, 3,
          DrawableIds.confirmIcon, StringIds.menuLabelThree, true);
    } else {
      menu.addItem(this, 2,
          DrawableIds.dateIcon, StringIds.menuLabelTwo, true);
    }
    menu.addItem(this, 5,
        -1, StringIds.menuLabelFive, true);
    menu.addItem(this, 6,
        DrawableIds.nextIcon, StringIds.menuLabelSix, true);
    menu.addItem(this, 7,
        DrawableIds.previousIcon, StringIds.menuLabelSeven, true);
    menu.addItem(this, 4,
        DrawableIds.cancelIcon, StringIds.menuLabelFour, true);

    // The popup is anchored at the horizontal center of the tapped view's bottom edge, in screen
    // coordinates from ViewUtils.getScreenRect.
    Rect vr = ViewUtils.getScreenRect(v);
    popup.show(menu, vr.centerX(), vr.bottom, true);
  }

}
