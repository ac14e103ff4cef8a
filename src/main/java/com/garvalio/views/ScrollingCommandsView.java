package com.garvalio.views;

public class ScrollingCommandsView {
}
