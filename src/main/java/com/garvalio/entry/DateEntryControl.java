/*
 * Draws and runs a date entry field on a form. When drawn on a canvas it paints the background, a
 * square calendar icon at the right edge and the display text beside it. When placed live it
 * builds a DateView, adds it to the form's view group and lays it out at the computed bounds. The
 * live dateView exists only after addDateView, so most methods skip their work while it is null. A
 * second DateView, never attached, is measured once to report the control's natural width, and
 * values pass through the inherited data value into the view via bindValue and setDateFields.
 */
package com.garvalio.entry;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.DrawableIds;
import com.garvalio.common.AppSettings;
import com.garvalio.common.ViewUtils;
import com.garvalio.form.EntryData;
import com.garvalio.forms.views.DateView;
import com.garvalio.data.FormContext;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;
import com.garvalio.views.FormRunControlView;

import java.util.GregorianCalendar;

public class DateEntryControl extends EntryControl {

	private DateView measuredDateView;
	private DateView dateView;

	private Bitmap iconBitmap;
	private Rect iconSrcRect;
	private Rect iconDestRect;

	
	public DateEntryControl(FormContext formContext, EntryData entryData, FormDefinition form, CommandSource commandSource) {
		super(formContext, entryData, form,commandSource);
	}

	/**
	 * Built and measured once with unspecified specs, so its measured width is its natural width;
	 * it is never added to a layout.
	 */
	private DateView getDateViewMeasured() {
		if (measuredDateView==null) {
			measuredDateView = new DateView(getContext());
			measuredDateView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		}
		return measuredDateView;
	}

	/**
	 * Loads the calendar bitmap once; the source rect covers the whole bitmap and the destination
	 * rect is reused on every draw.
	 */
	private void loadIcon() {
		if (iconBitmap == null) {
	    	BitmapDrawable bm = (BitmapDrawable)getContext().getResources().getDrawable(DrawableIds.w_calendar);
	    	iconBitmap = bm.getBitmap();
	    	iconSrcRect = new Rect(0,0,iconBitmap.getWidth(), iconBitmap.getHeight());
	    	iconDestRect = new Rect();
		}
	
	}

	@Override
	public void drawContent(Canvas canvas) {
		drawBackground(canvas);

		Rect rect = getViewRect();
		if (rect != null) {
			loadIcon();
			
			int right = rect.right;
			
			// calendar icon drawn as a square at the right edge
			iconDestRect.set(right-rect.height(), rect.top,right, rect.bottom);
			
			
			canvas.drawBitmap(iconBitmap, iconSrcRect, iconDestRect, null);
			
			// Text gets only the width left of the icon: for a rect from 0 to 200 that is 40 high,
			// the icon takes 160 to 200 and the text ends at 160 minus padding; right is restored
			// after drawing so the rect ends as it was.
			rect.right = right-(iconDestRect.width()+padding);
			
			TextRenderer.drawText(canvas, rect, getDisplayText(), getTextPaint());
			
			rect.right = right;
				

		}
		
	}
	

	@Override
	public void updateBackground() {
		if (dateView!=null)
			this.setBackgroundDrawable(dateView.getEditText());
	}

	@Override
	protected void setDateEditable(boolean enabled ) {
		if (dateView != null) {
			dateView.setEditable(enabled);
		}
	}
	@Override
	public void setVisibilityState(boolean enabled ) {
		super.setVisibilityState(enabled);
		if (dateView != null) {
			dateView.setVisibility(enabled?View.VISIBLE:View.INVISIBLE);
		}
	}

	@Override
	public void bindValue(DataEvent event) {
		if (dateView!=null) {
			
			dateView.setValue(event.getValue());
		}
		super.bindValue(event);
	}

	

	@Override
	public void acceptVisitor(AppSettings visitor) {	
		super.acceptVisitor(visitor);

	}

	@Override
	void addDateView(Activity activity, ViewGroup formRunView, FormRunControlView view, int index, int height, int viewYOffset) {
		
		dateView = new DateView(activity);
		this.view = dateView;
		
		dateView.setup(activity, view, index, this.getHint(), getFormat().getDateFormat(), entryOptions, this, getRunState(view));
		formRunView.addView(dateView);
		
	
		// get the rect of where the entry control will be.
		Rect bounds = getScreenRect();
		bounds = placeEditText(dateView.getEditText(), formRunView, bounds, height, getName(), true);

		bounds = this.adjustBounds(dateView.getEditText(), formRunView, bounds, height);
		
		// The view takes the width of the bounds and is forced to the given height, so the whole
		// date shows, as a time does.
		dateView.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		
		// The view is placed at bounds shifted down by viewYOffset and sized from its measured
		// size, so bounds at left 10 and top 100 with an offset of 20 put its top at 120.
		int y = bounds.top + viewYOffset;
		dateView.layout(bounds.left, y,  bounds.left + dateView.getMeasuredWidth(), y + dateView.getMeasuredHeight());
		
	}
	
	@Override
	public void clearDateValue() {
		dateView.setValue(null);
	}	

	public GregorianCalendar getDate() {
		return this.getDataValue().getCalendar();
	}
	
	@Override
	public void hideKeyboard() {
		if (dateView != null) {
			ViewUtils.hideKeyboard(dateView.getEditText());
		}
	}
	
	@Override
	public int measureWidth(int defaultTextWidth) {
		// defaultTextWidth is ignored; the result is the cached natural width of the date view.
		return this.getDateViewMeasured().getMeasuredWidth();
	}
	
	@Override
	public boolean hasDateFocus() {
		if (dateView != null)
			return dateView.hasEditFocus();
		return false;
	}

	/**
	 * Call only after addDateView has created dateView, which is used here directly; the date is
	 * stored in the data value first, then that value is copied into the view and the focus state
	 * is refreshed.
	 */
	public void setDateFields(int year, int monthOfYear, int dayOfMonth) {
		setDateValue(year, monthOfYear, dayOfMonth);
	  
		dateView.setValue(this.getDataValue());
		updateFocus(dateView.hasFocus());
	}
	
	
	@Override
	public View requestDateFocus() {
		if (dateView!=null) {
			dateView.requestFocus();
			return dateView;
		}
		return null;
	}

}
