/*
 * Edits which summary values a report column shows (total, average, max, min, value count, checked
 * and not checked) and whether each value gets a label, using pairs of checkboxes. The constructor
 * makes the pair for each allowed ValueType visible, ticks the boxes already enabled or labelled,
 * and sends every checkbox click to onClick. onClick writes the change straight into the
 * ColumnSettings object passed in. In BREAK mode the break-total boxes stand in for the plain
 * total boxes. Done, back and a tap outside all hand that same settings object to the
 * OptionsListener.
 */
package com.garvalio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.reports.ColumnSettings;
import com.garvalio.reports.ValueType;

import java.util.List;

public class ColumnOptionsDialog extends Dialog implements View.OnClickListener
{

  /**
   * Receives the edited settings when the dialog is closed by Done, back or an outside tap.
   */
  private OptionsListener listener;
  /**
   * This is the same object the caller passed as current. Checkbox clicks change it in place, and
   * no copy is kept to undo them.
   */
  private ColumnSettings options;


  public ColumnOptionsDialog(Activity activity, ColumnSettings current, int yTopPoint, OptionsListener listener)
  {
    super(activity, DimenIds.dialogTheme);
    setContentView(LayoutIds.columnOptionsDialog);
    setCanceledOnTouchOutside(true);
    // Cancel-on-touch-outside is on, so an outside tap reports the settings just as Done does. The
    // listener field is read when the cancel happens, after the constructor has assigned it below.
    setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        ColumnOptionsDialog.this.listener.onOptionsChanged(options);
      }
    });

    View okBtn = findViewById(ResourceIds.doneButton);
    okBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ColumnOptionsDialog.this.listener.onOptionsChanged(options);
        ColumnOptionsDialog.this.dismiss();
      }
    });


    // Anchors the dialog to the top of the screen and moves it down by yTopPoint pixels. For
    // example, 300 puts its top edge 300 px below the top.
    Window window = getWindow();
    window.setGravity(Gravity.TOP);
    WindowManager.LayoutParams params = window.getAttributes();
    params.y = yTopPoint;
    window.setAttributes(params);

    options = current;
    this.listener = listener;
    // This goes through the overridden setTitle, which writes into a view of the content layout,
    // so it has to run after setContentView.
    setTitle(current.getTitle());
    //show the available options

    ValueType[] allowed = current.getAllowedTypes();

    for (ValueType type : allowed)
    {
      switch(type)
      {
        case TOTAL:
        {
          // In BREAK mode TOTAL maps to the break-total pair, otherwise to the plain total pair.
          // The two passes below make the same choice, so their ticks land on the boxes revealed
          // here.
          if(options.getMode() == ColumnSettings.ColumnMode.BREAK)
          {
            showOption(ResourceIds.breakTotalCheck);
            showOption(ResourceIds.breakTotalLabelCheck);
          }
          else
          {
            showOption(ResourceIds.totalCheck);
            showOption(ResourceIds.totalLabelCheck);
          }

        }
        break;
        case AVERAGE:
        {
          showOption(ResourceIds.averageCheck);
          showOption(ResourceIds.averageLabelCheck);
        }
        break;
        case MAX:
        {
          showOption(ResourceIds.maxCheck);
          showOption(ResourceIds.maxLabelCheck);
        }
        break;
        case MIN:
        {
          showOption(ResourceIds.minCheck);
          showOption(ResourceIds.minLabelCheck);
        }
        break;
        case VALUE_COUNT:
        {
          showOption(ResourceIds.valueCountCheck);
          showOption(ResourceIds.valueCountLabelCheck);
        }
        break;
        case CHECKED:
        {
          showOption(ResourceIds.checkedCheck);
          showOption(ResourceIds.checkedLabelCheck);
        }
        break;
        case NOT_CHECKED:
        {
          showOption(ResourceIds.notCheckedCheck);
          showOption(ResourceIds.notCheckedLabelCheck);
        }
        break;
      }
    }

    // Second pass: tick the value checkbox for each enabled type. A null list leaves every value
    // box unticked.
    List<ValueType> enabled = current.getEnabledTypes();
    if(enabled != null)
    {
      for (ValueType type : enabled)
      {
        switch (type)
        {
          case TOTAL:
          {
            if (options.getMode() == ColumnSettings.ColumnMode.BREAK)
            {
              checkOption(ResourceIds.breakTotalCheck);
            }
            else
            {
              checkOption(ResourceIds.totalCheck);
            }
          }
          break;
          case AVERAGE:
          {
            checkOption(ResourceIds.averageCheck);
          }
          break;
          case MAX:
          {
            checkOption(ResourceIds.maxCheck);
          }
          break;
          case MIN:
          {
            checkOption(ResourceIds.minCheck);
          }
          break;
          case VALUE_COUNT:
          {
            checkOption(ResourceIds.valueCountCheck);
          }
          break;
          case CHECKED:
          {
            checkOption(ResourceIds.checkedCheck);
          }
          break;
          case NOT_CHECKED:
          {
            checkOption(ResourceIds.notCheckedCheck);
          }
          break;
        }
      }
    }

    // Third pass: does the same for the label checkboxes, driven by the list of label types.
    List<ValueType> showLabels = current.getLabelTypes();
    if(showLabels != null)
    {
      for (ValueType type : showLabels)
      {
        switch (type)
        {
          case TOTAL:
          {
            if (options.getMode() == ColumnSettings.ColumnMode.BREAK)
            {
              checkOption(ResourceIds.breakTotalLabelCheck);
            }
            else
            {
              checkOption(ResourceIds.totalLabelCheck);
            }
          }
          break;
          case AVERAGE:
          {
            checkOption(ResourceIds.averageLabelCheck);
          }
          break;
          case MAX:
          {
            checkOption(ResourceIds.maxLabelCheck);
          }
          break;
          case MIN:
          {
            checkOption(ResourceIds.minLabelCheck);
          }
          break;
          case VALUE_COUNT:
          {
            checkOption(ResourceIds.valueCountLabelCheck);
          }
          break;
          case CHECKED:
          {
            checkOption(ResourceIds.checkedLabelCheck);
          }
          break;
          case NOT_CHECKED:
          {
            checkOption(ResourceIds.notCheckedLabelCheck);
          }
          break;
        }
      }
    }

    // Click listeners go on all sixteen boxes, whether the first pass revealed them or not.
    for(OptionBinding binding: checkBindings)
    {
      findViewById(binding.viewId).setOnClickListener(this);
    }
    for(OptionBinding binding: labelBindings)
    {
      findViewById(binding.viewId).setOnClickListener(this);
    }

  }

  /**
   * setChecked does not fire an OnClickListener, so these initial ticks are not written back into
   * options.
   */
  private void checkOption(int viewId)
  {
    CheckBox chk = (CheckBox) findViewById(viewId);
    chk.setChecked(true);
  }

  private void showOption(int viewId)
  {
    findViewById(viewId).setVisibility(View.VISIBLE);
  }

  public interface OptionsListener
  {
    void onOptionsChanged(ColumnSettings options);
  }

  /**
   * Overridden without calling super, so back never triggers a cancel. It reports the settings and
   * dismisses directly.
   */
  @Override
  public void onBackPressed()
  {
    listener.onOptionsChanged(options);
    dismiss();
  }

  @Override
  public void onClick(View v)
  {
    for(OptionBinding binding: checkBindings)
    {
      if(v.getId() == binding.viewId)
      {
        CheckBox chk = (CheckBox) v;
        options.setTypeEnabled(binding.option, chk.isChecked());
        return;
      }
    }

    for(OptionBinding binding: labelBindings)
    {
      if(v.getId() == binding.viewId)
      {
        CheckBox chk = (CheckBox) v;
        options.setLabelShown(binding.option, chk.isChecked());
        return;
      }
    }
  }

  /**
   * The title goes into the layout's own title TextView, not the window title.
   */
  @Override
  public void setTitle(CharSequence title)
  {
    TextView titleV = (TextView) findViewById(ResourceIds.dialogTitle);
    titleV.setText(title);
  }
  @Override
  public void setTitle(int stringId)
  {
    // Resolves the string resource and reuses the CharSequence overload.
    setTitle(getContext().getString(stringId));
  }

  /**
   * Pairs a checkbox view id with the ValueType that the checkbox controls.
   */
  private static class OptionBinding
  {
    private int viewId;
    private ValueType option;

    private OptionBinding(int viewId, ValueType option)
    {
      this.viewId = viewId;
      this.option = option;
    }
  }

  /**
   * Value checkboxes, scanned in order by onClick. TOTAL appears twice, once for the normal box
   * and once for the break-mode box.
   */
  private static final OptionBinding[] checkBindings = new OptionBinding[]
  {
      new OptionBinding(ResourceIds.totalCheck, ValueType.TOTAL),
      new OptionBinding(ResourceIds.averageCheck, ValueType.AVERAGE),
      new OptionBinding(ResourceIds.maxCheck, ValueType.MAX),
      new OptionBinding(ResourceIds.minCheck, ValueType.MIN),
      new OptionBinding(ResourceIds.breakTotalCheck, ValueType.TOTAL),
      new OptionBinding(ResourceIds.valueCountCheck, ValueType.VALUE_COUNT),
      new OptionBinding(ResourceIds.checkedCheck, ValueType.CHECKED),
      new OptionBinding(ResourceIds.notCheckedCheck, ValueType.NOT_CHECKED)
  };

  /**
   * Label checkboxes with the same layout, used by onClick to call setLabelShown.
   */
  private static final OptionBinding[] labelBindings = new OptionBinding[]
      {
        new OptionBinding(ResourceIds.totalLabelCheck, ValueType.TOTAL),
        new OptionBinding(ResourceIds.averageLabelCheck, ValueType.AVERAGE),
        new OptionBinding(ResourceIds.maxLabelCheck, ValueType.MAX),
        new OptionBinding(ResourceIds.minLabelCheck, ValueType.MIN),
        new OptionBinding(ResourceIds.breakTotalLabelCheck, ValueType.TOTAL),
        new OptionBinding(ResourceIds.valueCountLabelCheck, ValueType.VALUE_COUNT),
        new OptionBinding(ResourceIds.checkedLabelCheck, ValueType.CHECKED),
        new OptionBinding(ResourceIds.notCheckedLabelCheck, ValueType.NOT_CHECKED)
      };
}
