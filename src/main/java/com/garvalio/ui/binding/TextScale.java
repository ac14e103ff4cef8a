package com.garvalio.ui.binding;

import com.garvalio.DimenIds2;
import com.garvalio.StringIds;

public enum TextScale {
	VERY_SMALL(StringIds.sizeVerySmall, DimenIds2.scaleVerySmall),
	SMALL(StringIds.sizeSmall, DimenIds2.scaleSmall),
	REGULAR(StringIds.sizeRegular, DimenIds2.scaleRegular),
	LARGE(StringIds.sizeLarge, DimenIds2.scaleLarge),
	XLARGE(StringIds.sizeXLarge, DimenIds2.scaleXLarge),
	XXLARGE(StringIds.sizeXXLarge, DimenIds2.scaleXXLarge),
	XXXLARGE(StringIds.sizeXXXLarge, DimenIds2.scaleXXXLarge),
	;

	TextScale(int bType, int bSize)
	{
	}
		
}
