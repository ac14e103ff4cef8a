/*
 * Builds an equation editor from a text field, a grid of keypad buttons and two pick lists, and
 * sends each edit path shown here through one lazily built Inserter. Keypad presses, hardware
 * keys, field picks, command picks and variable picks each pause the editor's watcher and change
 * the Editable through the Inserter. They then call refreshScripts, which ends the edit and
 * recomputes which keys and lists are usable from the Inserter's suggestions at the caret.
 * Measuring does all positioning: onMeasure calls layoutChildren, which measures and places the
 * editor, every key and both lists by hand. setup must run before the first measure or key press,
 * since it creates the editor and supplies the host, fields and default context that the Inserter
 * and watcher need.
 */
package com.garvalio.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.GarvalioApp;
import com.garvalio.StringIds;
import com.garvalio.common.AppSettings;
import com.garvalio.common.CommandGroup;
import com.garvalio.common.EquationWatcher;
import com.garvalio.common.EntryType;
import com.garvalio.common.FormField;
import com.garvalio.common.MathCommand;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewUtils;
import com.garvalio.dialogs.ImportDialog;
import com.garvalio.equation.Equation;
import com.garvalio.equation.EntryView;
import com.garvalio.equation.Inserter;
import com.garvalio.equation.Suggestion;
import com.garvalio.data.FormContext;
import com.garvalio.model.list.EntryItem;
import com.garvalio.render.engine.EquationModel;
import com.garvalio.common.FieldItem;
import com.garvalio.model.list.FormData;
import com.garvalio.model.list.FormDataList;
import com.garvalio.runtime.DataVariable;
import com.garvalio.runtime.GroupVarManager;
import com.garvalio.util.SpannableKt;
import com.garvalio.views.listBox.CommandListBox;
import com.garvalio.views.listBox.FieldListBox;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListBoxListener;
import com.garvalio.views.listBox.ListItem;
import com.garvalio.views.listBox.ListSelection;
import com.garvalio.views.popup.ListSource;
import com.garvalio.views.popup.PopupItem;

