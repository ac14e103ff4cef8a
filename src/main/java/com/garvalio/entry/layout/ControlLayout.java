package com.garvalio.entry.layout;

public class ControlLayout {
    public enum PageOrientation { PDF, PORTRAIT, LANDSCAPE }
    public enum OrientationLock { ANY, PORTRAIT, LANDSCAPE }
}
