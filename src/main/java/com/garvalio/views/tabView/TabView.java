package com.garvalio.views.tabView;

public class TabView {
}
