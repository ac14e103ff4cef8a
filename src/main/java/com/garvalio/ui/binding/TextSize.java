/*
 * Seven text sizes from VERY_SMALL to XXXLARGE, each naming a label string id and a text dimension
 * id that the empty constructor discards.
 */
package com.garvalio.ui.binding;

import com.garvalio.DimenIds;
import com.garvalio.StringIds;

public enum TextSize {
	VERY_SMALL(StringIds.sizeVerySmall, DimenIds.textVerySmall),
	SMALL(StringIds.sizeSmall, DimenIds.textSmall),
	REGULAR(StringIds.sizeRegular, DimenIds.textRegular),
	LARGE(StringIds.sizeLarge, DimenIds.textLarge),
	
	XLARGE(StringIds.sizeXLarge, DimenIds.textXLarge),
	XXLARGE(StringIds.sizeXXLarge, DimenIds.textXXLarge),
	XXXLARGE(StringIds.sizeXXXLarge, DimenIds.textXXXLarge),
	;

	TextSize(int bType, int bSize)
	{
	}

}
