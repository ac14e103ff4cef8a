package com.garvalio.entry;

public class EntryControl {

}
