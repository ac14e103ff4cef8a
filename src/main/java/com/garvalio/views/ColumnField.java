package com.garvalio.views;

public class ColumnField {
}
