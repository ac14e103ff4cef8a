package com.garvalio.data;

public class FormOptions {
}
