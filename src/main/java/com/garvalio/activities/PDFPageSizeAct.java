/*
 * Lets the user pick a page size and an orientation. The incoming width, height and landscape
 * extras preselect the matching size and radio button. PageSizeAdapter lists every size and
 * highlights the selected one, and the action button returns width, height and the landscape flag.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.pdf.PageSize;

public class PDFPageSizeAct extends BaseActivity
{
	/**
	 * Stays Standard when no size matches the incoming dimensions, including when those extras are
	 * missing and default to -1.
	 */
	private PageSize selectedSize = PageSize.Standard;
	private ListView listView;
	
	@Override public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (LayoutIds.pdfPageSize);

		Intent intent = getIntent ();
		int pageWidth = intent.getIntExtra ("pageWidth", -1);
		int pageHeight= intent.getIntExtra ("pageHeight", -1);
		boolean landscape = intent.getBooleanExtra ("landscape", false);

		// Orientation is held only in the radio buttons and is read back from them when saving.
		if (landscape)
			// set landscape tick
			((RadioButton) findViewById (ResourceIds.landscapeRadio)).setChecked (true);
		else
			// set portrait tick
			((RadioButton) findViewById (ResourceIds.portraitRadio)).setChecked (true);
		// The first size whose width and height both match is selected. Orientation plays no part
		// in the match.
		for (PageSize ps : PageSize.values ())
		{
			if (ps.height == pageHeight && ps.width == pageWidth)
			{
				selectedSize = ps;
				break;
			}
		}
		listView = findViewById (ResourceIds.listView);
		listView.setAdapter (new PageSizeAdapter ());
	}
	
	public void onRadioButton (View v)
	{
	}
	
	public void onLVItemClick (View v)
	{
		// Rows are tagged with their PageSize in getView. Notifying the adapter redraws the
		// highlight on the new selection.
		selectedSize = (PageSize) v.getTag ();
		((BaseAdapter) listView.getAdapter ()).notifyDataSetChanged ();
	}
	
	public void onTitlebarActionClick (View v)
	{
		Intent intent = getIntent ();
		intent.putExtra ("pageWidth", selectedSize.width);
		intent.putExtra ("pageHeight", selectedSize.height);
		intent.putExtra ("landscape", ((RadioButton) findViewById (ResourceIds.landscapeRadio)).isChecked ());
		setResult (RESULT_OK, intent);
		finish ();
	}

	/**
	 * Finishes without setResult, so the caller receives RESULT_CANCELED.
	 */
	public void onTitlebarBackClick (View v)
	{
		finish ();
	}
	
	/*
	 * Internal Helpers
	 */
	
	private class PageSizeAdapter extends BaseAdapter
	{
		@Override public PageSize getItem (int position)
		{
			// Positions index PageSize.values() directly, so rows follow the enum's declaration
			// order.
			return PageSize.values ()[position];
		}
		
		@Override public int getCount ()
		{
			return PageSize.values ().length;
		}
		
		@Override public View getView (int position, View convertView, ViewGroup parent)
		{
			// Recycled rows keep their old tag and background, so both are set again on every call
			// to keep the highlight correct.
			if (convertView == null)
				convertView = getLayoutInflater ().inflate (LayoutIds.pdfPageSizeItem, null);
			PageSize apSize = getItem (position);
			convertView.setTag (apSize);

			TextView tv = convertView.findViewById (ResourceIds.pageSizeLabel);
			tv.setText (apSize.label);
			if (selectedSize == apSize)
				tv.setBackgroundResource (DrawableIds.selectedItemBackground);
			else
				tv.setBackgroundResource (DrawableIds.itemBackground);

			tv = convertView.findViewById (ResourceIds.pageSizeDescription);
			tv.setText (apSize.description);

			tv = convertView.findViewById (ResourceIds.pageSizeDetails);
			tv.setText (apSize.details);
			return convertView;
		}
		
		@Override public long getItemId (int position)
		{
			return position;
		}

	}
}
