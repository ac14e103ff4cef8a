package com.garvalio.util;

public class FormLinker {

}
