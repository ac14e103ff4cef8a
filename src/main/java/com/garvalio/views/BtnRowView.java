package com.garvalio.views;

public class BtnRowView {
}
