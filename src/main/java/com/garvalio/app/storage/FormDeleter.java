package com.garvalio.app.storage;

public class FormDeleter {
}
