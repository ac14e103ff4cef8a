package com.garvalio.data;

public class FormDb {
}
