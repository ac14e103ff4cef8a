package com.garvalio.core.storage;

public class FileHelper {
}
