package com.garvalio.views;

public class TextInputRow {
}