import kotlin.Unit;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MathView extends ViewGroup {

    /**
     * Built on first use by getScriptInserter and then reused by every edit path and by the
     * editor's watcher.
     */
    private Inserter scriptInserter;
    /**
     * Script passed to setup; insertEquation sets it to null when the Inserter fails to load it,
     * so a later restoreEquation only refreshes the key states for position 0.
     */
    private String initialEquation;
    private List<FormField> fields;

    private ListBox commandList;
    private ListBox fieldList;
    private ScrollView scrollView;
    private FrameLayout keypad;
    private Editor editor;
    private ListBoxListener fieldContent;
    private ListBoxListener commandContent;

    /**
     * Context given to setup; every Equation built here uses it, and it is the fallback whenever
     * no caret context is known.
     */
    private EntryView defaultContext;
    private FormContext editorHost;
    /**
     * Context at the caret as reported by the Inserter in updateButtonStates. A PARENT result is
     * replaced by defaultContext, and resolveContext falls back to defaultContext while this is
     * null.
     */
    private EntryView currentContext;
    /**
     * Context the field list checks its rows against. It starts as defaultContext and is narrowed
     * to a picture, number or text field slot when the suggestions at the caret include one.
     */
    private EntryView insertContext;

    /**
     * Sizes taken from the incoming measure specs; the height is then replaced by the scroll view
     * bottom that layoutChildren reports.
     */
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Set in onFinishInflate and read by KeyButton.onDraw for its text paint, so this view is
     * expected to come from an inflated layout before any KeyButton draws.
     */
    private AppSettings drawHelper;
    /**
     * Titles for the two lists: setLabelEnabled shows the Title span when the list can be used at
     * the caret and the Hint span when it cannot.
     */
    private SpannedString fieldPickTitle;
    private SpannedString fieldPickHint;
    private SpannedString commandPickTitle;
    private SpannedString commandPickHint;

    /**
     * True while the suggestions at the caret include ALL_TEXT_c; in that mode the soft keyboard
     * is shown and KeyHandler reports a text input type on every platform level.
     */
    private boolean allTextMode;

    /**
     * After construction only the scroll view, keys and lists exist; the editor and the contents
     * of both lists are added later by setup.
     */
    public MathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildKeypad(context);
    }

    /**
     * Each keypad key stores its character as a Character tag, set in addKeyButton, and this
     * listener unboxes it and hands it to the editor. Field initializers run right after
     * super(...), so this listener exists before buildKeypad attaches it.
     */
    View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            Character c = (Character) button.getTag();
            editor.insertChar(c);
        }
    };

    /**
     * Routes the on-screen backspace through the same delete-key handling a hardware key takes;
     * see Editor.backspace.
     */
    View.OnClickListener backspaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editor.backspace();
        }
    };

    /**
     * Builds the view tree once: a ScrollView holding a FrameLayout that contains every key and
     * both lists. Nothing is sized or placed here. layoutChildren later finds each key by the id
     * given to it here, so the ids passed below must tell the keys apart.
     */
    private void buildKeypad(Context context) {
        scrollView = new ScrollView(context);
        addView(scrollView);

        // The keys and lists keep the places layoutChildren gives them: the keypad takes the size
        // it is given and lays out none of its children itself.
        keypad = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            }
        };
        scrollView.addView(keypad);
        // Backspace is the only key drawn from a bitmap instead of a label, and it has its own
        // listener instead of inserting a character.
        addCustomButton(context, keypad, DrawableIds.backArrow, ResourceIds.backspaceKey, backspaceListener);

        addDigitButton(context, keypad, '0', ResourceIds.digit0Key);
        addDigitButton(context, keypad, '1', ResourceIds.digit1Key);
        addDigitButton(context, keypad, '2', ResourceIds.digit2Key);
        addDigitButton(context, keypad, '3', ResourceIds.digit3Key);
        addDigitButton(context, keypad, '4', ResourceIds.digit4Key);
        addDigitButton(context, keypad, '5', ResourceIds.digit5Key);
        addDigitButton(context, keypad, '6', ResourceIds.digit6Key);
        addDigitButton(context, keypad, '7', ResourceIds.digit7Key);
        addDigitButton(context, keypad, '8', ResourceIds.digit8Key);
        addDigitButton(context, keypad, '9', ResourceIds.digit9Key);
        addDigitButton(context, keypad, '.', ResourceIds.pointKey);

        addOperatorButton(context, keypad, ',', ResourceIds.commaKey);
        addOperatorButton(context, keypad, '+', ResourceIds.plusKey);
        addOperatorButton(context, keypad, '-', ResourceIds.minusKey);
        addOperatorButton(context, keypad, '*', ResourceIds.multiplyKey);
        addOperatorButton(context, keypad, '/', ResourceIds.divideKey);
        addOperatorButton(context, keypad, '%', ResourceIds.percentKey);
        addOperatorButton(context, keypad, '(', ResourceIds.openParenKey);
        addOperatorButton(context, keypad, ')', ResourceIds.closeParenKey);

        addSymbolButton(context, keypad, '>', ResourceIds.greaterKey);
        addSymbolButton(context, keypad, '<', ResourceIds.lessKey);
        addSymbolButton(context, keypad, '=', ResourceIds.equalsKey);
        // Word keys show a label that differs from the character they send; the character, not the
        // label, is what reaches the Inserter.
        addWordButton(context, keypad, '!', "!=", ResourceIds.notEqualsKey);
        addWordButton(context, keypad, '&', "AND", ResourceIds.andKey);
        addWordButton(context, keypad, '|', "OR",  ResourceIds.orKey);
        // The quote key sends a left double quotation mark, which Editor.insertChar places at the
        // raw caret instead of at an adjusted position.
        addQuoteButton(context, keypad, '\u201c', ResourceIds.quoteKey);

        // Both lists also live inside the keypad frame, so they scroll with the keys and are
        // placed by layoutChildren below the last button row.
        ViewUtils.styleListBox(context, fieldList = new ListBox(context));
        fieldList.setId(ResourceIds.fieldList);
        keypad.addView(fieldList);

        ViewUtils.styleListBox(context, commandList = new ListBox(context));
        commandList.setId(ResourceIds.commandList);
        keypad.addView(commandList);
    }

    private void addSymbolButton(Context context, FrameLayout keypad, char value, int buttonId) {
        addKeyButton(context, keypad, value, String.valueOf(value), buttonId, LayoutIds.symbolKey);
    }

    private void addDigitButton(Context context, FrameLayout keypad, char value, int buttonId) {
        addKeyButton(context, keypad, value, String.valueOf(value), buttonId, LayoutIds.digitKey);
    }

    private void addWordButton(Context context, FrameLayout keypad, char value, String label, int buttonId) {
        addKeyButton(context, keypad, value, label, buttonId, LayoutIds.wordKey);
    }

    private void addOperatorButton(Context context, FrameLayout keypad, char value, int buttonId) {
        addKeyButton(context, keypad, value, String.valueOf(value), buttonId, LayoutIds.operatorKey);
    }

    private void addQuoteButton(Context context, FrameLayout keypad, char value, int buttonId) {
        addKeyButton(context, keypad, value, String.valueOf(value), buttonId, LayoutIds.quoteKey);
    }

    private void addCustomButton(Context context, FrameLayout keypad, int backdrop,
                                 int buttonId, View.OnClickListener clickListener) {
        // KeyButton loads the backdrop as a bitmap icon and draws it itself; the keyBackground
        // drawable is only the button background, and its padding bounds the icon area.
        KeyButton button = new KeyButton(context, backdrop, DrawableIds.keyBackground);
        button.setId(buttonId);
        keypad.addView(button);
        button.setOnClickListener(clickListener);
    }

    /**
     * The key is inflated with a null parent, so layout parameters from the layout file are
     * dropped. placeButtonRight and placeButtonBelow later give each key an exact size and
     * position. All key kinds differ only in layoutId and share keyClickListener.
     */
    private void addKeyButton(Context context, FrameLayout keypad,
                              char value, String label,
                              int buttonId, int layoutId) {
        Button backspace =
            (Button) LayoutInflater.from(context).inflate(layoutId, null);
        backspace.setText(label);
        backspace.setTag(Character.valueOf(value));
        backspace.setId(buttonId);
        keypad.addView(backspace);
        backspace.setOnClickListener(keyClickListener);
    }

    /**
     * Called at the end of setup, after editorHost, fields and defaultContext are set, because the
     * Editor constructor builds the Inserter and an EquationWatcher from them.
     */
    private void createEditor(Context context) {
        editor = new Editor(context);
        editor.setGravity(Gravity.TOP);
        editor.setTextAppearance(context, DimenIds.editorTextAppearance);
        editor.setBackgroundResource(DrawableIds.editorBackground);
        addView(editor);
    }

    /**
     * Loads a whole script into the editor with the watcher paused, then refreshScripts ends the
     * edit and recomputes the key states. An empty or null script skips loading and only updates
     * the keys for a caret at position 0.
     */
    private void insertEquation(String equation) {
        if (!TextUtils.isEmpty(equation)) {
            editor.pauseWatcher();
            Editable script = editor.getEditableText();
            Inserter inserter = getScriptInserter();
            // A failed load clears initialEquation, so later restoreEquation calls take the empty
            // branch instead of retrying the same script.
            if (!inserter.loadScript(script, equation, defaultContext)) {
                initialEquation = null;
            }
            editor.refreshScripts();
        } else {
            updateButtonStates(editor, 0, 0);
        }
    }

    /**
     * Builds the field rows in the order given, with a header label only on the first field of
     * each run of equal entry types, and adds a final row that opens the variable picker.
     */
    private void setupFieldAdapter(List<FormField> fields) {
        List<FormData> fieldData = new ArrayList<FormData>(fields.size());
        FormData item;
        EntryType currentEntryType = null;
        Context context = getContext();
        for (FormField field: fields) {
            // A run ends whenever the type changes, so a type that reappears later gets a second
            // header; for example, types A, A, B, A give headers on rows 1, 3 and 4.
            boolean newType = currentEntryType != field.getEntryType();
            if (newType) {
                currentEntryType = field.getEntryType();
                item = new FieldItem(field, currentEntryType.getLabel(context), DrawableIds.fieldGroupIcon, false);
            } else {
                item = new FieldItem(field, null, -1, false);
            }
            fieldData.add(item);
        }
        // The picker row is a plain FormData, not a FieldItem, and the listeners below tell it
        // apart by that type alone.
        item = new FormData(context.getString(StringIds.pickerHeader),
            ResourceIds.variablePicker, context.getString(StringIds.pickerLabel),
            -1, -1, null);
        fieldData.add(item);
        EntryItem mathFields = new EntryItem(fieldData);
        // canSelect decides whether a tap goes through: a tap on the picker row opens the variable
        // popup and is refused, while field rows go through when enabled.
        fieldContent = FieldListBox.create(mathFields, false, null, new ListBox.ItemListener<ListItem<Object>>() {
            @Override
            public boolean canSelect(View view, int position, ListItem<Object> item) {
                if (!(item instanceof FieldItem)) {
                    // if this is the picker entry, go to the picker then return
                    showPicker(view);
                    return false;
                }
                return ((FormData)item).isEnabled();
            }

            @Override
            public void onItemSelected(View view, int position, ListItem<Object> item) {
                // Inserts the field's text and description at the caret with the field's type as
                // the slot type, with the watcher paused around the edit as in the other edit
                // paths.
                if (item instanceof FieldItem) {
                    FormField field = ((FieldItem)item).getField();
                    Editable script = editor.getEditableText();
                    editor.pauseWatcher();
                    Equation equation = new Equation(script, defaultContext);
                    Inserter inserter = getScriptInserter();
                    inserter.insertField(equation, field.getText(), field.getDescription(),
                        editor.getSelectionStart(), field.getFieldType(), defaultContext);
                    editor.refreshScripts();
                }
            }
        });
        // Each time the adapter changes, rows are enabled again against insertContext as
        // updateButtonStates last set it, so the list follows the caret position of the most
        // recent key-state update.
        fieldContent.setCallback(new ListBox.Callback() {
            @Override
            public void onAdapterChanged(ListBoxListener content, ListAdapter adapter) {
                for (int idx = 0; idx < adapter.getCount(); ++idx) {
                    FormData item = (FormData) adapter.getItem(idx);
                    if (item instanceof FieldItem) {
                        EntryView contentType =
                            ((FieldItem)item).getField().getFieldType();
                        // A field row is usable only when the current slot accepts the field's
                        // type.
                        item.setEnabled(insertContext.accepts(contentType));
                    } else {
                        // The picker row is disabled while insertContext is one of the three field
                        // slots that updateButtonStates can set.
                        item.setEnabled(insertContext != EntryView.PIC_FIELD
                            && insertContext != EntryView.TEXT_FIELD
                            && insertContext != EntryView.NUM_FIELD);
                    }
                }
                updateEditorVisibility();
            }

            @Override
            public void onSelectionChanged(ListBoxListener content, List<? extends ListSelection> currentSelections) {

            }

            @Override
            public void onItemsLoaded(ListBoxListener content, ListBoxItem item) {

            }
        });
        fieldList.setContent(fieldContent);
    }

    /**
     * Lists every MathCommand under its CommandGroup, walking groups and then commands in
     * declaration order. A command whose group matches no CommandGroup value is left out. Only the
     * first command of each group carries the group label; later ones pass null.
     */
    private void setupCommandAdapter() {
        List<FormData> commands = new ArrayList<FormData>(CommandGroup.values().length);
        Context context = getContext();
        for (CommandGroup group: CommandGroup.values()) {
            // One EquationModel is created per group and shared by all rows of that group.
            EquationModel model = new EquationModel(false);
            boolean first = true;
            for (MathCommand command: MathCommand.values()) {
                if (command.getGroup() == group) {
                    FormData item;
                    if (first) {
                        item = new FormData(model,
                            group.getLabel(context),
                            command.getLabel(context),
                            command.getHelpRes(),
                            command.getDetailRes(), command);
                        first = false;
                    } else item = new FormData(model,
                        null, command.getLabel(context),
                        command.getHelpRes(),
                        command.getDetailRes(), command);
                    commands.add(item);
                }
            }
        }
        FormDataList choices = new FormDataList(commands, null);
        // Selection inserts the command at the caret with its result type resolved in the caret
        // context. After refreshScripts recomputes the key states, the caret moves to the position
        // the Inserter returns.
        commandContent =  CommandListBox.create(choices, false, null, new ListBox.ItemListener<ListItem<Object>>() {
            @Override
            public boolean canSelect(View view, int position, ListItem<Object> item) {
                return ((FormData)item).isEnabled();
            }

            @Override
            public void onItemSelected(View view, int position, ListItem<Object> item) {
                Editable script = editor.getEditableText();
                editor.pauseWatcher();
                MathCommand command = (MathCommand)item.getValue();
                Equation equation = new Equation(script, defaultContext);
                Inserter inserter = getScriptInserter();
                int insertedAt = inserter.insertCommand(equation, command,
                    command.takesArgs(), true, editor.getSelectionStart(),
                    command.resolveResultType(resolveContext()), resolveContext());
                editor.refreshScripts();
                editor.setSelection(insertedAt);
            }
        }) ;
        // Once rows are loaded, each command is enabled only if its result type, resolved in the
        // caret context, is accepted in that same context.
        commandContent.setCallback(new ListBox.Callback() {
                @Override
                public void onItemsLoaded(ListBoxListener content, ListBoxItem items) {
                    int count = items.getCount();
                    for (int idx = 0; idx < count; ++idx) {
                        FormData formData = (FormData) items.getItem(idx);
                        MathCommand command = (MathCommand) formData.getValue();
                        EntryView contentType =
                                command.resolveResultType(resolveContext());
                        formData.setEnabled(isAllowedIn(contentType));
                    }
                    updateEditorVisibility();
                }

                @Override
                public void onSelectionChanged(ListBoxListener content, List<? extends ListSelection> currentSelections) {

                }

                @Override
                public void onAdapterChanged(ListBoxListener content, ListAdapter adapter) {

                }
        });
        commandList.setContent(commandContent);
    }
    /**
     * Children keep the bounds layoutChildren gave them during onMeasure; this layout pass
     * repositions nothing.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * drawHelper must be set before any KeyButton draws, so it is fetched here as the view
     * finishes inflating.
     */
    @Override
    protected void onFinishInflate() {
        drawHelper = AppSettings.getInstance();
        super.onFinishInflate();
    }

    /**
     * Takes the spec sizes whatever their mode, lays out all children, then reports the scroll
     * view's bottom as the height. The context must be an Activity, or the cast below throws
     * ClassCastException.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        measuredWidth = MeasureSpec.getSize(widthSpec);
        measuredHeight = MeasureSpec.getSize(heightSpec);
        this.measuredHeight = this.layoutChildren((Activity) this.getContext(), this.measuredWidth, this.measuredHeight);
        this.setMeasuredDimension(this.measuredWidth, this.measuredHeight);
    }

    /**
     * Splits the width into columns and places the editor, the number pad, a right-hand column of
     * six keys, two rows of symbol keys below the pad, and the two lists side by side below those.
     * With width 1080, padding 16 and spacing 8: keypadRightWidth is 262, keypadLeftWidth is (786
     * - 8) / 12 = 64, keypadWidth is 248, the right keys are 246 wide, the symbol keys 184 and the
     * lists (1080 - 48) / 2 = 516. Integer division drops remainders.
     */
    private int layoutChildren(Activity activity, int measuredWidth, int measuredHeight) {
        Resources resources = activity.getResources();
        int buttonHeight = resources.getDimensionPixelSize(DimenIds.keyHeight);
        int padding = resources.getDimensionPixelSize(DimenIds.keypadPadding);
        int spacing = resources.getDimensionPixelSize(DimenIds.keySpacing);

        int keypadRightWidth = (measuredWidth - 2 * padding) / 4;
        int keypadLeftWidth = ((3 * keypadRightWidth) - spacing) / 12;
        int keypadWidth = (4 * keypadLeftWidth) - spacing;
        int keypadRightButtonWidth = keypadRightWidth - 2 * spacing;
        int keypadLeftButtonWidth = (3 * keypadLeftWidth) - spacing;
        int listWidth = (measuredWidth - 3 * padding) / 2;

        // The editor is placed first at the top of this view; the key and list coordinates below
        // are relative to the keypad frame, which sits in the scroll view under the editor.
        layoutEditor(measuredWidth, padding);

        Rect keypadArea = new Rect(0, 0, keypadWidth, buttonHeight);
        layoutNumberPad(keypadArea, keypadWidth, padding, 0, spacing);
        // With key height 100 and spacing 8, the four pad rows start at 0, 108, 216 and 324, so
        // the pad ends at 424 and the symbol rows start at 432.
        int numberPadBottom = keypadArea.bottom + spacing;

        keypadArea.set(0, 0, keypadRightButtonWidth, buttonHeight);
        // The right column's left edge is width - padding - key width, 1080 - 16 - 246 = 818 with
        // the numbers above, and its six keys end at 640.
        stackButtonsDown(keypadArea, measuredWidth - padding
            - keypadRightButtonWidth, 0, spacing);

        keypadArea.set(0, 0, keypadLeftButtonWidth, buttonHeight);
        // Afterwards keypadArea holds the second symbol row, which ends at 640 in the example, and
        // the lists are placed below it.
        layoutButtonRows(keypadArea, padding, numberPadBottom, spacing);

        // Each list is measured at exactly listWidth with an unspecified height, so it reports its
        // full content height, and is placed padding below the last symbol row; the command list
        // starts at 2 * padding + listWidth, 548 in the example.
        fieldList.measure(MeasureSpec.makeMeasureSpec(listWidth,
            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
            MeasureSpec.UNSPECIFIED));
        fieldList.layout(padding, keypadArea.bottom + padding,
            padding + fieldList.getMeasuredWidth(),
            keypadArea.bottom + padding
                + this.fieldList.getMeasuredHeight());
        commandList.measure(MeasureSpec.makeMeasureSpec(listWidth,
            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
            MeasureSpec.UNSPECIFIED));
        commandList.layout(2 * padding + listWidth,
            keypadArea.bottom + padding, 2 * padding + listWidth
                + commandList.getMeasuredWidth(), keypadArea.bottom
                + padding + commandList.getMeasuredHeight());
        // listHeight is the keypad frame's height: the lower of the two list bottoms plus spacing.
        int listHeight = Math.max(fieldList.getBottom(), commandList.getBottom()) + spacing;

        // The scroll view starts spacing pixels below the editor and its bottom is capped at the
        // spec height, so when keys and lists need more room than is left, the frame scrolls
        // inside it.
        int availablePadHeight = editor.getBottom() + spacing;
        scrollView.measure(MeasureSpec.makeMeasureSpec(measuredWidth,
            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
            listHeight, MeasureSpec.EXACTLY));
        scrollView.layout(0, availablePadHeight, measuredWidth, Math.min(measuredHeight,
            availablePadHeight + listHeight));
        keypad.measure(MeasureSpec.makeMeasureSpec(measuredWidth,
            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
            listHeight, MeasureSpec.EXACTLY));
        keypad.layout(0, 0, measuredWidth, listHeight);
        // This bottom becomes the measured height of the whole view, and it is never more than the
        // spec height because of the cap above.
        return scrollView.getBottom();
    }

    /**
     * Places two rows of four keys: >, <, = and !=, then comma, AND, OR and quote. The
     * keypadRightWidth parameter receives padding from layoutChildren and is used as the left edge
     * of both rows; with 184-wide keys and spacing 8 the lefts are 16, 208, 400 and 592.
     */
    private void layoutButtonRows(Rect keypadArea, int keypadRightWidth,
                                  int bottom, int spacing) {
        keypadArea.offsetTo(keypadRightWidth, bottom);
        placeButtonRight(keypadArea, spacing, ResourceIds.greaterKey);
        placeButtonRight(keypadArea, spacing, ResourceIds.lessKey);
        placeButtonRight(keypadArea, spacing, ResourceIds.equalsKey);
        placeButtonRight(keypadArea, spacing, ResourceIds.notEqualsKey);

        keypadArea.offsetTo(keypadRightWidth, keypadArea.bottom + spacing);
        placeButtonRight(keypadArea, spacing, ResourceIds.commaKey);
        placeButtonRight(keypadArea, spacing, ResourceIds.andKey);
        placeButtonRight(keypadArea, spacing, ResourceIds.orKey);
        placeButtonRight(keypadArea, spacing, ResourceIds.quoteKey);
    }

    /**
     * The editor gets the full width minus padding on both sides and at most editorMaxHeight, so
     * its height follows its content up to that limit.
     */
    private int layoutEditor(int measuredWidth, int padding) {
        int availableHeight = getResources().getDimensionPixelSize(
            DimenIds.editorMaxHeight);
        editor.measure(MeasureSpec.makeMeasureSpec(measuredWidth - 2
            * padding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
            availableHeight, MeasureSpec.AT_MOST));
        int measuredHeight = editor.getMeasuredHeight();
        editor.layout(padding, padding, measuredWidth - padding,
            padding + measuredHeight);
        return measuredHeight;
    }

    /**
     * Lays out the digits in rows 7-8-9, 4-5-6 and 1-2-3, then 0 followed by the point and both
     * parentheses on the last row. The buttonHeight parameter is used as the top of the first row,
     * and layoutChildren passes 0.
     */
    private void layoutNumberPad(Rect keypadArea, int keypadWidth, int padding,
                                 int buttonHeight, int spacing) {
        keypadArea.offsetTo(padding, buttonHeight);
        placeButtonRight(keypadArea, spacing, ResourceIds.digit7Key);
        placeButtonRight(keypadArea, spacing, ResourceIds.digit8Key);
        placeButtonRight(keypadArea, spacing, ResourceIds.digit9Key);

        keypadArea.offsetTo(padding, keypadArea.bottom + spacing);
        placeButtonRight(keypadArea, spacing, ResourceIds.digit4Key);
        placeButtonRight(keypadArea, spacing, ResourceIds.digit5Key);
        placeButtonRight(keypadArea, spacing, ResourceIds.digit6Key);

        keypadArea.offsetTo(padding, keypadArea.bottom + spacing);
        placeButtonRight(keypadArea, spacing, ResourceIds.digit1Key);
        placeButtonRight(keypadArea, spacing, ResourceIds.digit2Key);
        placeButtonRight(keypadArea, spacing, ResourceIds.digit3Key);

        keypadArea.offsetTo(padding, keypadArea.bottom + spacing);
        placeButtonRight(keypadArea, spacing, ResourceIds.digit0Key);

        // After 0, the other three keys of the last row are narrowed to (2 * keypadWidth -
        // spacing) / 3; with keypadWidth 248 and spacing 8 that is 162, so they start at 272, 442
        // and 612.
        int leftOffset = keypadArea.left;
        keypadArea.set(leftOffset, keypadArea.top,
            leftOffset + ((2 * keypadWidth - spacing) / 3),
            keypadArea.bottom);

        placeButtonRight(keypadArea, spacing, ResourceIds.pointKey);
        placeButtonRight(keypadArea, spacing, ResourceIds.openParenKey);
        placeButtonRight(keypadArea, spacing, ResourceIds.closeParenKey);
    }

    /**
     * Gives the key exactly the rectangle's size and position, then shifts the rectangle right by
     * its width plus spacing for the next key, keeping its size. A key missing under this id makes
     * findViewById return null, and measure then throws.
     */
    private void placeButtonRight(Rect keypadArea, int spacing,
                                  int buttonId) {
        Button button = (Button)findViewById(buttonId);
        button.measure(MeasureSpec.makeMeasureSpec(
            keypadArea.width(),
            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
            keypadArea.height(),
            MeasureSpec.EXACTLY));
        button.layout(keypadArea.left, keypadArea.top, keypadArea.right, keypadArea.bottom);
        keypadArea.offsetTo(keypadArea.right + spacing,
            keypadArea.top);
    }

    /**
     * Same as placeButtonRight, but moves the rectangle down by its height plus spacing.
     */
    private void placeButtonBelow(Rect keypadArea, int spacing,
                                  int buttonId) {
        Button button = (Button)findViewById(buttonId);
        button.measure(MeasureSpec.makeMeasureSpec(
            keypadArea.width(),
            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
            keypadArea.height(),
            MeasureSpec.EXACTLY));
        button.layout(keypadArea.left, keypadArea.top, keypadArea.right, keypadArea.bottom);
        keypadArea.offsetTo(keypadArea.left,
            keypadArea.bottom + spacing);
    }

    /**
     * Stacks backspace, +, -, *, / and % top to bottom at the given left edge; listHeight is the
     * top of the first key, and layoutChildren passes 0.
     */
    private void stackButtonsDown(Rect keypadArea, int keypadSideLeft,
                                  int listHeight, int spacing) {
        keypadArea.offsetTo(keypadSideLeft, listHeight);
        placeButtonBelow(keypadArea, spacing, ResourceIds.backspaceKey);
        placeButtonBelow(keypadArea, spacing, ResourceIds.plusKey);
        placeButtonBelow(keypadArea, spacing, ResourceIds.minusKey);
        placeButtonBelow(keypadArea, spacing, ResourceIds.multiplyKey);
        placeButtonBelow(keypadArea, spacing, ResourceIds.divideKey);
        placeButtonBelow(keypadArea, spacing, ResourceIds.percentKey);
    }

    /**
     * Reloads the script given to setup, or only refreshes the keys if that script was empty or
     * failed to load earlier.
     */
    public void restoreEquation() {
        insertEquation(initialEquation);
    }

    protected boolean isAllowedIn(EntryView contentType) {
        return resolveContext().accepts(contentType);
    }

    /**
     * The caret context when one is known, otherwise the context given to setup.
     */
    private EntryView resolveContext() {
        return currentContext != null ? currentContext : defaultContext;
    }

    /**
     * Only hides the soft keyboard for the editor.
     */
    public void updateEditorVisibility() {
        ViewUtils.hideKeyboard(editor);
    }

    private void setButtonEnabled(int id, boolean enabled) {
        View button = findViewById(id);
        if (button != null) button.setEnabled(enabled);
    }

    /**
     * The id must belong to a ListBox; this toggles it and shows the enabled or disabled title
     * span.
     */
    private void setLabelEnabled(int id, boolean enabled, SpannedString enabledTitle, SpannedString disabledTitle) {
        ListBox label = (ListBox)findViewById(id);
        if (label != null) {
            label.setEnabled(enabled);
            if (enabled) label.setText(enabledTitle);
            else label.setText(disabledTitle);
        }
    }

    /**
     * Recomputes which keys and lists are usable from the Inserter's suggestions at the caret, and
     * does nothing while a range is selected. Each key is enabled when any of its matching
     * suggestions is present. As a side effect it updates currentContext and insertContext, which
     * the two lists read.
     */
    private void updateButtonStates(EditText editor, int selectionStart, int selectionEnd) {
        if (selectionStart == selectionEnd) {
            Set<Suggestion> optional;
            CharSequence script = editor.getText();
            Inserter inserter = getScriptInserter();
            try {
                optional = inserter.getSuggestions(
                    new Equation(script.toString(), defaultContext), selectionStart, defaultContext);
                // The caret context also drives resolveContext, which the command list uses to
                // enable commands.
                currentContext = inserter.getContextAt(selectionStart, defaultContext);
                if (currentContext == EntryView.PARENT) currentContext = defaultContext;
            } catch (IllegalStateException e) {
                editor.setSelection(
                    Math.min(inserter.findValidPosition(selectionStart), editor.getText().length()));
                return;
            }
            // Backspace depends only on whether the Inserter can delete at the caret, not on the
            // suggestions.
            setButtonEnabled(ResourceIds.backspaceKey,
                inserter.canDelete(selectionStart, defaultContext));
            // Minus is enabled where the suggestions allow MINUS_c, a new number value or a
            // numeric operator.
            setButtonEnabled(ResourceIds.minusKey,
                optional.contains(Suggestion.MINUS_c)
                || optional.contains(Suggestion.NEW_NUM_VALUE_v)
                || optional.contains(Suggestion.NUM_OP_v));
            boolean numericOp = optional.contains(Suggestion.NUM_OP_v);
            // Plus is allowed for a numeric or a text operator, while times, divide and percent
            // need a numeric operator. numericOp is then reused for each later key group.
            boolean stringOp = numericOp
                || optional.contains(Suggestion.TEXT_OP_v);
            setButtonEnabled(ResourceIds.plusKey, stringOp);
            setButtonEnabled(ResourceIds.multiplyKey, numericOp);
            setButtonEnabled(ResourceIds.divideKey, numericOp);
            setButtonEnabled(ResourceIds.percentKey, numericOp);
            numericOp = optional.contains(Suggestion.BOOL1_OP_v);
            setButtonEnabled(ResourceIds.notEqualsKey, numericOp);
            setButtonEnabled(ResourceIds.greaterKey, numericOp);
            setButtonEnabled(ResourceIds.lessKey, numericOp);
            numericOp = optional.contains(Suggestion.BOOL_SEP_c)
                || optional.contains(Suggestion.OW_BOOL_SEP_f);
            setButtonEnabled(ResourceIds.andKey, numericOp);
            setButtonEnabled(ResourceIds.orKey, numericOp);
            numericOp = optional.contains(Suggestion.EQUALS_c)
                || optional.contains(Suggestion.BOOL2_OP_v)
                || optional.contains(Suggestion.OW_BOOL_OP1_f);
            setButtonEnabled(ResourceIds.equalsKey, numericOp);
            setButtonEnabled(ResourceIds.commaKey,
                optional.contains(Suggestion.COMMA_c));

            numericOp = optional.contains(Suggestion.POINT_c)
                || optional.contains(Suggestion.NEW_NUM_VALUE_v);
            setButtonEnabled(ResourceIds.pointKey, numericOp);

            setButtonEnabled(ResourceIds.openParenKey,
                optional.contains(Suggestion.START_PREN_c));
            setButtonEnabled(ResourceIds.closeParenKey,
                optional.contains(Suggestion.END_PREN_c));

            numericOp = optional.contains(Suggestion.DIGIT_c)
                || optional.contains(Suggestion.NEW_NUM_VALUE_v);
            setButtonEnabled(ResourceIds.digit0Key, numericOp);
            setButtonEnabled(ResourceIds.digit1Key, numericOp);
            setButtonEnabled(ResourceIds.digit2Key, numericOp);
            setButtonEnabled(ResourceIds.digit3Key, numericOp);
            setButtonEnabled(ResourceIds.digit4Key, numericOp);
            setButtonEnabled(ResourceIds.digit5Key, numericOp);
            setButtonEnabled(ResourceIds.digit6Key, numericOp);
            setButtonEnabled(ResourceIds.digit7Key, numericOp);
            setButtonEnabled(ResourceIds.digit8Key, numericOp);
            setButtonEnabled(ResourceIds.digit9Key, numericOp);

            // The command list needs room for a new number or text value; the field list also
            // accepts a text, number or picture field slot.
            numericOp = optional.contains(Suggestion.NEW_NUM_VALUE_v)
                || optional.contains(Suggestion.NEW_TEXT_VALUE_v);
            setLabelEnabled(ResourceIds.commandList, numericOp, commandPickTitle, commandPickHint);

            numericOp = numericOp
                || optional.contains(Suggestion.TEXT_FIELD_v)
                || optional.contains(Suggestion.NUM_FIELD_v)
                || optional.contains(Suggestion.PIC_FIELD_v);
            setLabelEnabled(ResourceIds.fieldList, numericOp, fieldPickTitle, fieldPickHint);

            // insertContext starts as the caret context and is replaced by a field slot when one
            // is suggested. Slots are checked in the order picture, number, text, so a picture
            // slot wins when several are suggested.
            insertContext = currentContext;

            if (optional.contains(Suggestion.PIC_FIELD_v)) {
                insertContext = EntryView.PIC_FIELD;
            } else if (optional.contains(Suggestion.NUM_FIELD_v)) {
                insertContext = EntryView.NUM_FIELD;
            } else if (optional.contains(Suggestion.TEXT_FIELD_v)) {
                insertContext = EntryView.TEXT_FIELD;
            }

            numericOp = optional.contains(Suggestion.NEW_TEXT_VALUE_v);
            setButtonEnabled(ResourceIds.quoteKey, numericOp);

            // All-text mode follows the ALL_TEXT_c suggestion on every update, showing or hiding
            // the soft keyboard to match.
            if (optional.contains(Suggestion.ALL_TEXT_c)) {
                enterAllText();
            } else {
                exitAllText();
            }
        }
    }

    private void enterAllText() {
        allTextMode = true;
        ViewUtils.showKeyboard(editor);
    }

    private void exitAllText() {
        allTextMode = false;
        updateEditorVisibility();
    }

    /**
     * Callback for the variable list opened by requestPick; returning Unit fits the Kotlin
     * function type expected there. The work is posted to the view's message queue, so it runs
     * after this callback has returned.
     */
    private Unit afterPick(View view, PopupItem item, List arguments) {
        post(() -> onPickSelected(view, item));
        return Unit.INSTANCE;
    }

    /**
     * Opens the variable list for editorHost. When the list reports back, afterPick and
     * onPickSelected close the picker popup and open it again. It is reached from the import
     * dialog's callback in onItemChosen.
     */
    private void requestPick(View view, PopupItem item) {
        GroupVarManager.INSTANCE.showVariableList(editorHost, false,
            null, null, c -> afterPick(view, item, c));
    }

    /**
     * Handles a tap in the variable popup by the chosen row's type: 0 inserts a DataVariable with
     * its control as the slot type, 2 opens an ImportDialog, 4 inserts the row's text as a text
     * variable, and other types do nothing. Rows 0 and 4 dismiss the popup before editing.
     */
    private Unit onItemChosen(View view, PopupItem item, Integer position, Boolean b) {
        ListItem selected = (ListItem) ((ListSource) item).getItem(position);
        switch (selected.getType()) {
            case 0 -> {
                DataVariable field = (DataVariable)selected.getValue();
                PopupViewLayout.of(view).dismiss();
                Editable script = editor.getEditableText();
                editor.pauseWatcher();
                Equation equation = new Equation(script, defaultContext);
                Inserter inserter = getScriptInserter();
                inserter.insertVariable(equation, field.getName(),
                    editor.getSelectionStart(), field.getControl(), defaultContext);
                editor.refreshScripts();
            }
            // The dialog's callback opens the variable list, which in turn reopens the picker
            // after a choice is made.
            case 2 -> new ImportDialog(editorHost, () -> requestPick(view, item)).show();
            case 4 -> {
                String name = selected.getText().toString();
                PopupViewLayout.of(view).dismiss();
                Editable script = editor.getEditableText();
                editor.pauseWatcher();
                Equation equation = new Equation(script, defaultContext);
                Inserter inserter = getScriptInserter();
                inserter.insertVariable(equation, name,
                    editor.getSelectionStart(), EntryView.TEXT, defaultContext);
                editor.refreshScripts();
            }
            default -> {
            }
        }
        return Unit.INSTANCE;
    }

    private void showPicker(View view) {
        GroupVarManager.INSTANCE.showVariablePopup(editorHost, view, false,
            null, null, (p, i, b) -> onItemChosen(view, p, i, b));
    }

    /**
     * Closes the popup that the item belongs to and opens the picker again at the same anchor
     * view.
     */
    private void onPickSelected(View view, PopupItem item) {
        PopupViewLayout.of(view).closePopup(item.getPopupId());
        showPicker(view);
    }

    /**
     * Built once; the group's variables and the fields are read at that moment, so setup must
     * store editorHost and fields before the first call, which the Editor constructor makes.
     */
    private Inserter getScriptInserter() {
        if (scriptInserter == null) scriptInserter = new Inserter(getContext(),
            GroupVarManager.INSTANCE.getVariables(editorHost.group), fields);
        return scriptInserter;
    }

    /**
     * buildScript gives null for an empty editor and otherwise the result of findError. An empty
     * result hides the keyboard and returns true, while a non-empty one is shown through the
     * application's showText and returns false.
     */
    public boolean submitEquation(Activity activity) {
        String script = buildScript();
        if (TextUtils.isEmpty(script)) {
            updateEditorVisibility();
            return true;
        }
        ((GarvalioApp) activity.getApplication()).showText(script, 0);
        return false;
    }

    /**
     * Must be called before the view is measured or any key is pressed. The host, fields and
     * contexts are stored first and the lists filled; the editor is created last because its
     * constructor needs the Inserter, which needs editorHost and fields.
     */
    public void setup(FormContext editorHost, String script,
                      List<FormField> fields,
                      String variables, EntryView defaultEntry) {
        this.editorHost = editorHost;
        this.fields = fields;
        this.initialEquation = script;
        this.defaultContext = defaultEntry;
        insertContext = defaultEntry;
        fieldPickTitle = SpannableKt.createErrorSpan("Pick Field");
        fieldPickHint = SpannableKt.createGrayedSpan("Pick Field");
        commandPickTitle = SpannableKt.createErrorSpan("Pick Command");
        commandPickHint = SpannableKt.createGrayedSpan("Pick Command");
        setupFieldAdapter(fields);
        setupCommandAdapter();
        createEditor(getContext());
    }

    /**
     * Returns null without calling the Inserter when the editor is empty.
     */
    public String buildScript() {
        Editable editable = editor.getText();
        return editable.length() > 0 ? getScriptInserter().findError(null, new Equation(editable, defaultContext)) : null;
    }

    /**
     * The raw editor text, whether or not it passes findError.
     */
    public String getEquation() {
        return editor.getText().toString();
    }

    /**
     * EditText whose hardware keys and the on-screen keys all edit through the Inserter. The
     * EquationWatcher is paused with pauseWatcher before each edit and resumed by refreshScripts,
     * which also updates the key states.
     */
    private class Editor extends EditText {

        KeyHandler keyListener;
        EquationWatcher watcher;

        @SuppressLint("NewApi")
        Editor(Context context) {
            super(context);
            // The custom KeyListener replaces the default text input, so printable keys go to the
            // Inserter instead of being written into the Editable directly.
            setKeyListener(keyListener = new KeyHandler());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setTextIsSelectable(true);
            }
            // getScriptInserter works here because setup stores editorHost and fields before it
            // creates the editor.
            addTextChangedListener(watcher = new EquationWatcher
                (MathView.this.getScriptInserter(), this, defaultContext));
        }

        /**
         * Inserts one keypad character: most characters go to the position adjustPosition picks,
         * while the quote goes to the raw caret. The caret is clamped to the equation length, so a
         * returned position of 12 in a 10-character equation puts it at 10.
         */
        void insertChar(char c) {
            pauseWatcher();
            Inserter inserter = MathView.this.getScriptInserter();
            int selection = getSelectionStart();
            int placedAt;
            Equation equation = new Equation(getEditableText(), defaultContext);
            if (c == '\u201c') {
                placedAt = inserter.insertChar(equation, c, selection, defaultContext);
            } else placedAt = inserter.insertChar(equation, c, inserter.adjustPosition(equation, selection, defaultContext), defaultContext);
            setSelection(placedAt > equation.length() ? equation.length() : placedAt);
            this.refreshScripts();
            invalidate();
        }

        /**
         * Builds a delete key-down event and passes it to the EditText's onKeyDown, which hands it
         * to KeyHandler just as a hardware delete key would be.
         */
        void backspace() {
            onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }

        /**
         * Ends the edit begun by pauseWatcher, then recomputes the key states for the current
         * selection.
         */
        void refreshScripts() {
            watcher.endEdit();
            updateButtonStates(this, getSelectionStart(), getSelectionEnd());
        }

        /**
         * A null watcher counts as editing, so selection changes that arrive before the
         * constructor assigns it do not reach updateButtonStates.
         */
        boolean isWatching() {
            return watcher != null ? watcher.isEditing() : true;
        }

        void pauseWatcher() {
            watcher.beginEdit();
        }

        /**
         * Updates the keys only while no edit is in progress; during an edit, refreshScripts does
         * the update once the edit ends.
         */
        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            if (!this.isWatching()) {
                updateButtonStates(this, selStart, selEnd);
            }
        }

        @Override
        protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
        }

        /**
         * Handles hardware keys and the built delete event from backspace. Characters go through
         * the Inserter, while navigation and back keys fall through to the default EditText
         * handling.
         */
        private class KeyHandler implements KeyListener {

            /**
             * Set by onKeyDown for delete, navigation keys and successfully typed characters, and
             * returned by onKeyUp; other down events leave the previous value.
             */
            boolean handledKey;

            @Override
            public void clearMetaKeyState(View view, Editable content,
                                          int states) {

            }

            /**
             * From Honeycomb on the type is always TYPE_CLASS_TEXT; before that it is TYPE_NULL
             * unless all-text mode is on.
             */
            @Override
            public int getInputType() {
                if (allTextMode) {
                    return InputType.TYPE_CLASS_TEXT;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    return InputType.TYPE_CLASS_TEXT;
                } else return InputType.TYPE_NULL;
            }

            @Override
            public boolean onKeyDown(View view, Editable content,
                                     int keyCode, KeyEvent event) {
                int position = getSelectionStart();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL:
                        handledKey = true;
                        pauseWatcher();
                        int adjust = getScriptInserter().deleteAt(content, position, defaultContext);
                        // deleteAt returns how far the caret should move, and that offset is added
                        // to the current selection start.
                        setSelection(getSelectionStart() + adjust);
                        refreshScripts();
                        return true;

                    // Returning false lets the EditText's default handling move the caret or
                    // handle back.
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        handledKey = false;
                        return false;

                    // Any other key with a printable character is typed through the Inserter at
                    // the caret. The key is consumed even when it has no character or the Inserter
                    // rejects it.
                    default:
                        int key = event.getUnicodeChar();
                        if (key > 0) {
                            try {
                                pauseWatcher();
                                Inserter inserter = getScriptInserter();
                                inserter.typeChar((char) key,
                                        new Equation(content, defaultContext),
                                        position, defaultContext);
                                refreshScripts();
                                handledKey = true;
                            } catch (InvalidParameterException e) {
                                refreshScripts();
                            }
                        }
                        return true;
                }
            }

            /**
             * Consumes every multiple-key event, so such input never reaches the text.
             */
            @Override
            public boolean onKeyOther(View view, Editable content,
                                      KeyEvent event) {
                return true;
            }

            @Override
            public boolean onKeyUp(View view, Editable content, int keyCode,
                                   KeyEvent event) {
                return handledKey;
            }
        }
    }

    /**
     * Button that draws its bitmap icon inside the background's padding area before the normal
     * Button drawing.
     */
    public class KeyButton extends Button {
        private Rect bounds;
        private Bitmap icon;
        private Rect padding;
        private char charValue;
        private String label;

        public KeyButton(Context context, int backdrop, int style) {
            super(context);
            bounds = new Rect();
            padding = new Rect();
            // The backdrop id must name a bitmap drawable, or this cast throws ClassCastException.
            icon = ((BitmapDrawable) context.getResources().getDrawable(backdrop)).getBitmap();
            setBackgroundResource(style);
        }

        public char getChar() {
            return charValue;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Paint paint = drawHelper.getTextPaint();
            getBackground().getPadding(padding);
            // The drawing area is the laid-out size minus the background padding: a 246-pixel-wide
            // key has a bounds width of 245, so padding of 12 on each side leaves 221.
            int width = bounds.width() - (padding.left + padding.right);
            int height = bounds.height() - (padding.top + padding.bottom);
            int x = padding.left;
            int y = padding.top;
            if (icon != null) {
                AppSettings.drawBitmap(canvas, icon, x,
                    width, y, height);
            } else if (label != null) {
                AppSettings.drawText(canvas, paint, label, x,
                    width, y, height);
            }
            super.onDraw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Bounds are kept in the button's own coordinates, one pixel smaller than its size in
            // each direction.
            bounds.set(0, 0, right - left - 1, bottom - top - 1);
            super.onLayout(changed, left, top, right, bottom);
        }
    }
}
