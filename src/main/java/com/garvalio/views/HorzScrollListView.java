package com.garvalio.views;

public class HorzScrollListView {
}
