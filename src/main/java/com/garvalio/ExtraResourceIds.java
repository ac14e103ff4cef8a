package com.garvalio;

public final class ExtraResourceIds {
    /**
     * Two constants one apart, inlined into callers like those in ResourceIds.
     */
    public static final int resId7f080002 = 2131165186;
    public static final int resId7f080003 = 2131165187;
    public static final int extraResIdA = R.integer.extraResIdA;
    public static final int extraResIdB = R.integer.extraResIdB;
}
