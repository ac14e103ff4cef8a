package com.garvalio.views.listBox;

public class CommandListBox {
}
