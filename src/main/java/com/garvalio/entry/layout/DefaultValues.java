package com.garvalio.entry.layout;

public class DefaultValues {

}
