/*
 * Lists thirteen text placements: a top row and a bottom row of three, and between them left and
 * right columns split into top, center and bottom, plus one center cell. Each constant passes a
 * label string id, two Gravity combinations and three flags.
 */
package com.garvalio.ui.binding;

import android.view.Gravity;

import com.garvalio.StringIds;

public enum Alignment {
	TOP_LEFT(StringIds.alignTopLeft, Gravity.TOP | Gravity.LEFT,
			Gravity.TOP | Gravity.LEFT, true, true, true),
	TOP_CENTER(StringIds.alignTopCenter, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
			Gravity.TOP | Gravity.CENTER_HORIZONTAL, true, true, true),
	TOP_RIGHT(StringIds.alignTopRight, Gravity.TOP | Gravity.RIGHT,
			Gravity.TOP | Gravity.RIGHT, true, true, true),

	/**
	 * In the middle rows, the center variants set horz and vert and the top and bottom variants
	 * set only vert. MID_CENTER sets only horz, and fixed is false for every middle entry.
	 */
	MID_LEFT_TOP(StringIds.alignMidLeftTop, Gravity.LEFT | Gravity.TOP,
			Gravity.LEFT | Gravity.TOP, false, true, false),
	MID_LEFT_CENTER(StringIds.alignMidLeftCenter, Gravity.LEFT | Gravity.CENTER_VERTICAL,
			Gravity.LEFT | Gravity.CENTER_VERTICAL, true, true, false),
	MID_LEFT_BOTTOM(StringIds.alignMidLeftBottom, Gravity.LEFT | Gravity.BOTTOM,
			Gravity.LEFT | Gravity.BOTTOM, false, true, false),

	MID_CENTER(StringIds.alignMidCenter, Gravity.CENTER, Gravity.CENTER, true, false, false),

	MID_RIGHT_TOP(StringIds.alignMidRightTop, Gravity.TOP | Gravity.RIGHT,
			Gravity.RIGHT | Gravity.TOP, false, true, false),
	MID_RIGHT_CENTER(StringIds.alignMidRightCenter, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
			Gravity.RIGHT | Gravity.CENTER_VERTICAL, true, true, false),
	MID_RIGHT_BOTTOM(StringIds.alignMidRightBottom, Gravity.RIGHT | Gravity.BOTTOM,
			Gravity.RIGHT | Gravity.BOTTOM, false, true, false),

	BOTTOM_LEFT(StringIds.alignBottomLeft, Gravity.BOTTOM | Gravity.LEFT,
			Gravity.TOP | Gravity.LEFT, true, true, true),
	BOTTOM_CENTER(StringIds.alignBottomCenter, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
			Gravity.TOP | Gravity.CENTER_HORIZONTAL, true, true, true),
	BOTTOM_RIGHT(StringIds.alignBottomRight, Gravity.BOTTOM | Gravity.RIGHT,
			Gravity.TOP | Gravity.RIGHT, true, true, true);

	/**
	 * The body is empty, so no argument is kept; code holding a constant can use only its
	 * identity, name and ordinal.
	 */
	Alignment(int textAlignSet, int pushTextRule, int textViewGravity,
			boolean horz, boolean vert, boolean fixed) {
	}
}
