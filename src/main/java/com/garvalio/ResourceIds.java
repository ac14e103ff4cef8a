package com.garvalio;

public final class ResourceIds {
    public static final int action = R.color.action;
    public static final int clear_text = R.color.clear_text;
    public static final int command = R.color.command;
    public static final int command_text = R.color.command_text;
    public static final int defaultPromptColor = R.color.defaultPromptColor;
    public static final int disabledText = R.color.disabledText;
    public static final int disabled_text = R.color.disabled_text;
    public static final int dividerColor = R.color.dividerColor;
    public static final int field = R.color.field;
    public static final int field_text = R.color.field_text;
    public static final int form = R.color.form;
    public static final int hint_text = R.color.hint_text;
    public static final int layout = R.color.layout;
    public static final int menu = R.color.menu;
    public static final int none_text = R.color.none_text;
    public static final int operator_text = R.color.operator_text;
    public static final int pausedTextColor = R.color.pausedTextColor;
    public static final int query = R.color.query;
    public static final int report = R.color.report;
    public static final int tool = R.color.tool;
    public static final int variablePicker = R.color.variablePicker;
    public static final int variable_text = R.color.variable_text;
}
