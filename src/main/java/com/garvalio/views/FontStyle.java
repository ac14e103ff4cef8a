/*
 * Maps each constant to a font: either a system family with a normal or bold style, or, when the
 * family is null, a font file under the assets' fonts folder. Typefaces are built on first use and
 * kept per constant in a static cache that getPaint and applyTo share, so the context passed on
 * later calls is not used to create them. getPaint also keeps one anti-aliased TextPaint per
 * constant and hands it to every caller, so a change one caller makes to it is seen by all the
 * others.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.HashMap;

public enum FontStyle {
	REGULAR("sans-serif", Typeface.NORMAL, null),
	REGULAR_BOLD("sans-serif", Typeface.BOLD, null),
	LIGHT("sans-serif-light", Typeface.NORMAL, null),
	LIGHT_BOLD("sans-serif-light", Typeface.BOLD, null),
	CONDENSED("sans-serif-condensed", Typeface.NORMAL, null),
	CONDENSED_BOLD("sans-serif-condensed", Typeface.BOLD, null),
	ARIAL(null, Typeface.NORMAL, "Arial.ttf");

	/**
	 * Filled lazily by configurePaint and applyTo; whichever of them runs first for a constant
	 * creates its entry.
	 */
	private static final HashMap<FontStyle, Typeface>
			typefaceCache = new HashMap<FontStyle, Typeface>();
	private static final HashMap<FontStyle, TextPaint>
			paintCache = new HashMap<FontStyle, TextPaint>();

	private final String family;
	private final String assetName;
	private final int style;

	FontStyle(String family, int style, String assetName) {
		this.family = family;
		this.style = style;
		this.assetName = assetName;
	}

	/**
	 * A null or empty family selects the asset branch (only ARIAL here), loading fonts/Arial.ttf;
	 * otherwise the family is created with the style. Fake bold is cleared so that any bold weight
	 * comes from the typeface alone.
	 */
	private void configurePaint(Context context, TextPaint paint) {
		Typeface typeface = typefaceCache.get(this);
		if (TextUtils.isEmpty(this.family)) {
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(),
						"fonts/" + this.assetName);
				typefaceCache.put(this, typeface);
			}
		} else {
			if (typeface == null) {
				typeface = Typeface.create(this.family, this.style);
				typefaceCache.put(this, typeface);
			}
		}
		paint.setFakeBoldText(false);
		paint.setTypeface(typeface);
	}

	/**
	 * Return a shared instance of the paint customized according to the specific style.
	 */
	public TextPaint getPaint(Context context) {
		TextPaint paint = paintCache.get(this);
		if (paint == null) {
			paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			this.configurePaint(context, paint);
			paintCache.put(this, paint);
		}
		return paint;
	}

	/**
	 * For asset fonts the style goes to setTypeface along with the typeface. Family fonts already
	 * got the style from Typeface.create, so they are set on their own. Returns the typeface that
	 * was applied.
	 */
	public Typeface applyTo(TextView view) {
		Typeface typeface = typefaceCache.get(this);
		if (TextUtils.isEmpty(family)) {
			if (typeface == null) {
				typeface = Typeface.createFromAsset(view.getContext()
						.getAssets(), "fonts/" + this.assetName);
				typefaceCache.put(this, typeface);
			}
			view.setTypeface(typeface, style);
		} else {
			if (typeface == null) {
				typeface = Typeface.create(this.family, this.style);
				typefaceCache.put(this, typeface);
			}
			view.setTypeface(typeface);
		}
		return typeface;
	}
}
