/*
 * Collects int constants for other classes to read. Three of them are passed to setContentView:
 * alarmSettingsLayout by AlarmSettingsAct, alertLayout by AlertAct and alertBuilderLayout by
 * AlertBuilderAct. The first two groups are written as int literals. The last group copies fields
 * of R.layout, so those values follow whatever R declares. The class holds no state and no
 * methods, so order of use does not matter.
 */
package com.garvalio;

/**
 * Has no methods or mutable state, and each member is a public static final int.
 */
public final class LayoutIds {
    /**
     * Each uppercase letter has a pair, X and X0, and both columns rise from A to Z. For example,
     * layoutA is 2131230757 and layoutA0 is 2131230847, 90 apart, and layoutB and layoutB0 are
     * 2131230758 and 2131230848. The gaps between neighbours vary, so no value can be worked out
     * from its letter; read each constant by name.
     */
    public static final int layoutA = 2131230757;
    public static final int layoutA0 = 2131230847;
    public static final int layoutB = 2131230758;
    public static final int layoutB0 = 2131230848;
    public static final int layoutC = 2131230761;
    public static final int layoutC0 = 2131230852;
    public static final int layoutD = 2131230762;
    public static final int layoutD0 = 2131230853;
    public static final int layoutE = 2131230763;
    public static final int layoutE0 = 2131230856;
    public static final int layoutF = 2131230772;
    public static final int layoutF0 = 2131230858;
    public static final int layoutG = 2131230773;
    public static final int layoutG0 = 2131230860;
    public static final int layoutH = 2131230774;
    public static final int layoutH0 = 2131230861;
    public static final int layoutI = 2131230776;
    public static final int layoutI0 = 2131230862;
    public static final int layoutJ = 2131230777;
    public static final int layoutJ0 = 2131230864;
    public static final int layoutK = 2131230779;
    public static final int layoutK0 = 2131230866;
    public static final int layoutL = 2131230781;
    public static final int layoutL0 = 2131230867;
    public static final int layoutM = 2131230782;
    public static final int layoutM0 = 2131230868;
    public static final int layoutN = 2131230783;
    public static final int layoutN0 = 2131230869;
    public static final int layoutO = 2131230785;
    public static final int layoutO0 = 2131230870;
    public static final int layoutP = 2131230786;
    public static final int layoutP0 = 2131230871;
    public static final int layoutQ = 2131230787;
    public static final int layoutQ0 = 2131230872;
    public static final int layoutR = 2131230788;
    public static final int layoutR0 = 2131230873;
    public static final int layoutS = 2131230789;
    public static final int layoutS0 = 2131230874;
    public static final int layoutT = 2131230790;
    public static final int layoutT0 = 2131230875;
    public static final int layoutU = 2131230792;
    public static final int layoutU0 = 2131230876;
    public static final int layoutV = 2131230793;
    public static final int layoutV0 = 2131230877;
    public static final int layoutW = 2131230794;
    public static final int layoutW0 = 2131230881;
    public static final int layoutX = 2131230795;
    public static final int layoutX0 = 2131230882;
    public static final int layoutY = 2131230797;
    public static final int layoutY0 = 2131230884;
    /**
     * layoutZ at 2131230799 is followed by layoutLowerA0 at 2131230800 below, and layoutZ0 at
     * 2131230885 by layoutLowerA1 at 2131230886, so the literal runs in this file interlock.
     * Changing one literal by hand can make it equal another constant here.
     */
    public static final int layoutZ = 2131230799;
    public static final int layoutZ0 = 2131230885;

