package com.garvalio.views;

public class ColumnCursor {
}
