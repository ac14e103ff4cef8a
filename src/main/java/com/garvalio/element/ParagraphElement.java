/*
 * Shows a multi-line text element whose prompt is rendered as HTML, after blank lines become
 * paragraph breaks and single newlines become line breaks. A single cached TextView in textView is
 * shared by measurement, canvas drawing, attachView and setVisible. computeBounds clears that
 * cache, so the next draw inflates a fresh view and lays it out at the new screen rectangle.
 * measureTextBlock reports how tall the text is at a given width. paintContent works separately
 * from the cache: it renders the model's prompt and promptColor into a bitmap through a Renderer
 * callback.
 */
package com.garvalio.element;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.common.AppSettings;
import com.garvalio.data.FormContext;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.progress.ProgressController;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DateUtils2;
import com.garvalio.form.EntryData;
import com.garvalio.entry.layout.DefaultValues;
import com.garvalio.views.FormRunControlView;
import com.garvalio.render.ElementBounds;
import com.garvalio.render.engine.EquationModel;
import com.garvalio.render.engine.ParseMode;
import com.garvalio.render.engine.Renderer;

import java.util.ArrayList;

public class ParagraphElement extends BaseElement {

	/**
	 * Creates a new ParagraphElement
	 * 
	 * @param context the current form context
	 * @param entryData the parent item that this element is associated with
	 * @param formDefinition the definition of the form
	 */
	public ParagraphElement(FormContext context, EntryData entryData, FormDefinition formDefinition, CommandSource commandSource) {
		super(context, entryData, formDefinition, commandSource);
	}

	private String convertNewlines(String prompt) {
		// Double newlines are replaced first; otherwise they would become "<br><br>". For example,
		// "a\n\nb\nc" becomes "a<p>b<br>c". Null or empty input is returned unchanged.
		return !TextUtils.isEmpty(prompt) ? prompt.replace("\n\n", "<p>").replace("\n", "<br>") : prompt;
	}

	@Override
	protected Rect computeBounds(DefaultValues defaultValues) {
		// Dropping the cached view makes drawElement inflate and lay out a new one against the
		// bounds computed here.
		textView = null;
		return super.computeBounds(defaultValues);
	}

	@Override
	public void measureTextBlock(Context context, int width, Rect boundsRectangle, AppSettings appSettings, String text, Intent data) {
		if (textView == null) {
			textView = (TextView)View.inflate(getContext(), LayoutIds.paragraphText, null);
		}

		// The width is exact and the height is unspecified, so the text wraps onto as many lines
		// as it needs. Only bottom and right are written; the caller's top and left stay as given.
		textView.setText(Html.fromHtml(convertNewlines(text)));
		textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		boundsRectangle.bottom = boundsRectangle.top + textView.getMeasuredHeight();
		boundsRectangle.right = boundsRectangle.left + width;
	}

	@Override
	public void drawElement(Canvas canvas) {
		// An empty prompt draws nothing.
		if (TextUtils.isEmpty(getPrompt()) == false) {
			// Text, color and layout are set only on a freshly inflated view; a view already
			// present is drawn as it stands.
			if (textView == null) {
				textView = (TextView)View.inflate(getContext(), LayoutIds.paragraphText, null);
				textView.setText(Html.fromHtml(convertNewlines(getPrompt())));
				textView.setTextColor(getColor());
				Rect bounds = getScreenRect();
				textView.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
				textView.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
			}
			textView.draw(canvas);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (textView != null) {
			// INVISIBLE keeps the paragraph's space in the parent's layout.
			textView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void paintContent(final ParseMode parseMode, final ProgressController progressPoster, final EquationModel equationModel) {
		final String prompt = equationModel.getString("prompt");
		if (TextUtils.isEmpty(prompt) == false) {
			// Falls back to the defaultPromptColor resource when the model has no promptColor.
			final int promptColor = equationModel.getInt("promptColor", parseMode.getHostContext().getResources().getColor(ResourceIds.defaultPromptColor));
			final Rect drawRectangle = ElementBounds.boundsOf(equationModel);
			// The bitmap and the view are sized in pixels scaled from the model's bounds, not in
			// the bounds' own units.
			final int width = parseMode.scaleToPx(drawRectangle.width());
			final int height = parseMode.scaleToPx(drawRectangle.height());
			parseMode.drawImage(drawRectangle, null, false, width, height, new Renderer.ParseInput() {
				@Override
				public android.graphics.Bitmap render(Renderer renderer, DateUtils2 dateUtils, boolean caching) {
					// A temporary view is inflated for each render, so the callback never touches
					// the shared textView.
					TextView tempView = (TextView) View.inflate(getContext(), LayoutIds.paragraphText, null);
					tempView.setText(Html.fromHtml(convertNewlines(prompt)));
					tempView.setTextColor(promptColor);

					// Measure view
					tempView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
					tempView.layout(0, 0, width, height);

					try {
						android.graphics.Bitmap img = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(img);
						// The text is drawn over a white background.
						canvas.drawColor(getContext().getResources().getColor(android.R.color.white));
						tempView.draw(canvas);
						return img;
					} catch (OutOfMemoryError e) {
						return null;
					}
				}
			});
		}
	}

	/**
	 * @see com.garvalio.form.FormControl#applyStyle(com.garvalio.common.AppSettings)
	 */
	@Override
	public void applyStyle(AppSettings settings) {
		super.applyStyle(settings);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getItemMinHeight() {
		return ElementSizes.defaultMinHeight();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getItemMinWidth() {
		// The minimum width comes from a dimension resource rather than a fixed number.
		return getContext().getResources().getDimensionPixelSize(DimenIds.paragraphMinWidth);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isWrapContent() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isStretchable() {
		return true;
	}

	private TextView textView;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attachView(FormContext context, ViewGroup parent, FormRunControlView runControlView, 
			int position, ArrayList<String> keysToRemove) {
		if (TextUtils.isEmpty(getPrompt()) == false) {
			// The attached view replaces the cached one, so later draws and setVisible act on the
			// view now in the parent. An empty prompt adds no view.
			textView = (TextView)View.inflate(getContext(), LayoutIds.paragraphText, null);
			
			Rect bounds = getScreenRect();
			textView.setText(Html.fromHtml(convertNewlines(getPrompt())));
			textView.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
			// The view is laid out at the rect's corner with its measured size, which equals the
			// rect's size because both specs are EXACTLY.
			textView.layout(bounds.left, bounds.top, 
					bounds.left + textView.getMeasuredWidth(), bounds.top + textView.getMeasuredHeight());
			textView.setTextColor(getColor());
			parent.addView(textView);
		}
	}

	@Override
	public int getItemMaxHeight() {
		// A paragraph has no height cap, so long text can grow the element.
		return Integer.MAX_VALUE;
	}

	/**
	 * @see com.garvalio.form.FormControl#isFocusable()
	 */
	@Override
	public boolean isFocusable() {
		return true;
	}
}
