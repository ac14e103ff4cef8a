package com.garvalio.views;

public class ListRow {
}
