package com.garvalio.common;

public class ScrollAnimator {
}
