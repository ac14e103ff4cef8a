package com.garvalio.views;

public class VariableToken {
}
