package com.garvalio.ui.binding;

import com.garvalio.DimenIds2;
import com.garvalio.StringIds;

public enum TextSize {
	VERY_SMALL(StringIds.sizeVerySmall, DimenIds2.textVerySmall),
	SMALL(StringIds.sizeSmall, DimenIds2.textSmall),
	REGULAR(StringIds.sizeRegular, DimenIds2.textRegular),
	LARGE(StringIds.sizeLarge, DimenIds2.textLarge),
	
	XLARGE(StringIds.sizeXLarge, DimenIds2.textXLarge),
	XXLARGE(StringIds.sizeXXLarge, DimenIds2.textXXLarge),
	XXXLARGE(StringIds.sizeXXXLarge, DimenIds2.textXXXLarge),
	;

	TextSize(int bType, int bSize)
	{
	}

}
