package com.garvalio.ui;

public class FormControl {

}
