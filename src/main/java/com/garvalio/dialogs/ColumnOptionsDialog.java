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
import com.garvalio.ResourceIds2;
import com.garvalio.reports.ColumnSettings;
import com.garvalio.reports.ValueType;

import java.util.List;

/**
 * Edits the caller's ColumnSettings in place. Every checkbox click writes straight into it. Done,
 * back and an outside touch all report the same object, so no path discards changes.
 */
public class ColumnOptionsDialog extends Dialog implements View.OnClickListener
{

  private OptionsListener listener;
  private ColumnSettings options;


  /**
   * yTopPoint is a pixel offset from the top, because gravity is TOP.
   */
  public ColumnOptionsDialog(Activity activity, ColumnSettings current, int yTopPoint, OptionsListener listener)
  {
    super(activity, DimenIds.dialogTheme);
    setContentView(LayoutIds.columnOptionsDialog);
    setCanceledOnTouchOutside(true);
    setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        ColumnOptionsDialog.this.listener.onOptionsChanged(options);
      }
    });

    View okBtn = findViewById(ResourceIds2.doneButton);
    okBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ColumnOptionsDialog.this.listener.onOptionsChanged(options);
        ColumnOptionsDialog.this.dismiss();
      }
    });


    Window window = getWindow();
    window.setGravity(Gravity.TOP);
    WindowManager.LayoutParams params = window.getAttributes();
    params.y = yTopPoint;
    window.setAttributes(params);

    // This stores the caller's object itself. The cancel listener above reads this field, which is
    // set before the dialog can be shown.
    options = current;
    this.listener = listener;
    setTitle(current.getTitle());
    //show the available options

    ValueType[] allowed = current.getAllowedTypes();

    // Only allowed types get their value and label checkboxes made visible. TOTAL has two pairs,
    // and the column mode picks which one. BREAK uses the break pair.
    for (ValueType type : allowed)
    {
      switch(type)
      {
        case TOTAL:
        {
          if(options.getMode() == ColumnSettings.ColumnMode.BREAK)
          {
            showOption(ResourceIds2.breakTotalCheck);
            showOption(ResourceIds2.breakTotalLabelCheck);
          }
          else
          {
            showOption(ResourceIds2.totalCheck);
            showOption(ResourceIds2.totalLabelCheck);
          }

        }
        break;
        case AVERAGE:
        {
          showOption(ResourceIds2.averageCheck);
          showOption(ResourceIds2.averageLabelCheck);
        }
        break;
        case MAX:
        {
          showOption(ResourceIds2.maxCheck);
          showOption(ResourceIds2.maxLabelCheck);
        }
        break;
        case MIN:
        {
          showOption(ResourceIds2.minCheck);
          showOption(ResourceIds2.minLabelCheck);
        }
        break;
        case VALUE_COUNT:
        {
          showOption(ResourceIds2.valueCountCheck);
          showOption(ResourceIds2.valueCountLabelCheck);
        }
        break;
        case CHECKED:
        {
          showOption(ResourceIds2.checkedCheck);
          showOption(ResourceIds2.checkedLabelCheck);
        }
        break;
        case NOT_CHECKED:
        {
          showOption(ResourceIds2.notCheckedCheck);
          showOption(ResourceIds2.notCheckedLabelCheck);
        }
        break;
      }
    }

    // A null list checks nothing. Types missing from the allowed list can still be checked here
    // while their boxes stay hidden.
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
              checkOption(ResourceIds2.breakTotalCheck);
            }
            else
            {
              checkOption(ResourceIds2.totalCheck);
            }
          }
          break;
          case AVERAGE:
          {
            checkOption(ResourceIds2.averageCheck);
          }
          break;
          case MAX:
          {
            checkOption(ResourceIds2.maxCheck);
          }
          break;
          case MIN:
          {
            checkOption(ResourceIds2.minCheck);
          }
          break;
          case VALUE_COUNT:
          {
            checkOption(ResourceIds2.valueCountCheck);
          }
          break;
          case CHECKED:
          {
            checkOption(ResourceIds2.checkedCheck);
          }
          break;
          case NOT_CHECKED:
          {
            checkOption(ResourceIds2.notCheckedCheck);
          }
          break;
        }
      }
    }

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
              checkOption(ResourceIds2.breakTotalLabelCheck);
            }
            else
            {
              checkOption(ResourceIds2.totalLabelCheck);
            }
          }
          break;
          case AVERAGE:
          {
            checkOption(ResourceIds2.averageLabelCheck);
          }
          break;
          case MAX:
          {
            checkOption(ResourceIds2.maxLabelCheck);
          }
          break;
          case MIN:
          {
            checkOption(ResourceIds2.minLabelCheck);
          }
          break;
          case VALUE_COUNT:
          {
            checkOption(ResourceIds2.valueCountLabelCheck);
          }
          break;
          case CHECKED:
          {
            checkOption(ResourceIds2.checkedLabelCheck);
          }
          break;
          case NOT_CHECKED:
          {
            checkOption(ResourceIds2.notCheckedLabelCheck);
          }
          break;
        }
      }
    }

    // Every bound checkbox gets the click handler, hidden ones included.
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
   * Only ever checks a box. Unlisted boxes keep the state the layout gives them.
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

  @Override
  public void setTitle(CharSequence title)
  {
    TextView titleV = (TextView) findViewById(ResourceIds2.dialogTitle);
    titleV.setText(title);
  }
  @Override
  public void setTitle(int stringId)
  {
    setTitle(getContext().getString(stringId));
  }

  /**
   * Links one checkbox id to the ValueType it controls. Adding a type needs entries in both tables
   * and cases in all three constructor switches.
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

  private static final OptionBinding[] checkBindings = new OptionBinding[]
  {
      new OptionBinding(ResourceIds2.totalCheck, ValueType.TOTAL),
      new OptionBinding(ResourceIds2.averageCheck, ValueType.AVERAGE),
      new OptionBinding(ResourceIds2.maxCheck, ValueType.MAX),
      new OptionBinding(ResourceIds2.minCheck, ValueType.MIN),
      new OptionBinding(ResourceIds2.breakTotalCheck, ValueType.TOTAL),
      new OptionBinding(ResourceIds2.valueCountCheck, ValueType.VALUE_COUNT),
      new OptionBinding(ResourceIds2.checkedCheck, ValueType.CHECKED),
      new OptionBinding(ResourceIds2.notCheckedCheck, ValueType.NOT_CHECKED)
  };

  private static final OptionBinding[] labelBindings = new OptionBinding[]
      {
        new OptionBinding(ResourceIds2.totalLabelCheck, ValueType.TOTAL),
        new OptionBinding(ResourceIds2.averageLabelCheck, ValueType.AVERAGE),
        new OptionBinding(ResourceIds2.maxLabelCheck, ValueType.MAX),
        new OptionBinding(ResourceIds2.minLabelCheck, ValueType.MIN),
        new OptionBinding(ResourceIds2.breakTotalLabelCheck, ValueType.TOTAL),
        new OptionBinding(ResourceIds2.valueCountLabelCheck, ValueType.VALUE_COUNT),
        new OptionBinding(ResourceIds2.checkedLabelCheck, ValueType.CHECKED),
        new OptionBinding(ResourceIds2.notCheckedLabelCheck, ValueType.NOT_CHECKED)
      };
}
