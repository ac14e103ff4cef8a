package com.garvalio.data;

public class DataInitializer {
}
