/*
 * Holds the token array of a parsed equation and answers editor questions about it: which
 * suggestions fit at a cursor position, which kind of value may be inserted there, what type is
 * expected, and whether the token sequence is well formed. Tokenizing and tree building are
 * delegated to an EquationModel. parseInto and setParseInput copy that model's token array into
 * the tokens field, which the position queries read, so one of them must run before any query.
 * Forward scans stop at an END token and backward scans at index 0. getSuggestions resolves the
 * expected type from container tokens, maps the token before the cursor to a suggestion set and
 * then refines it by the token under the cursor.
 */
package com.garvalio.equation;

import android.text.TextUtils;
import android.util.Log;

import com.garvalio.common.FormField;
import com.garvalio.common.ItemDataSet;
import com.garvalio.formula.node.ArgumentNode;
import com.garvalio.formula.node.EquationNode;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;
import com.garvalio.runtime.DataVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Works out which inputs can be inserted at a position of a tokenized equation
 * and checks whether the equation is valid.
 */
public class EquationParser {
    /**
     * Model that performs the parsing; getRootNode and getChildNodes read its tree, and parseInto
     * and setParseInput read its token array.
     */
    private final EquationModel parser;
    /**
     * Snapshot of the model's tokens, null until parseInto or setParseInput runs. Index p is the
     * token just after cursor position p, and index p - 1 is the one just before it. Forward walks
     * assume an END token terminates the array.
     */
    private OperatorKind[] tokens;

    /**
     * No command source is given, so the model works from the form field list and the variables.
     */
    public EquationParser(List<FormField> fields, Map<String, DataVariable> variables) {
        parser = new EquationModel(null, fields, variables);
    }

    /**
     * The form field list is null here, so the model works from the command source and the
     * variables.
     */
    public EquationParser(CommandSource source, Map<String, DataVariable> variables) {
        parser = new EquationModel(source, null, variables);
    }

    /**
     * If the next token is a space kind, or follow is set, the result offers either jumping into
     * an existing quoted text (when a QUOTE_START follows) or starting a new text value or
     * parenthesis. Otherwise it offers a new text value or parenthesis plus whatever closing paren
     * or comma addClosingSuggestions finds for this position. getSuggestionsFor calls it after a
     * TEXT_COMMA with follow set to true.
     */
    private Set<Suggestion> getQuoteOrValueSuggestions(int position, boolean follow) {
        OperatorKind next = getNextNonSpace(position);
        if (next.isSpace() || follow) {
            return next == OperatorKind.QUOTE_START
                    ? Suggestion.SETS.of(Suggestion.JUMP_IN_TEXT_f, Suggestion.ALL_TEXT_c)
                    : Suggestion.SETS.of(Suggestion.NEW_TEXT_VALUE_v, Suggestion.START_PREN_c);
        }
        Set<Suggestion> result = Suggestion.SETS.of(Suggestion.NEW_TEXT_VALUE_v, Suggestion.START_PREN_c);
        addClosingSuggestions(position, result);
        return result;
    }

    /**
     * The text check comes first, so when both kinds are possible TEXT wins. For example, at
     * position 0 getValueSuggestionsBefore returns both kinds, and the result is TEXT. The method
     * returns null only if neither kind is in the set.
     */
    private EntryView getExpectedValueType(int pos) {
        Set<Suggestion> exptValues = getValueSuggestionsBefore(pos);
        if (exptValues.contains(Suggestion.NEW_TEXT_VALUE_v)) {
            return EntryView.TEXT;
        }

        if (exptValues.contains(Suggestion.NEW_NUM_VALUE_v)) {
            return EntryView.NUMBER;
        }
        return null;
    }

    /**
     * pos must be below tokens.length; a negative pos counts as not white space, so callers may
     * pass position - 1 for position 0.
     */
    private boolean isWhiteSpaceAt(int pos) { /* negative positions are not white space */
        return pos >= 0 && (tokens[pos] == OperatorKind.WHITE_SPACE);
    }

    /**
     * Mutates and returns the given set. It offers minus, point and digit, then drops minus unless
     * pos is the first position of its transparent run. It then walks the run forward from its
     * start while tokens report isSpace, dropping minus when a NUM_SIGN is met and point when a
     * NUM_POINT is met, so one number is not offered a second sign or point.
     */
    private Set<Suggestion> addSignSuggestions(int pos, Set<Suggestion> suggestions) {
        suggestions.add(Suggestion.MINUS_c);
        suggestions.add(Suggestion.POINT_c);
        suggestions.add(Suggestion.DIGIT_c);
        // Index just after the nearest non-transparent token before pos, or 0 when none exists.
        int start = findTokenRunStart(pos);
        if (start != pos /* not the first part of the run, so no sign */) {
            suggestions.remove(Suggestion.MINUS_c);
        }
        while (tokens[start].isSpace()) {
            if (tokens[start] == OperatorKind.NUM_SIGN) {
                suggestions.remove(Suggestion.MINUS_c);
            }
            if (tokens[start] == OperatorKind.NUM_POINT) {
                suggestions.remove(Suggestion.POINT_c);
            }
            start++;
        }
        return suggestions;
    }

    /**
     * Finds the nearest space, open or close token at or before pos - 1, and chooses the value
     * kinds from its value type.
     */
    private Set<Suggestion> getValueSuggestionsBefore(int pos) {
        final int endPos = pos - 1;
        // Clamps the start so a cursor past the array begins at the last token instead of reading
        // out of range.
        pos = endPos >= tokens.length ? tokens.length - 1 : endPos;
        for (; pos >= 0; pos--) {
            OperatorKind look = tokens[pos];
            if (look.isSpace() || look.isClose() || look.isOpen()) {
                break;
            }
        }
        // No delimiter was found (for example pos 0 gives endPos -1), so both numeric and text
        // values are allowed.
        if (pos < 0) {
            return Suggestion.SETS.of(Suggestion.NEW_NUM_VALUE_v, Suggestion.NEW_TEXT_VALUE_v);
        }
        // BOOLEAN and any unlisted type allow both kinds; TEXT and NUMBER restrict the set to one
        // kind.
        switch (tokens[pos].getValueType()) {
            case BOOLEAN:
                return Suggestion.SETS.of(Suggestion.NEW_NUM_VALUE_v, Suggestion.NEW_TEXT_VALUE_v);
            case TEXT:
                return Suggestion.SETS.of(Suggestion.NEW_TEXT_VALUE_v);
            case NUMBER:
                return Suggestion.SETS.of(Suggestion.NEW_NUM_VALUE_v);
            default:
                return Suggestion.SETS.of(Suggestion.NEW_NUM_VALUE_v, Suggestion.NEW_TEXT_VALUE_v);
        }
    }

