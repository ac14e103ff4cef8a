package com.garvalio.views.listBox;

/**
 * The content of a list of commands to pick from.
 */
public final class CommandListBox {

    private CommandListBox() {
    }

    public static ListBoxListener create(ListBoxItem commands, boolean multiSelect,
                                         ListSelection selection, ListBox.ItemListener<? extends ListItem<?>> listener) {
        return FieldListBox.create(commands, multiSelect, selection, listener);
    }
}
