/*
 * Seven scale steps from VERY_SMALL to XXXLARGE, each naming a label string id and a scale
 * dimension id that the empty constructor discards.
 */
package com.garvalio.ui.binding;

import com.garvalio.DimenIds;
import com.garvalio.StringIds;

public enum TextScale {
	VERY_SMALL(StringIds.sizeVerySmall, DimenIds.scaleVerySmall),
	SMALL(StringIds.sizeSmall, DimenIds.scaleSmall),
	REGULAR(StringIds.sizeRegular, DimenIds.scaleRegular),
	LARGE(StringIds.sizeLarge, DimenIds.scaleLarge),
	XLARGE(StringIds.sizeXLarge, DimenIds.scaleXLarge),
	XXLARGE(StringIds.sizeXXLarge, DimenIds.scaleXXLarge),
	XXXLARGE(StringIds.sizeXXXLarge, DimenIds.scaleXXXLarge),
	;

	TextScale(int bType, int bSize)
	{
	}
		
}
