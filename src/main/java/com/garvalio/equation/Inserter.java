package com.garvalio.equation;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;

import com.garvalio.common.FormField;
import com.garvalio.common.MathCommand;
import com.garvalio.data.FormContext;
import com.garvalio.formula.node.OperatorToken;
import com.garvalio.formula.node.TextNode;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;
import com.garvalio.runtime.DataVariable;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Edits the text of an equation for the equation screen: puts numbers, operators, functions,
 * fields and variables at the caret, deletes whole names, and tells which keys fit at a place.
 * Fields are written [name], variables $`name`, text between quotes.
 */
public class Inserter {
    private final Map<String, DataVariable> variables;
    private final List<FormField> fields;
    /** Holds the tokens of the text last read by getSuggestions or a position query. */
    private final EquationParser parser;
    private String parsedText;
    private EntryView parsedType;

    public Inserter(Context context, Map<String, DataVariable> variables, List<FormField> fields) {
        this.variables = variables;
        this.fields = fields;
        this.parser = new EquationParser(fields, variables);
    }

    /** The equation's text for a view; the text as it is when it does not read as an equation. */
    public static Editable toEditable(Context context, String equation, Map<String, DataVariable> variables,
                                      List<FormField> fields, CommandSource source, EntryView type) {
        Editable editable = new SpannableStringBuilder();
        Inserter inserter = new Inserter(context, variables, fields);
        inserter.loadScript(editable, equation, type);
        return editable;
    }

    private void read(CharSequence text, EntryView type) {
        String value = text.toString();
        if (!value.equals(parsedText) || type != parsedType) {
            parser.setParseInput(new ParseInput(value, type));
            parsedText = value;
            parsedType = type;
        }
    }

    /**
     * Puts the equation into the script. Returns false when it does not read as a valid
     * equation of the type; the text is put in all the same.
     */
    public boolean loadScript(Editable script, String equation, EntryView type) {
        String text = equation == null ? "" : equation;
        if (!text.equals(script.toString())) {
            script.replace(0, script.length(), text);
        }
        return findError(null, new Equation(text, type)) == null;
    }

