package com.garvalio.views;

public class ColorButton {
}
