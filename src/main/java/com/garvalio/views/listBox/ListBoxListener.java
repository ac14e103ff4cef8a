package com.garvalio.views.listBox;

public interface ListBoxListener {
}