    /**
     * Walks backward from pos, tracking nesting. A close token raises the level so operators
     * inside nested groups are skipped; an open token at level 0 marks the start of the enclosing
     * group and ends the search. At level 0, the nearest bool operator decides the result: true
     * unless it is BOOL_SEP_OP. Null tokens are skipped, and index 0 is never examined because the
     * loop stops once pos reaches 0.
     */
    private boolean isInBoolOperand(int pos) {
        int backPosLevel = 0;
        while (--pos > 0) {
            OperatorKind t = tokens[pos];
            if (t == null) {
                continue;
            }
            if (backPosLevel == 0 && t.isBoolOperator()) { /* there is a more recent one at this level */
                return t != OperatorKind.BOOL_SEP_OP;
            } else if (t.isClose()) {
                ++backPosLevel;
            } else if (t.isOpen() && --backPosLevel < 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Maps one typed character to the suggestion category it would satisfy. Any character not
     * listed, including letters, falls through to ALL_TEXT_c.
     */
    public static Suggestion charToSuggestion(char c) {
        switch (c) {
            case '.':
                return Suggestion.POINT_c;
            case ',':
                return Suggestion.COMMA_c;
            case '/':
            case '*':
            case '%':
                return Suggestion.MATH_SYM_c;
            case '|':
            case '&':
                return Suggestion.BOOL_SEP_c; // should work for both case, a single char is assumed
            case '-':
                return Suggestion.MINUS_c;
            case '+':
                return Suggestion.PLUS_c;
            case '(':
                return Suggestion.START_PREN_c;
            case ')':
                return Suggestion.END_PREN_c;
            case '=':
                return Suggestion.EQUALS_c;
            case '<':
            case '>':
                return Suggestion.BOOL_SYM_c;
            case '!':
                return Suggestion.BOOL_SYM_c;
            // An opening curly double quote starts a new text value.
            case '\u201c':
                return Suggestion.NEW_TEXT_VALUE_v;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return Suggestion.DIGIT_c;
        }
        return Suggestion.ALL_TEXT_c;
    }

    /**
     * Chooses the insert action from the enum ordinal of the token before the cursor. The case
     * numbers follow the declaration order of OperatorKind, so reordering that enum changes this
     * mapping. For one ordinal the action also depends on rVal: NUMBER gives a numeric value and
     * any other type gives a text value. Unlisted ordinals give SKIP.
     */
    private InsertPolicy.InsertAction getInsertAction(OperatorKind previous, int position, EntryView rVal, boolean follow) {
        int ordinal = previous.ordinal();
        /* the cases are Token ordinals */
        switch (ordinal) {
            case 64:
            case 65:
            case 66:
                return InsertPolicy.InsertAction.ADD_ANY_VALUE;
            case 62:
                return InsertPolicy.InsertAction.ADD_NUM_VALUE;
            case 54:
                if (rVal == EntryView.NUMBER) {
                    return InsertPolicy.InsertAction.ADD_NUM_VALUE;
                }
                return InsertPolicy.InsertAction.ADD_TEXT_VALUE;
            case 53:
                return InsertPolicy.InsertAction.ADD_BOOL_VALUE;
            // Re-evaluates with the nearest token before position that is not WHITE_SPACE. If only
            // spaces precede it, rVal's default token is used, and follow is passed as true.
            case 11: { // recursive: use the token before
                OperatorKind before = getPrecedingToken(position, rVal);
                return getInsertAction(before, position, rVal, true);
            }
            case 13:
                throw new IllegalStateException("getInsertPoint error " + previous);
            case 0:
            case 5:
            case 48:
            case 49:
            case 50:
                return InsertPolicy.InsertAction.ADD_NUM_VALUE;
            case 45:
            case 46:
            case 47:
                return InsertPolicy.InsertAction.ADD_TEXT_VALUE;
            case 2:
            case 7:
                return InsertPolicy.InsertAction.ADD_ANY_VALUE;
            case 55:
                return InsertPolicy.InsertAction.ADD_TEXT_FIELD;
            case 56:
                return InsertPolicy.InsertAction.ADD_NUM_FIELD;
            case 57:
                return InsertPolicy.InsertAction.ADD_PIC_FIELD;
            case 1:
            case 63:
            case 9:
            case 4:
                return InsertPolicy.InsertAction.ADD_TEXT_VALUE;
            case 3:
                return InsertPolicy.InsertAction.ADD_NUM_VALUE;
            case 67:
            case 68:
                return InsertPolicy.InsertAction.ADD_ANY_VALUE;
            case 59:
                return InsertPolicy.InsertAction.ADD_TEXT_VALUE;
            default:
                return InsertPolicy.InsertAction.SKIP;
        }
    }

    /**
     * Replays tokens 0 to position - 1 with a stack of expected types, seeded lazily with rVal
     * when the first container or PARENT_START_PREN1 appears. An END or a null token stops early.
     * Example: with rVal NUMBER, a container whose type is TEXT makes positions inside it resolve
     * to TEXT, and its end token pops back to NUMBER. When no container is seen, rVal is returned
     * unchanged.
     */
    private EntryView resolveTypeAt(int position, EntryView rVal) {
        Stack<EntryView> stack = null;

        for (int i = 0; i < position; i++) {
            OperatorKind prev = tokens[i];
            if (prev == null) {
                return stack == null ? rVal : stack.peek();
            }

            if (prev.isContainer()) {
                if (stack == null) {
                    stack = new Stack<>();
                    stack.push(rVal);
                }
                // An end token pops the type its opener pushed before any type of its own is
                // pushed.
                if (prev.isContainerEnd()) stack.pop();

                EntryView type = prev.getContainerType();

                if (type != null) {
                    stack.push(type);
                }
            }

            switch (prev) {
                case END: {
                    return stack == null ? rVal : stack.peek();
                }
                // PARENT_START_PREN1 opens a group that keeps the caller's requested type, so rVal
                // is pushed again instead of a container type.
                case PARENT_START_PREN1: {
                    if (stack == null) {
                        stack = new Stack<>();
                        stack.push(rVal);
                    }
                    stack.push(rVal);
                    break;
                }
            }
        }

        return stack == null ? rVal : stack.peek();
    }

    /**
     * token is the token before the cursor. follow is true when this call was reached by skipping
     * white space, or after a comma, and it changes number and closing behaviour. A null token
     * yields value starters only when a BOOLEAN result is expected.
     */
    private Set<Suggestion> getSuggestionsFor(OperatorKind token, int position, EntryView rType, boolean follow) {
        if (token == null) {
            return rType == EntryView.BOOLEAN ? Suggestion.SETS.of(Suggestion.NEW_TEXT_VALUE_v, Suggestion.NEW_NUM_VALUE_v, Suggestion.START_PREN_c) : Suggestion.SETS.none();
        }
        switch (token) {
            case NUM_SIGN:
            case NUM_POINT: {
                Set<Suggestion> suggestions = Suggestion.SETS.none();
                addSignSuggestions(position, suggestions);
                return suggestions;

            }
            // After a number, the result depends on what sits at the cursor. Inside a number, a
            // following space (follow) offers operators and otherwise more digits or a sign.
            // Before an operator it offers operators and NUM_OP_v. Before anything else, closing
            // parens or commas are also added.
            case NUM_VALUE: {
                OperatorKind current = getTokenAt(position);
                switch (current) {
                    case NUM_POINT:
                    case NUM_VALUE: {
                        if (follow) {
                            return getOperatorByType(position, rType);
                        }
                        Set<Suggestion> suggestions = Suggestion.SETS.none();
                        addSignSuggestions(position, suggestions);
                        return suggestions;
                    }
                    // A sign right after a digit run is treated as an impossible tokenization.
                    case NUM_SIGN: {
                        throw new IllegalStateException("getInsertPoint error " + current + " " + token);
                    }
                    case BOOL1_OP:
                    case BOOL_SEP_OP:
                    case BOOL1_ONLY_OP:
                    case NUM_OP: {
                        if (follow) {
                            Set<Suggestion> operators = getOperatorByType(position, rType);
                            return addAllTo(operators, Suggestion.NUM_OP_v);
                        }
                        Set<Suggestion> operators = getOperatorByType(position, rType);
                        addSignSuggestions(position, operators);
                        return addAllTo(operators, Suggestion.NUM_OP_v);
                    }
                    default: {
                        if (follow) {
                            Set<Suggestion> operators = getOperatorByType(position, rType);
                            addClosingSuggestions(position, operators);
                            return addAllTo(operators, Suggestion.NUM_OP_v);
                        }
                        Set<Suggestion> operators = getOperatorByType(position, rType);
                        addSignSuggestions(position, operators);
                        addClosingSuggestions(position, operators);
                        return addAllTo(operators, Suggestion.NUM_OP_v);
                    }
                }
            }
            // If the cursor already sits on an operator, nothing is offered. Otherwise the result
            // offers the value kinds allowed before the cursor, a parenthesis, or a second
            // comparison operator.
            case BOOL1_OP: {
                OperatorKind current = getTokenAt(position);
                if (current.isOperator()) {
                    return Suggestion.SETS.none();
                }
                Set<Suggestion> values = getValueSuggestionsBefore(position);
                return addAllTo(values, Suggestion.START_PREN_c, Suggestion.BOOL2_OP_v);
            }
            // After a separator, any value or a parenthesis is offered, whatever follows.
            case BOOL_SEP_OP: {
                getTokenAt(position);
                return Suggestion.SETS.of(Suggestion.START_PREN_c, Suggestion.NEW_NUM_VALUE_v, Suggestion.NEW_TEXT_VALUE_v);
            }
            case BOOL1_ONLY_OP: {
                OperatorKind current = getTokenAt(position);
                if (current.isOperator()) {
                    return Suggestion.SETS.none();
                }
                Set<Suggestion> values = getValueSuggestionsBefore(position);
                return addAllTo(values, Suggestion.START_PREN_c);
            }
            // After a field ends, only closing parens or commas computed for this position apply.
            case PIC_FIELD_END:
            case TEXT_FIELD_END:
            case NUM_FIELD_END: {
                Set<Suggestion> suggestions = Suggestion.SETS.none();
                addClosingSuggestions(position, suggestions);
                return suggestions;
            }
            // A field argument paren accepts only a field of its own kind.
            case TEXT_FIELD_ARG_PREN1:
                return Suggestion.SETS.of(Suggestion.TEXT_FIELD_v);
            case NUM_FIELD_ARG_PREN1:
                return Suggestion.SETS.of(Suggestion.NUM_FIELD_v);
            case PIC_FIELD_ARG_PREN1:
                return Suggestion.SETS.of(Suggestion.PIC_FIELD_v);
            // A parenthesis is offered only when the function name is the last token before END;
            // in any other context nothing is offered.
            case NUM_FUNCTION_START: {
                OperatorKind current = getTokenAt(position);
                switch (current) {
                    default:
                        return Suggestion.SETS.none();
                    case END:
                        return Suggestion.SETS.of(Suggestion.START_PREN_c);
                }
            }
            case TEXT_FUNCTION_START: {
                OperatorKind current = getTokenAt(position);
                switch (current) {
                    default:
                        return Suggestion.SETS.none();
                    case END:
                        return Suggestion.SETS.of(Suggestion.START_PREN_c);
                }
            }
            // While typing quoted text, free text or a text operator is offered, and a BOOLEAN
            // result also allows comparison operators and equals.
            case TEXT:
            case QUOTE_START: {
                if (rType == EntryView.BOOLEAN) {
                    return Suggestion.SETS.of(Suggestion.ALL_TEXT_c, Suggestion.TEXT_OP_v, Suggestion.BOOL1_OP_v, Suggestion.EQUALS_c);
                }
                return Suggestion.SETS.of(Suggestion.ALL_TEXT_c, Suggestion.TEXT_OP_v);
            }
            // For a NUMBER result, nothing is offered when the cursor sits on WHITE_SPACE and the
            // next non-white token still reports isSpace. Otherwise a number or a parenthesis is
            // offered. Any other type gets the quote-or-new-text choice.
            case PARENT_START_PREN1: {
                if (rType == EntryView.NUMBER) {
                    OperatorKind current = getNextNonSpace(position);
                    if (current.isSpace() && getTokenAt(position) == OperatorKind.WHITE_SPACE) {
                        return Suggestion.SETS.none();
                    }
                    return Suggestion.SETS.of(Suggestion.NEW_NUM_VALUE_v, Suggestion.START_PREN_c);
                }
                final OperatorKind next = getNextNonSpace(position);
                return next == OperatorKind.QUOTE_START
                        ? Suggestion.SETS.of(Suggestion.JUMP_IN_TEXT_f, Suggestion.ALL_TEXT_c)
                        : Suggestion.SETS.of(Suggestion.NEW_TEXT_VALUE_v, Suggestion.START_PREN_c);
            }
            // If an operator follows, the result offers to overwrite it. Otherwise it offers
            // operators of the result type plus closings. PARENT and unlisted types get nothing,
            // which keeps PARENT away from getOperatorByType, where it would throw.
            case PARENT_FUNCTION_END: {
                switch (rType) {
                    case BOOLEAN:
                    case TEXT:
                    case NUMBER: {
                        OperatorKind current = getNextNonSpace(position);
                        if (current.isOperator()) {
                            return getOperatorSuggestions(position, rType, current);
                        }
                        Set<Suggestion> suggestions = getOperatorByType(position, rType);
                        addClosingSuggestions(position, suggestions);
                        return suggestions;
                    }
                    case PARENT:
                    default:
                        return Suggestion.SETS.none();
                }
            }
            // Ends of text-valued items behave the same way: overwrite a following operator, or
            // offer type operators plus closings.
            case TEXT_FUNCTION_END:
            case TEXT_FIELD_VAL_END:
            case HINT_END:
            case TEXT_VAR_END:
            case QUOTE_END:
            case END_TEXT_PREN:
            case END_BOOL_PREN: {
                OperatorKind current = getNextNonSpace(position);
                if (current.isOperator()) {
                    return getOperatorSuggestions(position, rType, current);
                }
                Set<Suggestion> suggestions = getOperatorByType(position, rType);
                addClosingSuggestions(position, suggestions);
                return suggestions;
            }
            // Numeric item ends always add NUM_OP_v, so arithmetic stays available even when the
            // resolved type is BOOLEAN or TEXT.
            case NUM_FUNCTION_END:
            case NUM_FIELD_VAL_END:
            case NUM_VAR_END:
            case END_NUM_PREN: {
                OperatorKind current = getNextNonSpace(position);
                if (current.isOperator()) {
                    return getOperatorSuggestions(position, rType, current);
                }
                Set<Suggestion> suggestions = getOperatorByType(position, rType);
                addClosingSuggestions(position, suggestions); // make sure all parens get closed
                return addAllTo(suggestions, Suggestion.NUM_OP_v);
            }
            // follow is true after a comma, so the closing suggestions are not added.
            case TEXT_COMMA:
                return getQuoteOrValueSuggestions(position, true);
            case NUM_COMMA:
                return getNumberArgSuggestions(position, true);
            case START_TEXT_PREN:
            case LAYOUT_START_TEXT: {
                OperatorKind current = getNextNonSpace(position);
                return current == OperatorKind.QUOTE_START
                        ? Suggestion.SETS.of(Suggestion.JUMP_IN_TEXT_f, Suggestion.ALL_TEXT_c)
                        : Suggestion.SETS.of(Suggestion.NEW_TEXT_VALUE_v, Suggestion.START_PREN_c);
            }
            case TEXT_OP: {
                OperatorKind current = getNextNonSpace(position);
                return current == OperatorKind.QUOTE_START
                        ? Suggestion.SETS.of(Suggestion.JUMP_IN_TEXT_f, Suggestion.ALL_TEXT_c)
                        : Suggestion.SETS.of(Suggestion.NEW_TEXT_VALUE_v, Suggestion.START_PREN_c);
            }
            case TEXT_ARG_PREN1:
            case TEXT_ARG_PREN2:
            case TEXT_ARG_PREN3: {
                OperatorKind current = getNextNonSpace(position);
                return current == OperatorKind.QUOTE_START
                        ? Suggestion.SETS.of(Suggestion.JUMP_IN_TEXT_f, Suggestion.ALL_TEXT_c)
                        : Suggestion.SETS.of(Suggestion.NEW_TEXT_VALUE_v, Suggestion.START_PREN_c);
            }
            // Nothing is offered when the cursor sits on WHITE_SPACE with only space kinds ahead;
            // otherwise a numeric operand or a parenthesis is.
            case NUM_OP: {
                if (getNextNonSpace(position).isSpace() && getTokenAt(position) == OperatorKind.WHITE_SPACE) {
                    return Suggestion.SETS.none();
                }
                return Suggestion.SETS.of(Suggestion.NEW_NUM_VALUE_v, Suggestion.START_PREN_c);
            }
            case NUM_ARG_PREN1:
            case NUM_ARG_PREN2:
            case NUM_ARG_PREN3:
            case START_NUM_PREN:
            case LAYOUT_START_NUM: {
                if (getNextNonSpace(position).isSpace() && getTokenAt(position) == OperatorKind.WHITE_SPACE) {
                    return Suggestion.SETS.none();
                }
                return Suggestion.SETS.of(Suggestion.NEW_NUM_VALUE_v, Suggestion.START_PREN_c);
            }
            // The right side of a comparison takes its value kinds from the nearest space, open or
            // close token before the cursor.
            case BOOL2_OP:
            case BOOL2X_OP: {
                Set<Suggestion> suggestions = getValueSuggestionsBefore(position);
                return addAllTo(suggestions, Suggestion.START_PREN_c);
            }
            case BOOL_ARG_PREN3: {
                OperatorKind current = getNextNonSpace(position);
                return current.isSpace() && getTokenAt(position) == OperatorKind.WHITE_SPACE
                        ? Suggestion.SETS.none()
                        : Suggestion.SETS.of(Suggestion.NEW_TEXT_VALUE_v, Suggestion.NEW_NUM_VALUE_v, Suggestion.START_PREN_c);
            }
            case START_PREN0:
                return Suggestion.SETS.none();
            // When a value start follows, any value is offered; when a quote follows, jumping into
            // the text is offered. Otherwise the kinds allowed by the tokens before the cursor are
            // offered.
            case START_BOOL_PREN: {

                OperatorKind current = getNextNonSpace(position);
                if (current.isValueStart()) {
                    return Suggestion.SETS.of(Suggestion.START_PREN_c, Suggestion.NEW_NUM_VALUE_v, Suggestion.NEW_TEXT_VALUE_v);
                }

                if (current == OperatorKind.QUOTE_START) {
                    return Suggestion.SETS.of(Suggestion.JUMP_IN_TEXT_f, Suggestion.ALL_TEXT_c);
                }
                Set<Suggestion> suggestions = getValueSuggestionsBefore(position);
                return addAllTo(suggestions, Suggestion.START_PREN_c);
            }
            case LAYOUT_START_BOOLEAN: {
                OperatorKind current = getNextNonSpace(position);
                if (current.isValueStart()) {
                    return Suggestion.SETS.of(Suggestion.START_PREN_c, Suggestion.NEW_NUM_VALUE_v, Suggestion.NEW_TEXT_VALUE_v);
                }
                if (current == OperatorKind.QUOTE_START) {
                    return Suggestion.SETS.of(Suggestion.JUMP_IN_TEXT_f, Suggestion.ALL_TEXT_c);
                }

                Set<Suggestion> suggestions = getValueSuggestionsBefore(position);
                return addAllTo(suggestions, Suggestion.START_PREN_c);
            }
            // Re-evaluates with the nearest non-white token before the cursor, with follow set so
            // the context after a space applies.
            case WHITE_SPACE: {/* try tokens before */
                OperatorKind before = getPrecedingToken(position, rType);
                return getSuggestionsFor(before, position, rType, true);
            }
            case EMPTY: {
                throw new IllegalStateException("getInsertPoint error " + token); /* bad state */
            }
            default:
                return Suggestion.SETS.none();
        }
    }

    /**
     * Adds into the given set and returns that same set, so calls can be chained in one return
     * statement.
     */
    private Set<Suggestion> addAllTo(Set<Suggestion> suggestions, Suggestion... next) {
        Collections.addAll(suggestions, next);
        return suggestions;
    }

    /**
     * Searches depth-first through ArgumentNode children and returns the first non-empty text. Any
     * other node returns its own text. validateEquation returns this text directly as its result.
     */
    private String extractFirstText(EquationNode root) {
        if (root == null) return null;

        if (root instanceof ArgumentNode) {
            for (EquationNode arg : ((ArgumentNode) root).getChildren()) {
                String text = extractFirstText(arg);
                if (!TextUtils.isEmpty(text)) return text;
            }
            return null;
        }

        return root.getNodeText();
    }

    /**
     * Scans the whole equation, tracking per nesting level: curLevel, which is prefix tokens minus
     * postfix tokens since the last paren start or item end, and curNeededArgs, the commas still
     * needed. The state at the token just before position is saved as flags. The next item end or
     * paren end, or the end of the scan, turns those flags into END_PREN_c or COMMA_c. The set is
     * mutated and returned.
     */
    private Set<Suggestion> addClosingSuggestions(final int position, Set<Suggestion> set) {
        // close parents
        int nestedLevel = 0;
        boolean addClose = false;
        boolean closeNested = false;
        boolean comma = false;
        int curLevel = 0;
        Stack<Integer> levels = null;
        Stack<Integer> neededArgs = null;
        int curNeededArgs = 0;
        int i = 0;
        // Relies on an END token to stop; position itself does not bound the scan.
        for (; tokens[i] != OperatorKind.END; i++) {
            if (tokens[i].isPrefix()) {
                curLevel++;
            } else if (tokens[i].isParenStart()) {
                levels = orNewStack(levels);
                levels.push(curLevel);
                neededArgs = orNewStack(neededArgs);
                neededArgs.push(curNeededArgs);
                // A paren start whose getArgCount is 2 sets curNeededArgs to 1. A cursor after the
                // first argument then saves comma as true, and COMMA_c is added at the matching
                // paren end.
                curNeededArgs = tokens[i].getArgCount() - 1;
                nestedLevel++;
                curLevel = 0;
            } else if (tokens[i].isItemEnd()) {
                if (addClose && curLevel > 0) {
                    set.add(Suggestion.END_PREN_c);
                }
                // Each item end consumes one needed argument.
                curNeededArgs--;
                addClose = false;
                curLevel = 0;
            } else if (tokens[i].isPostfix()) {
                curLevel--;
            } else if (tokens[i].isParenEnd()) {
                if (addClose && curLevel > 0) {
                    set.add(Suggestion.END_PREN_c);
                }
                if (comma && curNeededArgs > 0) {
                    set.add(Suggestion.COMMA_c);
                }
                nestedLevel--;
                // Closing a group restores the outer level's counters pushed at its start.
                curLevel = levels.pop();
                curNeededArgs = neededArgs.pop();
                addClose = false;
                comma = false;
            }
            // Saves the state just before the cursor. Later tokens keep updating the counters,
            // which the checks below compare against these flags.
            if (i == position - 1) {
                addClose = curLevel > 0;
                closeNested = nestedLevel > 0 && curNeededArgs == 0;
                comma = curNeededArgs > 0;
            }
        }

        if (addClose && curLevel > 0) {
            set.add(Suggestion.END_PREN_c);
        }
        // Outside any group and at the top level, END_PREN_c is added only when the cursor sits
        // inside a paren group whose arguments are all supplied.
        if (closeNested && nestedLevel > 0 && curNeededArgs == 0) {
            set.add(Suggestion.END_PREN_c);
        }
        if (comma && curNeededArgs > 0) {
            set.add(Suggestion.COMMA_c);
        }

        // NUMBER only supplies the default token when nothing but spaces precedes the position.
        OperatorKind before = getPrecedingToken(position, EntryView.NUMBER);
        OperatorKind next = getNextNonSpace(position);

        // A comma right beside an item end would be redundant, so it is dropped.
        if (before.isItemEnd() || next.isItemEnd()) {
            set.remove(Suggestion.COMMA_c);
        }
        return set;
    }

    /**
     * Skips only WHITE_SPACE tokens, not other space kinds. An out-of-range position gives
     * OUT_OF_BOUNDS; only spaces before it give rType's default token.
     */
    private OperatorKind getPrecedingToken(int position, EntryView rType) {
        if (position < 0 || position >= tokens.length) {
            return OperatorKind.OUT_OF_BOUNDS;
        }

        while (--position >= 0) {
            if (tokens[position] != OperatorKind.WHITE_SPACE) {
                return tokens[position];
            }
        }
        return rType.getDefaultToken(); /* only spaces before: use the type's default token */
    }

    /**
     * After a numeric comma: when follow is set or a space kind comes next, a cursor on
     * WHITE_SPACE gets nothing and any other position gets a number or a parenthesis. Otherwise
     * closing parens or a comma are added too.
     */
    private Set<Suggestion> getNumberArgSuggestions(int position, boolean follow) {
        /* after comma */
        final OperatorKind next = getNextNonSpace(position);
        if (next.isSpace() || follow) {
            return getTokenAt(position) == OperatorKind.WHITE_SPACE
                    ? Suggestion.SETS.none()
                    : Suggestion.SETS.of(Suggestion.NEW_NUM_VALUE_v, Suggestion.START_PREN_c);
        }
        Set<Suggestion> suggestions = Suggestion.SETS.of(Suggestion.NEW_NUM_VALUE_v, Suggestion.START_PREN_c);
        addClosingSuggestions(position, suggestions);
        return suggestions;
    }

    /**
     * Used when an operator already sits ahead of the cursor: the OW_ entries offer to overwrite
     * it, alongside the operator kinds of the type. Before a separator, BOOL1_OP_v is offered only
     * when the cursor is not already inside a comparison operand.
     */
    private Set<Suggestion> getOperatorSuggestions(int position, EntryView rType, OperatorKind current) {
        switch (rType) {
            case BOOLEAN:
                if (current == OperatorKind.BOOL_SEP_OP) {
                    return isInBoolOperand(position) ? Suggestion.SETS.of(Suggestion.OW_BOOL_SEP_f, Suggestion.BOOL_SEP_c) :
                            Suggestion.SETS.of(Suggestion.OW_BOOL_SEP_f, Suggestion.BOOL_SEP_c, Suggestion.BOOL1_OP_v);
                }
                return Suggestion.SETS.of(Suggestion.OW_BOOL_OP1_f, Suggestion.BOOL1_OP_v, Suggestion.BOOL_SEP_c);
            case TEXT:
                return Suggestion.SETS.of(Suggestion.OW_TEXT_OP_f, Suggestion.TEXT_OP_v);
            case NUMBER:
                return Suggestion.SETS.of(Suggestion.OW_NUM_OP_f, Suggestion.NUM_OP_v);
            case PARENT:
                throw new IllegalArgumentException("getOWOpByType PARENT");
            default:
                return Suggestion.SETS.none();
        }
    }

    /**
     * For BOOLEAN, nothing is offered right before END_BOOL_PREN. Inside a comparison operand only
     * a separator is offered; before an existing bool operator, a comparison or separator is
     * offered; otherwise equals is also offered. PARENT throws, and other types get nothing.
     */
    private Set<Suggestion> getOperatorByType(int position, EntryView rType) {
        switch (rType) {
            case BOOLEAN: {
                OperatorKind next = getNextNonSpace(position);
                if (next != OperatorKind.END_BOOL_PREN) {
                    if (isInBoolOperand(position)) {
                        return Suggestion.SETS.of(Suggestion.BOOL_SEP_c);
                    } else if (next.isBoolOperator()) {
                        return Suggestion.SETS.of(Suggestion.BOOL1_OP_v, Suggestion.BOOL_SEP_c);
                    }
                    return Suggestion.SETS.of(Suggestion.BOOL1_OP_v, Suggestion.BOOL_SEP_c, Suggestion.EQUALS_c);
                }
                break;
            }
            case TEXT:
                return Suggestion.SETS.of(Suggestion.TEXT_OP_v);
            case NUMBER:
                return Suggestion.SETS.of(Suggestion.NUM_OP_v);
            case PARENT:
                throw new IllegalArgumentException("getOpByType PARENT");
            default:
                break;
        }
        return Suggestion.SETS.none();
    }

    /**
     * Creates stacks lazily so a scan without parens allocates none.
     */
    private Stack<Integer> orNewStack(Stack<Integer> neededArgs) {
        return neededArgs == null ? new Stack<>() : neededArgs;
    }

    /**
     * Root of the tree the model built on its last parse.
     */
    public EquationNode getRootNode() {
        return parser.tree.getRoot();
    }

    public ArrayList<EquationNode> getChildNodes() {
        return parser.tree.getChildren();
    }

    /**
     * resolveTypeAt gives the container type at the cursor. A BOOLEAN result is narrowed to TEXT
     * or NUMBER by the tokens before the cursor; it stays BOOLEAN only if getExpectedValueType
     * returns null.
     */
    public EntryView resolveResultType(int position, EntryView type) {
        EntryView resolvedType = resolveTypeAt(position, type);

        if (resolvedType == EntryView.BOOLEAN) {
            EntryView valueType = getExpectedValueType(position);
            return valueType == null ? resolvedType : valueType;
        }

        return resolvedType;
    }

    /**
     * Returns null when the equation is valid; otherwise it returns the first text found in node,
     * or an error message. Numbers, calls, fields and quotes count as operands; operators and
     * extra argument slots each allow one more operand. Each new operand is rejected when
     * operandCount already exceeds operatorCount + extraOperandCount. Example: NUM_VALUE NUM_OP
     * NUM_VALUE gives operands 2 and operators 1, and 1 + 1 + 0 equals 2, so it is valid. Two
     * values separated only by WHITE_SPACE fail at the second value, because 1 > 0.
     */
    public String validateEquation(EquationNode node) {
        String textNode = extractFirstText(node);
        if (!TextUtils.isEmpty(textNode)) return textNode;

        int i = 0;
        int operandCount = 0;
        int operatorCount = 0;
        int extraOperandCount = 0;
        boolean lastTokenOperand = false;
        int openParens = 0;
        boolean inFunction = false;
        int openFunctions = 0;
        boolean inText = false;

        while (tokens[i] != OperatorKind.END) {
            switch (tokens[i]) {
                case NUM_SIGN:
                case NUM_POINT:
                case NUM_VALUE:
                    // Sign, point and digit tokens of one number are counted once, because
                    // lastTokenOperand stays true until a non-numeric token.
                    if (!lastTokenOperand) {
                        if (operandCount > operatorCount + extraOperandCount)
                            return "The equation is not valid.";
                        operandCount++;
                    }
                    lastTokenOperand = true;
                    break;

                case BOOL1_OP:
                case BOOL_SEP_OP:
                case BOOL1_ONLY_OP:
                case NUM_OP:
                case TEXT_OP:
                    lastTokenOperand = false;
                    operatorCount++;
                    if (operandCount > operatorCount + extraOperandCount)
                        return "The equation is not valid.";
                    break;

                case START_NUM_PREN:
                case START_BOOL_PREN:
                case START_TEXT_PREN:
                    openParens++;
                    lastTokenOperand = false;
                    break;

                case END_NUM_PREN:
                case END_TEXT_PREN:
                case END_BOOL_PREN:
                    openParens--;
                    lastTokenOperand = false;
                    break;

                // Deliberate fall-through: a PREN3 token adds 3 extra operands, PREN2 adds 2,
                // PREN1 adds 1 and START_PREN0 adds 0. Each also opens one function and one paren
                // and counts as one operand. Example: a PREN2 call with two arguments gives
                // operands 3 (the call plus 2), and 0 + 1 + 2 equals 3.
                case NUM_ARG_PREN3:
                case TEXT_ARG_PREN3:
                case BOOL_ARG_PREN3:
                    extraOperandCount++;
                case NUM_ARG_PREN2:
                case TEXT_ARG_PREN2:
                    extraOperandCount++;
                case NUM_ARG_PREN1:
                case TEXT_ARG_PREN1:
                case TEXT_FIELD_ARG_PREN1:
                case NUM_FIELD_ARG_PREN1:
                case PIC_FIELD_ARG_PREN1:
                case PARENT_START_PREN1:
                    extraOperandCount++;
                case START_PREN0:
                    openFunctions++;
                    openParens++;
                    if (operandCount > operatorCount + extraOperandCount)
                        return "The equation is not valid.";

                    operandCount++;
                    break;

                case PARENT_FUNCTION_END:
                case NUM_FUNCTION_END:
                case TEXT_FUNCTION_END:
                    openParens--;
                    openFunctions--;
                    lastTokenOperand = false;
                    break;

                case NUM_FUNCTION_START:
                case TEXT_FUNCTION_START:
                    lastTokenOperand = false;
                    break;

                // Names are allowed only between a field or variable start and its end.
                case PIC_FIELD_NAME:
                case NUM_VAR_NAME:
                case TEXT_VAR_NAME:
                case TEXT_FIELD_NAME:
                case NUM_FIELD_VAL_NAME:
                case TEXT_FIELD_VAL_NAME:
                case NUM_FIELD_NAME:
                    if (!inFunction) return "The equation is not valid.";
                    break;

                // A field or variable reference counts as one operand, and references cannot nest.
                case PIC_FIELD_START:
                case NUM_FIELD_VAL_START:
                case NUM_VAR_START:
                case TEXT_VAR_START:
                case NUM_FIELD_START:
                case TEXT_FIELD_VAL_START:
                case TEXT_FIELD_START:
                    if (inFunction) return "The equation is not valid.";
                    if (operandCount > operatorCount + extraOperandCount)
                        return "The equation is not valid.";
                    operandCount++;
                    inFunction = true;
                    lastTokenOperand = false;
                    break;

                case NUM_FIELD_END:
                case PIC_FIELD_END:
                case TEXT_VAR_END:
                case TEXT_FIELD_VAL_END:
                case NUM_VAR_END:
                case NUM_FIELD_VAL_END:
                case TEXT_FIELD_END:
                    if (!inFunction) return "The equation is not valid.";

                    inFunction = false;
                    break;

                // A quoted text is one operand; a second QUOTE_START before its QUOTE_END is
                // rejected.
                case QUOTE_START:
                    if (inText) return "The equation is not valid.";

                    if (operandCount > operatorCount + extraOperandCount)
                        return "The equation is not valid.";
                    operandCount++;
                    lastTokenOperand = false;
                    inText = true;
                    break;

                case QUOTE_END:
                    if (!inText) return "The equation is not valid.";

                    inText = false;
                    break;

                // Hint tokens make an equation invalid wherever they appear.
                case HINT_START:
                case HINT_END:
                case HINT_NAME:
                    return "The equation is not valid.";

                case TEXT:
                    if (!inText) return "The equation is not valid.";
                    break;

                case NUM_COMMA:
                case TEXT_COMMA: {
                    lastTokenOperand = false;
                    break;
                }

                case WHITE_SPACE:
                    lastTokenOperand = false;
                    break;

                default:
                    break;
            }
            i++;
        }

        // A valid equation has at least one operand, exactly one more operand than operators plus
        // extra argument slots, and no unclosed parens or functions.
        if (operandCount <= 0 || operatorCount + 1 + extraOperandCount != operandCount
                || openParens != 0 || openFunctions != 0) {
            return "The equation is not valid.";
        }
        return null;
    }

    /**
     * i must lie within the token array; there is no bounds check.
     */
    public boolean isSpaceToken(int i) {
        return tokens[i].isSpace();
    }

    /**
     * Counts opens minus closes over the whole equation, whatever the cursor position. The count
     * is positive only when some paren is still unclosed. Needs a non-empty array ending in END.
     */
    public boolean isInsideParens() {
        int parCount = 0;
        OperatorKind t = tokens[0];
        int i = 0;
        while (t != OperatorKind.END) {
            if (t.isOpen()) {
                parCount++;
            } else if (t.isClose()) {
                parCount--;
            }
            t = tokens[++i];
        }
        return parCount > 0;
    }

    /**
     * Parses, then takes the model's new token array so later queries see the fresh tokens.
     */
    public void parseInto(ItemDataSet set, DataEvent.EventPhase phase, ParseInput input) {
        parser.parse(set, phase, input);
        this.tokens = parser.tokens;
    }

    /**
     * The tokens field is not reassigned here; queries keep the array taken by the last parseInto
     * or setParseInput.
     */
    public void parseFromText(DataEvent dataEvent, DataEvent.EventPhase phase, ParseInput input) {
        parser.parse(dataEvent, phase, input);

    }

    /**
     * Replaces the model's input and refreshes the token snapshot from the model.
     */
    public void setParseInput(ParseInput input) {
        parser.setInput(input);
        this.tokens = parser.tokens;
    }

    /**
     * Pipeline: resolve the expected type at the cursor, take the token before it, map that token
     * to suggestions, then adjust for the token under the cursor.
     */
    public Set<Suggestion> getSuggestions(int position, EntryView resultType) {
        EntryView rType = resolveTypeAt(position, resultType);
        OperatorKind token = getTokenBefore(position, rType);
        Set<Suggestion> suggestions = getSuggestionsFor(token, position, rType, false);
        return refineSuggestions(token, position, rType, suggestions);
    }

    /**
     * Unlike getSuggestions, this uses resultType as given, without resolving containers.
     */
    public InsertPolicy.InsertAction getInsertActionAt(int position, EntryView resultType) {
        OperatorKind previous = getTokenBefore(position, resultType);
        if (previous == null) return InsertPolicy.InsertAction.SKIP;
        return getInsertAction(previous, position, resultType, false);
    }

    /**
     * Adjusts by the token at the cursor. On a number it removes NEW_NUM_VALUE_v and, when the
     * number starts at the cursor, adds sign and overwrite options. On operators, quotes and item
     * starts it adds the matching overwrite entry. That entry is skipped when the token before
     * equals the current one, because the cursor is then inside that item. Item parens, ends and
     * names throw, since a cursor may not sit on them.
     */
    public Set<Suggestion> refineSuggestions(OperatorKind token, final int position, final EntryView rType, Set<Suggestion> suggestions) {
        OperatorKind current = getTokenAt(position);
        switch (current) {
            case NUM_SIGN:
            case NUM_POINT:
            case NUM_VALUE: { /* current position */
                suggestions.remove(Suggestion.NEW_NUM_VALUE_v);
                switch (getTokenBefore(position, rType)) {
                    case NUM_SIGN:
                    case NUM_POINT:
                    case NUM_VALUE: {
                        break;
                    }
                    default:
                        addSignSuggestions(position, suggestions);
                        addAllTo(suggestions, Suggestion.OW_NUM_f);
                        break;
                }
                break;
            }
            case BOOL1_OP:
            case BOOL1_ONLY_OP: {
                addAllTo(suggestions, Suggestion.OW_BOOL_OP1_f);
                break;
            }
            case BOOL_SEP_OP: {
                addAllTo(suggestions, Suggestion.OW_BOOL_SEP_f);
                break;
            }
            case NUM_OP: {
                addAllTo(suggestions, Suggestion.OW_NUM_OP_f);
                break;
            }
            case TEXT_OP: {
                addAllTo(suggestions, Suggestion.OW_TEXT_OP_f);
                break;
            }
            case QUOTE_START: {
                addAllTo(suggestions, Suggestion.OW_TEXT_f);
                break;
            }
            case NUM_FUNCTION_START: {
                if (getTokenBefore(position, rType) == current) {
                    break;
                }
                addAllTo(suggestions, Suggestion.OW_NUM_FUN_f);
                break;
            }
            case TEXT_FUNCTION_START: {
                if (getTokenBefore(position, rType) == current) {
                    break;
                }
                addAllTo(suggestions, Suggestion.OW_TEXT_FUN_f);
                break;
            }
            case NUM_FIELD_VAL_START:
            case NUM_FIELD_START: {
                if (getTokenBefore(position, rType) == current) {
                    break;
                }
                // A numeric field start after a text field argument paren gets the text field
                // overwrite option instead.
                if (token == OperatorKind.TEXT_FIELD_ARG_PREN1) {
                    addAllTo(suggestions, Suggestion.OW_TEXT_FIELD_f);
                } else {
                    addAllTo(suggestions, Suggestion.OW_NUM_FIELD_f);
                }
                break;
            }
            case NUM_VAR_START: {
                if (getTokenBefore(position, rType) == current) {
                    break;
                }
                addAllTo(suggestions, Suggestion.OW_NUM_FIELD_f);
                break;
            }
            case PIC_FIELD_START: {
                if (getTokenBefore(position, rType) == current) {
                    break;
                }
                addAllTo(suggestions, Suggestion.OW_PIC_FIELD_f);
                break;
            }
            case TEXT_FIELD_VAL_START:
            case TEXT_FIELD_START:
            case TEXT_VAR_START: {
                if (getTokenBefore(position, rType) == current) {
                    break;
                }
                addAllTo(suggestions, Suggestion.OW_TEXT_FIELD_f);
                break;
            }
            case HINT_START:
                if (getTokenBefore(position, rType) == current) {
                    break;
                }
                addAllTo(suggestions, Suggestion.OW_HINT_f);
                break;
            case LAYOUT_START_NUM:
            case NUM_ARG_PREN1:
            case NUM_ARG_PREN2:
            case NUM_ARG_PREN3:
            case TEXT_ARG_PREN1:
            case TEXT_ARG_PREN2:
            case TEXT_ARG_PREN3:
            case LAYOUT_START_BOOLEAN:
            case TEXT_FIELD_ARG_PREN1:
            case NUM_FIELD_ARG_PREN1:
            case PIC_FIELD_ARG_PREN1:
            case PIC_FIELD_END:
            case NUM_FIELD_END:
            case TEXT_FIELD_END:
            case PARENT_START_PREN1:
            case BOOL_ARG_PREN3:
            case START_PREN0:
            case NUM_FIELD_VAL_END:
            case NUM_VAR_END:
            case LAYOUT_START_TEXT:
            case TEXT_FIELD_VAL_END:
            case HINT_END:
            case TEXT_VAR_END:
            case NUM_FIELD_VAL_NAME:
            case TEXT_FIELD_VAL_NAME:
            case PIC_FIELD_NAME:
            case NUM_FIELD_NAME:
            case TEXT_FIELD_NAME:
            case HINT_NAME:
            case NUM_VAR_NAME:
            case TEXT_VAR_NAME:
                throw new IllegalStateException("getInsertPointBefore error " + current); /* bad state */
            default:
                break;
        }
        return suggestions;
    }

    /**
     * Returns the formula without NUL characters once it parses. On an IllegalArgumentException it
     * logs the message and returns null; other exceptions propagate.
     */
    public String cleanAndParse(String formula, EntryView type) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            final int len = formula.length();
            for (int i = 0; i < len; i++) {
                char ch = formula.charAt(i);
                if (ch > 0) { /* drop NUL characters */
                    stringBuilder.append(ch);
                }
            }
            formula = stringBuilder.toString();
            // No data event is passed, and the MAIN phase is used.
            parseFromText(null, DataEvent.EventPhase.MAIN, new ParseInput(formula, type));
            return formula;
        } catch (IllegalArgumentException ex) {
            Log.d("SF", ex.getMessage());
            return null;
        }
    }

    /**
     * Position 0 yields rType's default token. Negative positions, and positions at or beyond
     * tokens.length, yield OUT_OF_BOUNDS.
     */
    OperatorKind getTokenBefore(int position, EntryView rType) {
        if (position == 0) {
            return rType.getDefaultToken();
        }
        return position < 0 || position >= tokens.length ? OperatorKind.OUT_OF_BOUNDS : tokens[position - 1];
    }

    /* fills the tokens before and after the position */
    public void fillInsertContext(OperatorKind[] inserts, int position, EntryView rVal) {
        // Both slots start as EMPTY. An out-of-range position gives OUT_OF_BOUNDS in both. If only
        // END follows a layout start token, both stay EMPTY. Otherwise each slot gets the
        // asInsertToken form of the nearest non-white token on that side.
        inserts[InsertPolicy.BEFORE] = OperatorKind.EMPTY;
        inserts[InsertPolicy.AFTER] = OperatorKind.EMPTY;
        if (position >= tokens.length || position < 0) {
            inserts[InsertPolicy.BEFORE] = OperatorKind.OUT_OF_BOUNDS;
            inserts[InsertPolicy.AFTER] = OperatorKind.OUT_OF_BOUNDS;
            return;
        }
        if (isWhiteSpaceAt(position)) {
            inserts[InsertPolicy.AFTER] = OperatorKind.WHITE_SPACE;
        }

        OperatorKind before = getPrecedingToken(position, rVal);
        OperatorKind next = getNextNonSpace(position);

        switch (next) {
            case END: {
                if (before == OperatorKind.LAYOUT_START_TEXT || before == OperatorKind.LAYOUT_START_NUM || before == OperatorKind.LAYOUT_START_BOOLEAN) {
                    inserts[InsertPolicy.AFTER] = OperatorKind.EMPTY;
                    inserts[InsertPolicy.BEFORE] = OperatorKind.EMPTY;
                    return;
                }
                inserts[InsertPolicy.AFTER] = next;
                break;
            }
            default: {
                inserts[InsertPolicy.AFTER] = next.asInsertToken();
            }
        }
        if (isWhiteSpaceAt(position - 1)) {
            inserts[InsertPolicy.BEFORE] = OperatorKind.WHITE_SPACE;
        }
        inserts[InsertPolicy.BEFORE] = before.asInsertToken();
    }

    /**
     * Example: if tokens 3 and 4 are transparent and token 2 is not, position 5 gives 3. If all
     * tokens before are transparent, the result is 0.
     */
    public int findTokenRunStart(int position) { // backwards
        while (--position >= 0) {
            if (!tokens[position].isTransparent()) {
                return position + 1;
            }
        }
        return 0; /* moved to the beginning of the string */
    }

    /**
     * Skips only WHITE_SPACE and relies on a later non-white token such as END to stop.
     */
    public OperatorKind getNextNonSpace(int position) {
        if (position < 0 || position >= tokens.length) return OperatorKind.OUT_OF_BOUNDS;
        while (tokens[position] == OperatorKind.WHITE_SPACE) { // will finally hit an END token
            position++;
        }
        return tokens[position];
    }

    /**
     * Bounds-checked read; out-of-range positions give OUT_OF_BOUNDS instead of throwing.
     */
    OperatorKind getTokenAt(int position) {
        return position < 0 || position >= tokens.length ? OperatorKind.OUT_OF_BOUNDS : tokens[position];
    }

    /**
     * Like findTokenRunStart, but stops at the first token that does not report isSpace.
     */
    public int findWhiteRunStart(int position) { // backwards
        while (--position >= 0) {
            if (!tokens[position].isSpace()) {
                return position + 1;
            }
        }
        return 0; /* moved to the beginning of the string */
    }

    /**
     * Returns 0, 1 or 2 for the run of operator tokens starting at position. When the first is an
     * operator, position + 1 must be in range.
     */
    public int countFieldArgs(int position) {
        if (tokens[position].isOperator()) {
            return tokens[position + 1].isOperator() ? 2 : 1;
        }
        return 0;
    }

    /**
     * Walks backward from position. Each openToken met raises level and each paren start lowers
     * it; when level reaches 0, it returns the index just after that paren start. Callers pass an
     * end token as openToken. If no match is found, it returns 0.
     */
    public int findMatchingOpen(OperatorKind openToken, int position) {
        int level = 0;
        while (position > 0) {
            OperatorKind token = tokens[position - 1];
            if (token == openToken) {
                level++;
            } else if (token.isParenStart()) {
                if (--level == 0) {
                    return position;
                }
            }
            position--;
        }
        return position;
    }

    /**
     * Call with position on a paren start. It returns the index of the matching paren end, or the
     * index before END when unmatched.
     */
    public int findMatchingClose(int position) {
        OperatorKind token = tokens[position];
        int level = 0;
        while (token != null && token != OperatorKind.END) {
            if (token.isParenStart()) {
                level++;
            } else if (token.isParenEnd()) {
                if (--level == 0) {
                    return position;
                }
            }
            token = tokens[++position];
        }
        return position - 1;
    }

    /**
     * Walks backward by token ordinal (declaration order of OperatorKind). Some ordinals are
     * stepped over. Two ordinals mark a field start, after which the next stepped-over token stops
     * the walk. Three end ordinals jump back over their call via findMatchingOpen, or stop the
     * walk if a field start was seen. Any other ordinal stops the walk at the current position.
     */
    public int findFunctionStart(int position) {
        boolean fieldStart = false;

        for (; position > 0; position--) {
            OperatorKind look = tokens[position - 1];
            int pos = look.ordinal(); /* the cases are Token ordinals */
            switch (pos) {
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                    break;
                case 55:
                case 56:
                case 57:
                    break;
                case 54:
                case 53:
                case 42:
                    break;
                case 52: {
                    if (fieldStart) {
                        return position;
                    }

                    position = findMatchingOpen(OperatorKind.NUM_FUNCTION_END, position); /* then step back to its start */
                    continue;
                }
                case 51:
                case 43: {
                    fieldStart = true;
                    continue;
                }
                case 58: {
                    if (fieldStart) {
                        return position;
                    }
                    position = findMatchingOpen(OperatorKind.PARENT_FUNCTION_END, position); /* then step back to its start */
                    continue;
                }
                case 44: {
                    if (fieldStart) {
                        return position;
                    }
                    position = findMatchingOpen(OperatorKind.TEXT_FUNCTION_END, position); /* then step back to its start */
                    continue;
                }
                default:
                    return position;
            }
            if (fieldStart) {
                return position;
            }
        }
        return position;
    }

    /**
     * Applies only when the token before position is a function name. It counts tokens back up to
     * and including the nearest start-of-call token. Example: a start of call at position - 2
     * returns 2. If none is found, it returns the number of tokens stepped over. position must be
     * at least 1.
     */
    public int countTokensBack(int position) {
        if (tokens[position - 1].isFunctionName()) {
            int tried = 0;
            while (true) {
                if (--position < 0) {
                    return tried;
                }
                tried++;
                if (tokens[position].isStartOfCall()) {
                    return tried;
                }
            }
        }
        return 0;
    }

    /**
     * Skips leading tokens and returns the first paren start. It returns null if any other token
     * comes first.
     */
    public OperatorKind findNextStartToken(int position) {
        OperatorKind token = tokens[position];

        while (token.isLeading() || token.isParenStart()) {
            if (token.isParenStart()) {
                return token;
            }
            token = tokens[++position];
        }
        return null;
    }

    /**
     * Finds the first paren start at or after position. An empty argument list returns the index
     * of its paren end; otherwise it returns the start itself. If there is none, it returns the
     * index before END.
     */
    public int findArgEnd(int position) {
        OperatorKind token = tokens[position];
        while (token != OperatorKind.END) {
            if (token.isParenStart()) {
                return tokens[position + 1].isParenEnd()
                        ? position + 1
                        : position;
            }
            token = tokens[++position];
        }
        return position - 1;
    }

    /**
     * Relies on a token that does not report isSpace at or after position to stop the loop.
     */
    public int skipWhiteSpaceForward(int position) {
        while (tokens[position].isSpace()) {
            position++;
        }
        return position;
    }

    /**
     * Stops at 0, so the result is never negative.
     */
    public int skipWhiteSpaceBackward(int position) {
        while (position > 0 && tokens[position - 1].isSpace()) {
            position--;
        }
        return position;
    }
}
