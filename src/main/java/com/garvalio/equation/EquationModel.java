/*
 * Turns an equation's text into a node tree and a per-character token array in one
 * recursive-descent pass. read resets the shared cursor pos and the token slots, then
 * parseSequence alternates parseOperand and parseOperator. Operands recurse into brackets,
 * function arguments, fields, variables, numbers and quoted text, and every consumed character is
 * marked through mark. The expected value kind is passed down each call and checked with
 * EntryView.accepts. In strict mode a fault is rethrown after the token array is completed; in
 * lenient mode the partial tree is kept and the fault is dropped.
 */
package com.garvalio.equation;

import com.garvalio.common.FormField;
import com.garvalio.common.ItemDataSet;
import com.garvalio.common.MathCommand;
import com.garvalio.formula.node.ArgumentNode;
import com.garvalio.formula.node.ArgumentNodeHolder;
import com.garvalio.formula.node.EquationNode;
import com.garvalio.formula.node.FieldNode;
import com.garvalio.formula.node.FunctionNode;
import com.garvalio.formula.node.NumberNode;
import com.garvalio.formula.node.OperatorToken;
import com.garvalio.formula.node.TextNode;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;
import com.garvalio.runtime.DataVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the text of an equation as the user types it: numbers, quoted text, [field] names,
 * $`variable` names, operators, brackets and the functions MathCommand lists. It gives every
 * character its token (the array ends with END) and builds the node tree that evaluates it.
 * A fault in the text is an IllegalArgumentException with the message to show.
 */
class EquationModel {
    /**
     * Used for any fault without a more specific message: an unexpected character where an operand
     * or operator should start, a stray ',' left over, or a sequence ending right after an
     * operator.
     */
    static final String NOT_VALID = "The equation is not valid.";

    /** One token per character of the last text read, then END. */
    OperatorKind[] tokens;
    /**
     * Filled in place by each read rather than recreated, so a caller keeping this object sees the
     * newest root.
     */
    final ParseTree tree = new ParseTree();

    /**
     * Any of these may be null; findField, parseField and parseVariable then find nothing.
     */
    private final CommandSource source;
    private final List<FormField> fields;
    private final Map<String, DataVariable> variables;

    /**
     * Per-read state: each read overwrites the text, the next unread index and the token slots, so
     * one model reads one equation at a time.
     */
    private String text;
    private int pos;
    private OperatorKind[] toks;
    /**
     * Set only inside parse(ItemDataSet, ...) and cleared in its finally block, so listeners are
     * added only during that call.
     */
    private ItemDataSet listener;
    private DataEvent.EventPhase phase;
    /** While reading an equation being typed, empty values are let pass. */
    private boolean lenient;

    EquationModel(CommandSource source, List<FormField> fields, Map<String, DataVariable> variables) {
        this.source = source;
        this.fields = fields;
        this.variables = variables;
    }

    /** The root of the last equation read, and its top level values and operators. */
    static final class ParseTree {
        /**
         * Null after a strict read that failed; after a lenient read it holds whatever was built
         * before the fault.
         */
        private ArgumentNode root;

        EquationNode getRoot() {
            return root;
        }

        ArrayList<EquationNode> getChildren() {
            return root == null ? new ArrayList<EquationNode>() : root.getChildren();
        }
    }

    /** Reads the equation for the data set, which is told when a field or variable it reads changes. */
    void parse(ItemDataSet set, DataEvent.EventPhase phase, ParseInput input) {
        listener = set;
        this.phase = phase;
        try {
            read(input, true);
        } finally {
            listener = null;
        }
    }

    /** Reads the equation of a field's formula. */
    void parse(DataEvent event, DataEvent.EventPhase phase, ParseInput input) {
        // listener is only set inside the other parse and reset in its finally block, so it is
        // null here and no field or variable gets a listener.
        this.phase = phase;
        read(input, true);
    }

