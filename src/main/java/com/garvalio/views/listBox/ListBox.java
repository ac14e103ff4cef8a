package com.garvalio.views.listBox;

public class ListBox extends android.widget.ListView {
}
