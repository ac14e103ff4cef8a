package com.garvalio.data;

public class FormLayout {
}
