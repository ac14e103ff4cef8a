package com.garvalio.runtime;

public class FieldSource {
}