    /** The message of the equation's fault; null when it is a valid equation. */
    public String findError(FormContext formContext, Equation equation) {
        EquationParser check = new EquationParser(fields, variables);
        try {
            check.parseInto(null, DataEvent.EventPhase.MAIN, new ParseInput(equation.toString(), equation.getType()));
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        return check.validateEquation(check.getRootNode());
    }

    public Set<Suggestion> getSuggestions(Equation equation, int position, EntryView type) {
        read(equation.getText(), type);
        return parser.getSuggestions(position, type);
    }

    /** The kind of value expected at the position of the text last read. */
    public EntryView getContextAt(int position, EntryView type) {
        return parser.resolveResultType(position, type);
    }

    public boolean canDelete(int position, EntryView type) {
        return position > 0 && parsedText != null && position <= parsedText.length();
    }

    private boolean isInsideItem(int position) {
        if (parsedText == null || position <= 0 || position >= parsedText.length()) {
            return false;
        }
        OperatorKind at = parser.getTokenAt(position);
        OperatorKind before = parser.getTokenAt(position - 1);
        return isItemPart(at) && isItemPart(before) && !isItemEnd(before) && !isItemStartOnly(at);
    }

    private static boolean isItemPart(OperatorKind token) {
        String name = token.name();
        return token.isFunctionName() || name.endsWith("_NAME") || name.endsWith("_START") && !name.startsWith("START")
                || (name.endsWith("_END") && !name.startsWith("END") && !token.isParenEnd());
    }

    private static boolean isItemEnd(OperatorKind token) {
        return token.name().endsWith("_END");
    }

    private static boolean isItemStartOnly(OperatorKind token) {
        return token.name().endsWith("_START") && !token.isFunctionName();
    }

    /** The nearest place at or after the position that is not inside a name. */
    public int findValidPosition(int position) {
        while (isInsideItem(position)) {
            position++;
        }
        return position;
    }

    /** Moves a position inside a name, a field or a function's name to its end. */
    public int adjustPosition(Equation equation, int position, EntryView type) {
        read(equation.getText(), type);
        return findValidPosition(position);
    }

    /** Puts a key of the keypad at the position; returns where the caret goes. */
    public int insertChar(Equation equation, char c, int position, EntryView type) {
        switch (c) {
            case TextNode.QUOTE_OPEN:
                equation.insert(position, "" + TextNode.QUOTE_OPEN + TextNode.QUOTE_CLOSE);
                return position + 1;
            case '!':
                return equation.insert(position, "!=");
            default:
                return equation.insert(position, String.valueOf(c));
        }
    }

    /** Puts a typed character at the position; characters no equation holds are refused. */
    public void typeChar(char c, Equation equation, int position, EntryView type) {
        read(equation.getText(), type);
        OperatorKind before = position > 0 ? parser.getTokenAt(position - 1) : OperatorKind.EMPTY;
        boolean inText = before == OperatorKind.QUOTE_START || before == OperatorKind.TEXT
                || (before.name().endsWith("_NAME") || before.name().endsWith("_START")) && isInsideItem(position);
        if (!inText && !(Character.isLetterOrDigit(c) || " +-*/%().,<>=!&|[]$`\"\u201c\u201d\u00d7\u00f7?_".indexOf(c) >= 0)) {
            throw new InvalidParameterException("Not part of an equation: " + c);
        }
        if (c == TextNode.QUOTE_OPEN && !inText) {
            insertChar(equation, c, position, type);
        } else {
            equation.insert(position, String.valueOf(c));
        }
    }

    /**
     * Deletes what stands before the position: a whole field, variable or function name, else one
     * character. Returns how far the caret must still move.
     */
    public int deleteAt(Editable content, int position, EntryView type) {
        if (position <= 0 || position > content.length()) {
            return 0;
        }
        read(content, type);
        int start = position - 1;
        int end = position;
        OperatorKind token = parser.getTokenAt(start);
        if (token.isFunctionName() || token.isParenStart() && start > 0 && parser.getTokenAt(start - 1).isFunctionName()) {
            // a function goes as a whole, its arguments included
            while (start > 0 && parser.getTokenAt(start - 1).isFunctionName()) {
                start--;
            }
            int paren = start;
            while (paren < content.length() && parser.getTokenAt(paren).isFunctionName()) {
                paren++;
            }
            end = paren;
            if (paren < content.length() && parser.getTokenAt(paren).isParenStart()) {
                int close = parser.findMatchingClose(paren);
                end = parser.getTokenAt(close).isParenEnd() ? close + 1 : paren + 1;
            }
        } else if (isItemPart(token)) {
            while (start > 0 && !parser.getTokenAt(start).name().endsWith("_START") && isItemPart(parser.getTokenAt(start - 1))) {
                start--;
            }
            while (end < content.length() && !parser.getTokenAt(end - 1).name().endsWith("_END")
                    && isItemPart(parser.getTokenAt(end))) {
                end++;
            }
        }
        content.delete(start, end);
        int caret = Selection.getSelectionStart(content);
        return caret < 0 ? 0 : start - caret;
    }

    /** Puts text as it is at the equation's cursor. */
    public void insertText(Equation equation, String text, EntryView type) {
        if (text != null) {
            equation.insert(equation.cursorPosition(), text);
        }
    }

    public void insertSymbol(Equation equation, char symbol, EntryView type) {
        equation.insert(equation.cursorPosition(), String.valueOf(symbol));
    }

    public void insertOperator(Equation equation, OperatorToken.Operator operator, EntryView type) {
        equation.insert(equation.cursorPosition(), " " + operator.getSymbol() + " ");
    }

    /**
     * Writes a function's name and opening bracket at the position. complete also writes the
     * commas between its arguments and its closing bracket. Returns the place of its first
     * argument.
     */
    public int insertFunction(Equation equation, MathCommand command, boolean hasArguments, boolean complete,
                              int position, EntryView resultType, EntryView type) {
        int caret = equation.insert(position, command.keyword + "(");
        if (!hasArguments || complete) {
            StringBuilder rest = new StringBuilder();
            for (int i = 1; i < command.argCount(); i++) {
                rest.append(", ");
            }
            int end = equation.insert(caret, rest.append(')'));
            if (!hasArguments) {
                return end;
            }
            equation.setCursor(caret);
        }
        return caret;
    }

    /** Puts a function from the function list at the position; returns where the caret goes. */
    public int insertCommand(Equation equation, MathCommand command, boolean hasArguments, boolean complete,
                             int position, EntryView resultType, EntryView type) {
        return insertFunction(equation, command, hasArguments, complete, position, resultType, type);
    }

    /** Puts [name] of a field at the position. */
    public void insertField(Equation equation, String name, String description, int position,
                            EntryView fieldType, EntryView type) {
        equation.insert(position, "[" + name + "]");
    }

    /** Puts $`name` of a variable at the position. */
    public void insertVariable(Equation equation, String name, int position, EntryView control, EntryView type) {
        equation.insert(position, "$`" + name + "`");
    }
}