    /**
     * The lowercase block is laid out per letter as up to three literals: a plain value, a 0 value
     * and a 1 value. In the A, B and C slots the plain value has a descriptive name instead
     * (alarmSettingsLayout, alertLayout, alertBuilderLayout), and the three activities pass these
     * to setContentView, so renaming them breaks those callers.
     */
    public static final int alarmSettingsLayout = 2131230723;
    public static final int layoutLowerA0 = 2131230800;
    public static final int layoutLowerA1 = 2131230886;
    public static final int alertLayout = 2131230724;
    public static final int layoutLowerB0 = 2131230801;
    public static final int layoutLowerB1 = 2131230887;
    public static final int alertBuilderLayout = 2131230725;
    public static final int layoutLowerC0 = 2131230802;
    public static final int layoutLowerC1 = 2131230888;
    /**
     * From D onward the plain slot keeps the layoutLowerX name. The plain values run from
     * 2131230723 for alarmSettingsLayout up to 2131230756 for layoutLowerZ, below every uppercase
     * value.
     */
    public static final int layoutLowerD = 2131230726;
    public static final int layoutLowerD0 = 2131230803;
    public static final int layoutLowerD1 = 2131230891;
    public static final int layoutLowerE = 2131230728;
    public static final int layoutLowerE0 = 2131230804;
    public static final int layoutLowerE1 = 2131230892;
    public static final int layoutLowerF = 2131230729;
    public static final int layoutLowerF0 = 2131230806;
    public static final int layoutLowerF1 = 2131230893;
    public static final int layoutLowerG = 2131230731;
    public static final int layoutLowerG0 = 2131230807;
    public static final int layoutLowerG1 = 2131230896;
    public static final int layoutLowerH = 2131230735;
    public static final int layoutLowerH0 = 2131230808;
    public static final int layoutLowerH1 = 2131230897;
    public static final int layoutLowerI = 2131230736;
    public static final int layoutLowerI0 = 2131230810;
    public static final int layoutLowerI1 = 2131230898;
    public static final int layoutLowerJ = 2131230738;
    public static final int layoutLowerJ0 = 2131230811;
    public static final int layoutLowerJ1 = 2131230899;
    public static final int layoutLowerK = 2131230739;
    public static final int layoutLowerK0 = 2131230812;
    public static final int layoutLowerK1 = 2131230900;
    public static final int layoutLowerL = 2131230740;
    public static final int layoutLowerL0 = 2131230813;
    public static final int layoutLowerL1 = 2131230901;
    public static final int layoutLowerM = 2131230741;
    public static final int layoutLowerM0 = 2131230815;
    public static final int layoutLowerM1 = 2131230903;
    public static final int layoutLowerN = 2131230742;
    public static final int layoutLowerN0 = 2131230816;
    /**
     * layoutLowerN1, at 2131230904, ends the 1 series: letters O to Z have only a plain and a 0
     * constant, so there is no layoutLowerO1 or later.
     */
    public static final int layoutLowerN1 = 2131230904;
    public static final int layoutLowerO = 2131230743;
    public static final int layoutLowerO0 = 2131230817;
    public static final int layoutLowerP = 2131230744;
    public static final int layoutLowerP0 = 2131230818;
    public static final int layoutLowerQ = 2131230745;
    public static final int layoutLowerQ0 = 2131230820;
    public static final int layoutLowerR = 2131230746;
    public static final int layoutLowerR0 = 2131230821;
    public static final int layoutLowerS = 2131230747;
    public static final int layoutLowerS0 = 2131230822;
    public static final int layoutLowerT = 2131230748;
    public static final int layoutLowerT0 = 2131230823;
    public static final int layoutLowerU = 2131230749;
    public static final int layoutLowerU0 = 2131230824;
    public static final int layoutLowerV = 2131230750;
    public static final int layoutLowerV0 = 2131230825;
    public static final int layoutLowerW = 2131230751;
    public static final int layoutLowerW0 = 2131230826;
    public static final int layoutLowerX = 2131230753;
    public static final int layoutLowerX0 = 2131230828;
    public static final int layoutLowerY = 2131230755;
    public static final int layoutLowerY0 = 2131230830;
    /**
     * layoutLowerZ0 jumps to 2131230846, while the other 0 values step by one or two, and lands
     * one below layoutA0 at 2131230847.
     */
    public static final int layoutLowerZ = 2131230756;
    public static final int layoutLowerZ0 = 2131230846;

