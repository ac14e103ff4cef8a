package com.garvalio.form;

public class EntryData {

}
