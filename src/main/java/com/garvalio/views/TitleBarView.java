package com.garvalio.views;

public class TitleBarView {
}
