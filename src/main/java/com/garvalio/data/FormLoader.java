package com.garvalio.data;

public class FormLoader {
}