    /** Reads the tokens of an equation being typed; an unfinished equation is no fault here. */
    void setInput(ParseInput input) {
        read(input, false);
    }

    private void read(ParseInput input, boolean strict) {
        text = input.getFormula();
        lenient = !strict;
        pos = 0;
        // One slot per character plus one; for "1+" the array has three slots and slot 2 holds END
        // for the place after the last character.
        toks = new OperatorKind[text.length() + 1];
        toks[text.length()] = OperatorKind.END;
        ArgumentNode root = new ArgumentNode(false);
        try {
            // parseSequence stops early at a ')' or ',', so leftover text means a stray bracket
            // (named in the message) or a stray comma (NOT_VALID).
            parseSequence(root, topType(input.getType()));
            if (pos < text.length()) {
                fail(text.charAt(pos) == ')' ? "There is a ) without its (." : NOT_VALID);
            }
            tree.root = root;
        } catch (IllegalArgumentException e) {
            // A strict failure drops the tree but still completes the tokens before rethrowing, so
            // tokens matches the text just read either way.
            tree.root = strict ? null : root;
            if (strict) {
                finishTokens();
                throw e;
            }
        }
        finishTokens();
    }

    private void finishTokens() {
        // Slots mark never reached, such as characters after a fault, become WHITE_SPACE or TEXT.
        // The END slot is never null, so charAt is never asked for the index past the text.
        for (int i = 0; i < toks.length; i++) {
            if (toks[i] == null) {
                toks[i] = Character.isWhitespace(text.charAt(i)) ? OperatorKind.WHITE_SPACE : OperatorKind.TEXT;
            }
        }
        tokens = toks;
    }

    private static EntryView topType(EntryView type) {
        if (type == null) {
            return EntryView.BOOLEAN;
        }
        // Field kinds collapse through valueKind: TEXT_FIELD and PIC_FIELD read as TEXT, NUM_FIELD
        // as NUMBER; BOOLEAN, PARENT, FIELD and NONE fall back to BOOLEAN.
        switch (type.valueKind()) {
            case NUMBER:
                return EntryView.NUMBER;
            case TEXT:
                return EntryView.TEXT;
            default:
                return EntryView.BOOLEAN;
        }
    }

    private static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    private boolean atEnd() {
        return pos >= text.length();
    }

    private char peek() {
        // Returns char 0 at the end so callers compare without a bounds check; 0 is no digit,
        // letter or bracket, so it matches none of the tests made on it.
        return atEnd() ? 0 : text.charAt(pos);
    }

    private void mark(OperatorKind kind) {
        // The only step that moves pos forward, so each consumed character gets exactly one token.
        toks[pos++] = kind;
    }

    private void skipSpaces() {
        while (!atEnd() && Character.isWhitespace(text.charAt(pos))) {
            mark(OperatorKind.WHITE_SPACE);
        }
    }

    /** Values joined by operators, up to the end, a ')' or a ','. */
    private void parseSequence(ArgumentNode into, EntryView type) {
        while (true) {
            skipSpaces();
            // Example: "1 + 2" adds NumberNode, OperatorToken, NumberNode; "1 +" fails with
            // NOT_VALID even when lenient, because into is already non-empty. Only a wholly empty
            // sequence passes leniently.
            if (atEnd() || peek() == ')' || peek() == ',') {
                if (lenient && into.isEmpty()) {
                    return;
                }
                fail(into.isEmpty() ? "A value is missing." : NOT_VALID);
            }
            EquationNode operand = parseOperand(type);
            into.add(operand);
            skipSpaces();
            if (atEnd() || peek() == ')' || peek() == ',') {
                // Returns with the ')' or ',' unread; the caller checks and marks it.
                return;
            }
            into.add(parseOperator(type, operand));
        }
    }

