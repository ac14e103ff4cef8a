package com.garvalio.common;

public class FlipView {
}
