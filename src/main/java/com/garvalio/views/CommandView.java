package com.garvalio.views;

public class CommandView {
}