    private OperatorToken parseOperator(EntryView type, EquationNode before) {
        OperatorToken.Companion ops = OperatorToken.companion;
        OperatorToken.Operator op;
        // NUMBER and TEXT accept only their own operator set; every other kind tries the boolean
        // sets first, then a numeric or text operator chosen by whether the left operand is text.
        switch (type) {
            case NUMBER:
                op = ops.parseOperator(text, pos, OperatorKind.NUM_OP);
                if (op != null) {
                    mark(OperatorKind.NUM_OP);
                    return new OperatorToken(op);
                }
                break;
            case TEXT:
                op = ops.parseOperator(text, pos, OperatorKind.TEXT_OP);
                if (op != null) {
                    mark(OperatorKind.TEXT_OP);
                    return new OperatorToken(op);
                }
                break;
            default:
                op = ops.parseOperator(text, pos, OperatorKind.BOOL1_OP);
                if (op != null) {
                    mark(OperatorKind.BOOL1_OP);
                    // The second character of a multi-character symbol gets its own token,
                    // BOOL2X_OP or BOOL2_OP as the operator's secondary type says.
                    if (op.getSymbol().length() > 1) {
                        mark(op.getSecondaryType() == OperatorKind.BOOL2X_OP ? OperatorKind.BOOL2X_OP : OperatorKind.BOOL2_OP);
                    }
                    return new OperatorToken(op);
                }
                op = ops.parseOperator(text, pos, OperatorKind.BOOL1_ONLY_OP);
                if (op == null) {
                    op = ops.parseOperator(text, pos, OperatorKind.BOOL_SEP_OP);
                }
                if (op != null) {
                    // These operators take the single token the operator itself reports as its
                    // primary type.
                    mark(op.getPrimaryType());
                    return new OperatorToken(op);
                }
                OperatorKind kind = before.isText() ? OperatorKind.TEXT_OP : OperatorKind.NUM_OP;
                op = ops.parseOperator(text, pos, kind);
                if (op != null) {
                    mark(kind);
                    return new OperatorToken(op);
                }
                break;
        }
        // Reached when no set matches; pos has not moved, so nothing of the bad operator is
        // marked.
        fail(NOT_VALID);
        return null;
    }

    private EquationNode parseOperand(EntryView type) {
        char c = peek();
        // A '-' starts a number only when a digit or '.' follows at once: "-5" and "-.5" are
        // numbers, while "- 5" or "-x" fall through and fail as NOT_VALID.
        if (Character.isDigit(c) || c == '.' || (c == '-' && pos + 1 < text.length()
                && (Character.isDigit(text.charAt(pos + 1)) || text.charAt(pos + 1) == '.'))) {
            return parseNumber();
        }
        // Either quote style opens text; parseText closes it with the matching style.
        if (c == TextNode.QUOTE_OPEN || c == '"') {
            if (type == EntryView.NUMBER) {
                fail("Text cannot stand in a number equation.");
            }
            return parseText();
        }
        if (c == '(') {
            // The bracket tokens depend on the expected kind, not on what the brackets hold.
            OperatorKind open = type == EntryView.NUMBER ? OperatorKind.START_NUM_PREN
                    : type == EntryView.TEXT ? OperatorKind.START_TEXT_PREN : OperatorKind.START_BOOL_PREN;
            mark(open);
            ArgumentNode inner = new ArgumentNode(true);
            // The inner sequence keeps the outer expected kind; in lenient mode "()" gives an
            // empty inner node.
            parseSequence(inner, type);
            // peek returns 0 at the end, so "(1" fails here as a missing ')'.
            if (peek() != ')') {
                fail("A ) is missing.");
            }
            mark(type == EntryView.NUMBER ? OperatorKind.END_NUM_PREN
                    : type == EntryView.TEXT ? OperatorKind.END_TEXT_PREN : OperatorKind.END_BOOL_PREN);
            return inner;
        }
        if (c == '[') {
            return parseField(type, false);
        }
        // A '$' without a backtick right after it is not a variable and fails below as NOT_VALID.
        if (c == '$' && pos + 1 < text.length() && text.charAt(pos + 1) == '`') {
            return parseVariable(type);
        }
        if (Character.isLetter(c)) {
            return parseCommand(type);
        }
        fail(NOT_VALID);
        return null;
    }

