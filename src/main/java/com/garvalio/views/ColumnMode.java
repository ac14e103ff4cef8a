package com.garvalio.views;

public enum ColumnMode {
}
