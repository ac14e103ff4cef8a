package com.garvalio.views;

public class ListColumn {
}