    private EquationNode parseNumber() {
        int start = pos;
        if (peek() == '-') {
            mark(OperatorKind.NUM_SIGN);
        }
        boolean point = false;
        // At most one point is taken: "1.2.3" stops before the second '.', leaving it for the
        // operator check.
        while (!atEnd() && (Character.isDigit(peek()) || (peek() == '.' && !point))) {
            if (peek() == '.') {
                point = true;
                mark(OperatorKind.NUM_POINT);
            } else {
                mark(OperatorKind.NUM_VALUE);
            }
        }
        String number = text.substring(start, pos);
        try {
            // Catches pieces the scan accepts that are no number, such as "." or "-." (message
            // "Unable to parse -.").
            Double.parseDouble(number);
        } catch (NumberFormatException e) {
            fail("Unable to parse " + number);
        }
        // The node keeps the text as typed, not the parsed double.
        return new NumberNode(number);
    }

    private EquationNode parseText() {
        // There is no escape, so text cannot contain its own closing quote; text opened with '"'
        // ends only at the next '"'.
        char close = peek() == '"' ? '"' : TextNode.QUOTE_CLOSE;
        mark(OperatorKind.QUOTE_START);
        int start = pos;
        while (!atEnd() && peek() != close) {
            mark(OperatorKind.TEXT);
        }
        if (atEnd()) {
            fail("A closing quote is missing.");
        }
        // The value excludes both quotes; the closing one is marked QUOTE_END next.
        String value = text.substring(start, pos);
        mark(OperatorKind.QUOTE_END);
        return new TextNode(value);
    }

    /** Marks a name between the opening and closing characters and returns it. */
    private String readName(OperatorKind startKind, int startLength, char close, OperatorKind nameKind,
                            OperatorKind endKind) {
        mark(startKind);
        // startLength covers openings longer than one character: with 2, "$`" marks '$' as
        // startKind and '`' as nameKind.
        for (int i = 1; i < startLength; i++) {
            mark(nameKind);
        }
        int start = pos;
        while (!atEnd() && peek() != close) {
            mark(nameKind);
        }
        if (atEnd()) {
            fail("A closing " + close + " is missing.");
        }
        String name = text.substring(start, pos);
        mark(endKind);
        return name.trim();
    }

