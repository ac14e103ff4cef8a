/*
 * Vertical view inflated from its own layout that shows a command's type name with data set rows
 * beneath it.
 */
package com.garvalio.dialogs.singleStep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.command.Command;
import com.garvalio.runtime.CommandSource;

import java.util.List;

public class SingleStepRxView extends LinearLayout {

    private TextView commandText;
    private LinearLayout dataContainer;

    /**
     * This is the only constructor, so the view is built from XML attributes.
     */
    public SingleStepRxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        // Passing this as root attaches the inflated children straight into this layout.
        LayoutInflater.from(context).inflate(LayoutIds.singleStepRxView, this);

        commandText = (TextView) findViewById(ResourceIds.commandText);
        dataContainer = (LinearLayout) findViewById(ResourceIds.dataContainer);
    }

    public void setCommand(Command command) {
        // Display the name of the command's type
        commandText.setText(command.getType().name());
    }

    /**
     * Each data set adds a dashed separator row, then one row per source showing toString, or NULL
     * for a null entry. Rows are appended without clearing earlier ones; for [[a, b], [c]] that
     * gives five rows: separator, a, b, separator, c.
     */
    public void setDataSetList(List<List<CommandSource>> dataSets) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (List<CommandSource> dataSet : dataSets) {
            // attachToRoot is false so the row takes layout params from dataContainer and is added
            // by the explicit addView.
            TextView dataSetText = (TextView) inflater.inflate(LayoutIds.dataItem, dataContainer, false);
            dataSetText.setText("---------------");
            dataContainer.addView(dataSetText);
            for (CommandSource commandSource : dataSet) {
                TextView commandSetText = (TextView) inflater.inflate(LayoutIds.dataItem, dataContainer, false);
                if (commandSource != null)
                    commandSetText.setText(commandSource.toString());
                else
                    commandSetText.setText("NULL");
                dataContainer.addView(commandSetText);
            }
        }
    }
}