    /**
     * From here each constant copies an R.layout field instead of a literal, so its value is
     * whatever R declares. Most names turn the R field's snake_case into camelCase, for example
     * activityFormName for activity_form_name.
     */
    public static final int activityFormName = R.layout.activity_form_name;
    public static final int activityGroupBackup = R.layout.activity_group_backup;
    public static final int buttonCommandsLayout = R.layout.button_commands_layout;
    public static final int calendarLayout = R.layout.calendar_layout;
    public static final int choiceDialog = R.layout.choice_dialog;
    public static final int choiceListDialog = R.layout.choice_list_dialog;
    public static final int choiceRecyclerDialog = R.layout.choice_recycler_dialog;
    public static final int columnOptionsDialog = R.layout.column_options_dialog;
    /**
     * command_more, command_row and command_list_row keep the R field's underscore spelling, as do
     * filter_timestamp, main_act and select_dialog further down, so search for both spellings when
     * looking for uses.
     */
    public static final int command_more = R.layout.command_more;
    public static final int command_row = R.layout.command_row;
    public static final int command_list_row = R.layout.command_list_row;
    public static final int connectionValuesLayout = R.layout.connection_values_layout;
    public static final int dataItem = R.layout.data_item;
    public static final int datePickerLayout = R.layout.date_picker_layout;
    public static final int digitKey = R.layout.digit_key;
    public static final int directoryActivity = R.layout.directory_activity;
    public static final int enterFieldNameAct = R.layout.enter_field_name_act;
    public static final int entryPickerDialog = R.layout.entry_picker_dialog;
    public static final int exportReportAct = R.layout.export_report_act;
    public static final int fieldPropertiesAct = R.layout.field_properties_act;
    public static final int filterDateLayout = R.layout.filter_date_layout;
    public static final int filterItem = R.layout.filter_item;
    public static final int filterText = R.layout.filter_text;
    public static final int filterTime = R.layout.filter_time;
    public static final int filter_timestamp = R.layout.filter_timestamp;
    public static final int formEditorLayout = R.layout.form_editor_layout;
    public static final int formGroupAct = R.layout.form_group_act;
    public static final int formListChart = R.layout.form_list_chart;
    public static final int formRun = R.layout.form_run;
    public static final int iconPickerDialog = R.layout.icon_picker_dialog;
    public static final int importSettings = R.layout.import_settings;
    public static final int importLayout = R.layout.import_layout;
    public static final int infoDialog = R.layout.info_dialog;
    public static final int layoutPickerDialog = R.layout.layout_picker_dialog;
    public static final int listItemLayout = R.layout.list_item_layout;
    public static final int listValuesLayout = R.layout.list_values_layout;
    public static final int loadBackupLayout = R.layout.load_backup_layout;
    public static final int mainRun = R.layout.main_run;
    /**
     * mainRun and main_act are separate constants copying different R fields, main_run and
     * main_act; choose by the R name, not by the similar constant names.
     */
    public static final int main_act = R.layout.main_act;
    public static final int mathLayout = R.layout.math_layout;
    public static final int menuCommands = R.layout.menu_commands;
    public static final int newCategoryRow = R.layout.new_category_row;
    public static final int operatorKey = R.layout.operator_key;
    public static final int optionDialog = R.layout.option_dialog;
    public static final int paragraphText = R.layout.paragraph_text;
    public static final int pdfPageSize = R.layout.pdf_page_size;
    public static final int pdfPageSizeItem = R.layout.pdf_page_size_item;
    public static final int pdfProperty = R.layout.pdf_property;
    public static final int pickFileAct = R.layout.pick_file_act;
    public static final int pickFileItem = R.layout.pick_file_item;
    public static final int pickFormAct = R.layout.pick_form_act;
    public static final int pickReportLayout = R.layout.pick_report_layout;
    public static final int pickSampleLayout = R.layout.pick_sample_layout;
    public static final int popupFormLayout = R.layout.popup_form_layout;
    public static final int popupInfoLayout = R.layout.popup_info_layout;
    public static final int progressRxDialog = R.layout.progress_rx_dialog;
    public static final int quoteKey = R.layout.quote_key;
    public static final int remoteTableLayout = R.layout.remote_table_layout;
    public static final int sampleItemLayout = R.layout.sample_item_layout;
    public static final int select_dialog = R.layout.select_dialog;
    public static final int sendDelReport = R.layout.send_del_report;
    public static final int shortcutDialog = R.layout.shortcut_dialog;
    public static final int signature = R.layout.signature;
    public static final int singleStepDialog = R.layout.single_step_dialog;
    public static final int singleStepRxView = R.layout.single_step_rx_view;
    public static final int sizePicture = R.layout.size_picture;
    public static final int splash = R.layout.splash;
    public static final int startImport = R.layout.start_import;
    public static final int symbolKey = R.layout.symbol_key;
    public static final int timePicker = R.layout.time_picker;
    public static final int titledList = R.layout.titled_list;
    public static final int userId = R.layout.user_id;
    public static final int wordKey = R.layout.word_key;
}
