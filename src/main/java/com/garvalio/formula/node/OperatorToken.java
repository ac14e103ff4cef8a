/*
 * Models one binary operator in an equation tree and applies it to operand nodes.
 * Companion.parseOperator reads the character at a position of source text and picks an Operator,
 * narrowed by the OperatorKind the caller expects, and the constructor wraps such an Operator. The
 * token gives no value of its own: evaluateBoolean compares or combines two operand nodes,
 * calculate does arithmetic on two doubles, and concatenate joins two strings. The shared
 * precedence table groups operators that bind at the same level, and writeTo and dump pass the
 * operator on to an Inserter or a debug text dump.
 */
package com.garvalio.formula.node;

import com.garvalio.equation.Equation;
import com.garvalio.equation.EntryView;
import com.garvalio.equation.Inserter;
import com.garvalio.equation.OperatorKind;
import com.garvalio.data.FormContext;
import com.garvalio.util.IndentKt;
import com.garvalio.util.SpannableKt;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class OperatorToken extends EquationNode {

    private final OperatorToken.Operator op;

    public static final Companion companion = new Companion();
    /**
     * Each inner list holds operators of one level; the outer order runs from * / % first down to
     * | last, with text + kept apart from numeric + and -.
     */
    private static final List<List<Operator>> precedenceGroups = Arrays
            .asList(Arrays.asList(Operator.DIVIDE, Operator.MULTIPLY, Operator.MODULUS),
                    Arrays.asList(Operator.ADD_NUM, Operator.SUBTRACT),
                    Collections.singletonList(Operator.ADD_TEXT),
                    Arrays.asList(Operator.LESS_OR_EQUALS, Operator.GREATER_OR_EQUALS, Operator.LESS_THAN, Operator.GREATER_THAN),
                    Arrays.asList(Operator.NOT_EQUALS, Operator.EQUALS_ONE, Operator.EQUALS_TWO),
                    Collections.singletonList(Operator.AND),
                    Collections.singletonList(Operator.OR));


    public OperatorToken(OperatorToken.Operator op) {
        this.op = op;
    }

    @Override
    public void writeTo(Inserter inserter, Equation formulaTemplate, boolean chooseAnswer, EntryView parent) {
        // The operator is passed on to the inserter as is; chooseAnswer plays no part for an
        // operator.
        inserter.insertOperator(formulaTemplate, this.op, parent);
    }

    @Override
    public void dump(StringBuilder sb, int indent) {
        op.appendTo(sb, indent);
    }

    @Override
    public EquationNode resolve() {
        return this;
    }

    @Override
    public boolean isTrue(FormContext formContext, EvalContext tokenCaller) {
        // An operator node is not a value, so it answers with fixed placeholders here and in
        // evalString and evalNumber; its real result comes from evaluateBoolean, calculate or
        // concatenate applied to its operands.
        return false;
    }

    @Override
    public boolean isText() {
        throw new IllegalArgumentException("Token: isText on ActionToken");
    }


    public final static List<List<OperatorToken.Operator>> getPrecedenceGroups() {
        return precedenceGroups;
    }

    @Override
    public String getPlainText() {
        return null;
    }

    @Override
    public String evalString(FormContext formContext, EvalContext tokenCaller) {
        return null;
    }

    @Override
    public double evalNumber(FormContext formContext, EvalContext tokenCaller) {
        return 0.0;
    }

    /**
     * Holds the static helpers; the private constructor leaves the single static instance as the
     * only one.
     */
    public final static class Companion {
        public final OperatorToken.Operator parseOperator(CharSequence str, int i, OperatorKind type) {
            int len = str.length();
            if (i >= len)
                return null;

            char op = str.charAt(i);

            // unicode 00F7 and 00D7
            if (type == OperatorKind.NUM_OP && op == 247) {
                return Operator.DIVIDE;
            }
            if (type == OperatorKind.NUM_OP && (op == 215 || op == 'X' || op == 'x')) {
                return Operator.MULTIPLY;
            }

            // Zero means no second character. Only BOOL1_OP looks ahead, and only for '=', so "<="
            // gives ('<','=') and matches LESS_OR_EQUALS, while for every other kind only
            // one-character symbols can match.
            char nxtOp = 0;
            if (type == OperatorKind.BOOL1_OP) {
                int j = i + 1;
                if (j < len) {
                    char tmp = str.charAt(j);
                    if (tmp == '=') {
                        nxtOp = '=';
                    }
                }
            }

            // The first match in declaration order wins, and only the primary kind is compared.
            // For BOOL1_OP, a lone '=' yields null, because "=" is declared as BOOL1_ONLY_OP; for
            // NUM_OP, '+' yields ADD_NUM, not ADD_TEXT.
            for (Operator operator : OperatorToken.Operator.values()) {
                if (type == operator.getPrimaryType() && operator.matches(op, nxtOp)) {
                    return operator;
                }
            }
            return null;
        }

        public final List<List<Operator>> getPrecedenceGroups() {
            return OperatorToken.getPrecedenceGroups();
        }

        private Companion() {
        }
    }

    /**
     * True when the list holds this token's operator, compared by identity; an empty list gives
     * false.
     */
    public final boolean containsOperator(final List<? extends OperatorToken.Operator> list) {
        Iterator<? extends OperatorToken.Operator> iterator = list.iterator();

        OperatorToken.Operator found;
        do {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }

            found = iterator.next();
        } while (found != op);

        return found != null;
    }

    private int compareTokens(FormContext formContext, EquationNode token1, EquationNode token2, EvalContext tokenCaller) {
        // If either side is text, both are compared as strings; otherwise both are compared as
        // numbers.
        boolean isText = token1.isText() || token2.isText();
        if (isText) {
            String text1 = token1.evalString(formContext, tokenCaller);           // evaluateText may return null
            String text2 = token2.evalString(formContext, tokenCaller);           // evaluateText may return null
            // empty text sorts after non-empty text
            if (text1 == null || text1.length() == 0) {
                // Both empty or null counts as equal, giving 0; empty against "a" gives 1, so the
                // empty side sorts last.
                return !(text2 == null || text2.length() == 0) ? 1 : 0;
            }

            isText = !(text2 == null || text2.length() == 0);
            boolean b = !isText;                    // here b is same thing as text2 being or null or empty
            // "a" against "" gives -1; two non-empty strings use String.compareTo, so "a" against
            // "b" is negative.
            return b ? -1 : text1.compareTo(text2);
        } else {
            double v1 = token1.evalNumber(formContext, tokenCaller);
            double v2 = token2.evalNumber(formContext, tokenCaller);
            // Double.compare treats -0.0 as less than 0.0 and NaN as equal to itself and greater
            // than any other value.
            return Double.compare(v1, v2);
        }
    }

    public final boolean evaluateBoolean(FormContext formContext, EquationNode token1, EquationNode token2, EvalContext tokenCaller) {
        switch (this.op) {
            case OR:
                // OR and AND short-circuit, so the second operand is not evaluated when the first
                // decides the result.
                return token1.isTrue(formContext, tokenCaller) || token2.isTrue(formContext, tokenCaller);
            case AND:
                return token1.isTrue(formContext, tokenCaller) && token2.isTrue(formContext, tokenCaller);
            case NOT_EQUALS:
                return this.compareTokens(formContext, token1, token2, tokenCaller) != 0;
            case EQUALS_TWO:
            // "=" and "==" give the same equality test.
            case EQUALS_ONE:
                return this.compareTokens(formContext, token1, token2, tokenCaller) == 0;
            case LESS_OR_EQUALS:
                return this.compareTokens(formContext, token1, token2, tokenCaller) <= 0;
            case GREATER_OR_EQUALS:
                return this.compareTokens(formContext, token1, token2, tokenCaller) >= 0;
            case LESS_THAN:
                return this.compareTokens(formContext, token1, token2, tokenCaller) < 0;
            case GREATER_THAN:
                return this.compareTokens(formContext, token1, token2, tokenCaller) > 0;
            default:
                // Arithmetic and text operators reach this branch and throw.
                throw new IllegalArgumentException("Invalid Boolean Token " + op.name());
        }
    }

    public final double calculate(double d1, double d2) {
        switch (op) {
            case ADD_NUM:
                SpannableKt.logToSyslog("CALC " + d1 + " + " + d2);
                return d1 + d2;
            case SUBTRACT:
                SpannableKt.logToSyslog("CALC " + d1 + " - " + d2);
                return d1 - d2;
            case MULTIPLY:
                SpannableKt.logToSyslog("CALC " + d1 + " * " + d2);
                return d1 * d2;
            case DIVIDE:
                // The check also catches -0.0, since -0.0 == 0.0 in Java.
                if (0.0d == d2) {
                    throw new ArithmeticException("Divide by 0");
                }
                SpannableKt.logToSyslog("CALC " + d1 + " / " + d2);
                return d1 / d2;
            case MODULUS:
                if (0d == d2) {
                    throw new ArithmeticException("Modulus by 0");
                }
                SpannableKt.logToSyslog("CALC " + d1 + " % " + d2);
                // Java's % on doubles keeps the sign of the dividend: -7 % 3 gives -1.
                return d1 % d2;
        }
        // Operators that are not arithmetic fall through to 0.0 without any log entry.
        return 0.0;
    }

    public final String concatenate(String first, String second) {
        switch (this.op) {
            case ADD_TEXT:
                return first + second;
            default:
                // Only ADD_TEXT joins strings; every other operator gives null.
                return null;
        }
    }

    public enum Operator {
        /**
         * Each constant carries its symbol, the kind that parseOperator checks, and a second kind
         * that is read only through getSecondaryType.
         */
        OR("|", OperatorKind.BOOL_SEP_OP, null),
        AND("&", OperatorKind.BOOL_SEP_OP, null),
        NOT_EQUALS("!=", OperatorKind.BOOL1_OP, OperatorKind.BOOL2X_OP),
        EQUALS_TWO("==", OperatorKind.BOOL1_OP, null),
        EQUALS_ONE("=", OperatorKind.BOOL1_ONLY_OP, null),
        LESS_OR_EQUALS("<=", OperatorKind.BOOL1_OP, OperatorKind.BOOL2_OP),
        GREATER_OR_EQUALS(">=", OperatorKind.BOOL1_OP, OperatorKind.BOOL2_OP),
        LESS_THAN("<", OperatorKind.BOOL1_OP, null),
        GREATER_THAN(">", OperatorKind.BOOL1_OP, null),
        ADD_TEXT("+", OperatorKind.TEXT_OP, null),
        ADD_NUM("+", OperatorKind.NUM_OP, null),
        SUBTRACT("-", OperatorKind.NUM_OP, null),
        MODULUS("%", OperatorKind.NUM_OP, null),
        DIVIDE("/", OperatorKind.NUM_OP, null),
        MULTIPLY("*", OperatorKind.NUM_OP, null);


        private final String symbol;
        private final OperatorKind primaryType;
        private final OperatorKind secondaryType;

        Operator(String symbol, OperatorKind primaryType, OperatorKind secondaryType) {
            this.symbol = symbol;
            this.primaryType = primaryType;
            this.secondaryType = secondaryType;
        }

        public final void appendTo(StringBuilder sb, int indent) {
            // The debug line reads "Operator", the constant name and the symbol, e.g. "Operator
            // LESS_THAN <".
            IndentKt.appendIndent(sb, "Operator " + this + " " + this.symbol, indent);
        }

        /**
         * The first symbol character must equal left. With a nonzero right, the symbol must have
         * two characters and its second must equal right; with right zero, the symbol must be
         * exactly one character, so '=' alone matches "=" but not "==".
         */
        public final boolean matches(char left, char right) {
            char cLow = symbol.charAt(0);
            if (cLow != left)
                return false;

            if (right != 0) {
                return symbol.length() > 1 && symbol.charAt(1) == right;
            } else
                return symbol.length() == 1;
        }

        public final String getSymbol() {
            return this.symbol;
        }

        public final OperatorKind getPrimaryType() {
            return this.primaryType;
        }

        public final OperatorKind getSecondaryType() {
            return this.secondaryType;
        }
    }


}
