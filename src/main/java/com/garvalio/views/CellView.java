package com.garvalio.views;

public class CellView {
}