    private FormField findField(String name) {
        if (fields != null) {
            for (FormField field : fields) {
                // The field's text is trimmed and compared ignoring case, and the first match
                // wins.
                if (field.getText() != null && field.getText().trim().equalsIgnoreCase(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * A [field]: its value, or, as the argument of a function that takes a field, the field
     * itself (asArgument).
     */
    private EquationNode parseField(EntryView type, boolean asArgument) {
        int start = pos;
        // The name is read ahead with indexOf so the field's kind can choose the tokens before
        // readName marks them; without a ']' the name is empty and readName fails on the missing
        // bracket.
        int close = text.indexOf(']', pos);
        String name = close < 0 ? "" : text.substring(pos + 1, close).trim();
        FormField field = findField(name);
        DataEvent event = source != null ? source.findEvent(name) : null;
        EntryView kind = null;
        // A form field wins over an event of the same name; a matching event still gets the
        // listener below.
        if (field != null) {
            kind = field.getFieldType();
        } else if (event != null && event.getEntryType() != null) {
            kind = event.getEntryType().getControl();
        }
        boolean textKind = kind == EntryView.TEXT_FIELD || kind == EntryView.PIC_FIELD;
        if (asArgument) {
            OperatorKind[] marks = kind == EntryView.PIC_FIELD
                    ? new OperatorKind[]{OperatorKind.PIC_FIELD_START, OperatorKind.PIC_FIELD_NAME, OperatorKind.PIC_FIELD_END}
                    : textKind ? new OperatorKind[]{OperatorKind.TEXT_FIELD_START, OperatorKind.TEXT_FIELD_NAME, OperatorKind.TEXT_FIELD_END}
                    : new OperatorKind[]{OperatorKind.NUM_FIELD_START, OperatorKind.NUM_FIELD_NAME, OperatorKind.NUM_FIELD_END};
            readName(marks[0], 1, ']', marks[1], marks[2]);
        } else if (textKind) {
            readName(OperatorKind.TEXT_FIELD_VAL_START, 1, ']', OperatorKind.TEXT_FIELD_VAL_NAME, OperatorKind.TEXT_FIELD_VAL_END);
        } else {
            readName(OperatorKind.NUM_FIELD_VAL_START, 1, ']', OperatorKind.NUM_FIELD_VAL_NAME, OperatorKind.NUM_FIELD_VAL_END);
        }
        // pos goes back to the '[' before the fault, while the marks already written for the name
        // stay in the token array.
        if (kind == null || kind == EntryView.NONE) {
            pos = start;
            fail("Unknown field: " + name);
        }
        // As a function argument the kind is not checked against the expected type here.
        if (!asArgument && !type.accepts(kind)) {
            pos = start;
            fail("The field " + name + " does not fit here.");
        }
        // Only a matching DataEvent gets the listener; a name found only among the form fields
        // adds none.
        if (event != null && listener != null) {
            event.addListener(listener, phase);
        }
        return new FieldNode(name, kind, field != null ? field.getEntryType() : event != null ? event.getEntryType() : null, null, event);
    }

    private EquationNode parseVariable(EntryView type) {
        int start = pos;
        int close = text.indexOf('`', pos + 2);
        // Unlike fields, the map lookup uses the name exactly as written between the backticks,
        // spaces included.
        String name = close < 0 ? "" : text.substring(pos + 2, close);
        DataVariable variable = variables != null ? variables.get(name) : null;
        EntryView kind = variable != null ? variable.getControl() : null;
        // An unknown variable has a null kind and so gets the number tokens before it fails.
        if (kind == EntryView.TEXT_FIELD || kind == EntryView.PIC_FIELD) {
            readName(OperatorKind.TEXT_VAR_START, 2, '`', OperatorKind.TEXT_VAR_NAME, OperatorKind.TEXT_VAR_END);
        } else {
            readName(OperatorKind.NUM_VAR_START, 2, '`', OperatorKind.NUM_VAR_NAME, OperatorKind.NUM_VAR_END);
        }
        if (variable == null || kind == EntryView.NONE) {
            pos = start;
            fail("Unknown variable: " + name);
        }
        // A known variable whose control is null fails here rather than as unknown, because
        // accepts(null) is false.
        if (!type.accepts(kind)) {
            pos = start;
            fail("The variable " + name + " does not fit here.");
        }
        if (listener != null) {
            variable.addListener(listener, phase);
        }
        return new FieldNode(name, kind, variable.getEntryType(), variable, null);
    }

    static MathCommand findCommand(String keyword) {
        for (MathCommand command : MathCommand.values()) {
            // Exact case is tried over all commands first, so a keyword differing only in case
            // from another still finds its own; otherwise the first case-insensitive match in
            // declaration order wins.
            if (command.keyword.equals(keyword)) {
                return command;
            }
        }
        for (MathCommand command : MathCommand.values()) {
            if (command.keyword.equalsIgnoreCase(keyword)) {
                return command;
            }
        }
        return null;
    }

    /** The kind of field a FIELD argument takes where a value of the given kind is expected. */
    private static EntryView fieldKind(EntryView argType, EntryView type) {
        if (argType != EntryView.FIELD) {
            return argType;
        }
        // Example: a FIELD argument where a NUMBER is expected takes a NUM_FIELD; where TEXT or
        // BOOLEAN is expected, a TEXT_FIELD.
        return type == EntryView.NUMBER ? EntryView.NUM_FIELD : EntryView.TEXT_FIELD;
    }

    private EquationNode parseCommand(EntryView type) {
        int start = pos;
        int end = pos;
        // The keyword runs over letters, digits, '?' and '_', so "x1" is one keyword, not x
        // followed by 1.
        while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '?'
                || text.charAt(end) == '_')) {
            end++;
        }
        String keyword = text.substring(start, end);
        MathCommand command = findCommand(keyword);
        if (command == null) {
            fail("Unknown name: " + keyword);
        }
        EntryView resultType = command.resolveResultType(type);
        boolean textResult = command.functionEnd(type) == OperatorKind.TEXT_FUNCTION_END;
        // Name characters are marked before the fit check, so a keyword that does not fit still
        // keeps function tokens.
        while (pos < end) {
            mark(textResult ? OperatorKind.TEXT_FUNCTION_START : OperatorKind.NUM_FUNCTION_START);
        }
        if (!type.accepts(resultType)) {
            pos = start;
            fail(keyword + " does not fit here.");
        }
        OperatorKind functionEnd = command.functionEnd(type);
        List<ArgumentNode> arguments = new ArrayList<>();
        // The '(' must follow the name at once; a space between them fails here.
        if (peek() != '(') {
            fail("A ( is missing after " + keyword + ".");
        }
        if (!command.hasArguments()) {
            mark(OperatorKind.START_PREN0);
            if (peek() != ')') {
                fail(keyword + " takes no values.");
            }
            mark(functionEnd);
            return new FunctionNode(command, arguments, resultType);
        }
        OperatorKind paren;
        try {
            // parenToken may throw IllegalStateException for this expected kind; the PARENT
            // opening token is used then.
            paren = command.parenToken(type);
        } catch (IllegalStateException e) {
            paren = null;
        }
        mark(paren != null ? paren : OperatorKind.PARENT_START_PREN1);
        for (int i = 0; i < command.argCount(); i++) {
            // Each argument's kind comes from the command for the expected kind, with FIELD
            // narrowed by fieldKind; every argument after the first must start with a comma whose
            // token follows that kind.
            EntryView argType = fieldKind(command.argTypeAt(i, type), type);
            if (i > 0) {
                skipSpaces();
                if (peek() != ',') {
                    fail(keyword + " needs " + command.argCount() + " values.");
                }
                mark(argType.valueKind() == EntryView.TEXT ? OperatorKind.TEXT_COMMA : OperatorKind.NUM_COMMA);
            }
            ArgumentNode argument = new ArgumentNode(false);
            // A field argument must be a single [name]; the field node is wrapped in an
            // ArgumentNodeHolder.
            if (argType == EntryView.TEXT_FIELD || argType == EntryView.NUM_FIELD || argType == EntryView.PIC_FIELD) {
                skipSpaces();
                if (peek() != '[') {
                    fail(keyword + " needs a field.");
                }
                argument.add(new ArgumentNodeHolder(parseField(argType, true)));
                skipSpaces();
            } else {
                // A PARENT argument is read as a boolean sequence, which accepts numbers and text
                // too; others use their value kind.
                parseSequence(argument, argType == EntryView.PARENT ? EntryView.BOOLEAN : argType.valueKind());
            }
            arguments.add(argument);
        }
        // After the last argument a ',' means too many values and anything but ')' a missing
        // bracket; for a two-argument command, "f(1, 2, 3)" fails with "takes 2 values".
        if (peek() == ',') {
            fail(keyword + " takes " + command.argCount() + " values.");
        }
        if (peek() != ')') {
            fail("A ) is missing.");
        }
        mark(functionEnd != null ? functionEnd : OperatorKind.PARENT_FUNCTION_END);
        return new FunctionNode(command, arguments, resultType);
    }
}
