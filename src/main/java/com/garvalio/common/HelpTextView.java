package com.garvalio.common;

public class HelpTextView {
}
