/*
 * Holds the flat list of values and operators collected for a part and, on resolve, folds it into
 * a tree of private Operation nodes. It does one pass per precedence level in the order
 * OperatorToken.getPrecedenceGroups gives, left to right within each level. The resulting root is
 * cached until add changes the list. Evaluation forwards to that root. Writing back emits the
 * children as collected, with brackets only when the part has its own. Each Operation is a
 * condition, text or a number according to which list its operator is in.
 */
package com.garvalio.formula.node;

import com.garvalio.data.FormContext;
import com.garvalio.equation.EntryView;
import com.garvalio.equation.Equation;
import com.garvalio.equation.Inserter;
import com.garvalio.util.IndentKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One bracketed part or function argument: its values and operators as written, alternating.
 * It resolves them by the operators' precedence, left to right within a level.
 */
public class ArgumentNode extends EquationNode {
    /**
     * Operators whose Operation is a condition: isTrue and evalNumber send these to
     * evaluateBoolean, so evalNumber yields 1.0 or 0.0 for them.
     */
    private static final List<OperatorToken.Operator> COMPARISONS = Arrays.asList(
            OperatorToken.Operator.OR, OperatorToken.Operator.AND, OperatorToken.Operator.NOT_EQUALS,
            OperatorToken.Operator.EQUALS_ONE, OperatorToken.Operator.EQUALS_TWO,
            OperatorToken.Operator.LESS_OR_EQUALS, OperatorToken.Operator.GREATER_OR_EQUALS,
            OperatorToken.Operator.LESS_THAN, OperatorToken.Operator.GREATER_THAN);
    /**
     * Operators whose Operation is text: evalString concatenates both sides, and evalNumber parses
     * that result.
     */
    private static final List<OperatorToken.Operator> TEXT_OPS =
            Arrays.asList(OperatorToken.Operator.ADD_TEXT);

    /**
     * Values and operators in the order added; values belong at even indexes and operators at odd
     * ones, which resolve checks.
     */
    private final ArrayList<EquationNode> children = new ArrayList<>();
    /** True when the part stands in brackets of its own rather than as a whole argument. */
    private final boolean bracketed;
    /**
     * Cache of resolve's result; add clears it so the next resolve rebuilds the tree from the
     * current children.
     */
    private EquationNode resolved;

    public ArgumentNode(boolean bracketed) {
        this.bracketed = bracketed;
    }

    public ArrayList<EquationNode> getChildren() {
        return children;
    }

    public void add(EquationNode node) {
        children.add(node);
        // The cached tree no longer matches the children, so it is dropped.
        resolved = null;
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    @Override
    public void writeTo(Inserter inserter, Equation equation, boolean inFunction, EntryView parent) {
        // A whole argument writes just its children; only a part in brackets of its own writes
        // them.
        if (bracketed) {
            inserter.insertSymbol(equation, '(', parent);
        }
        for (EquationNode child : children) {
            child.writeTo(inserter, equation, inFunction, parent);
        }
        if (bracketed) {
            inserter.insertSymbol(equation, ')', parent);
        }
    }

    @Override
    public void dump(StringBuilder sb, int indent) {
        IndentKt.appendIndent(sb, "Argument (", indent);
        for (EquationNode child : children) {
            child.dump(sb, indent + 2);
        }
        IndentKt.appendIndent(sb, ")", indent);
    }

    /**
     * The single node the values and operators reduce to; null when the part is empty. A part
     * whose values and operators do not alternate is a fault.
     */
    @Override
    public EquationNode resolve() {
        // An empty part returns the still-null cache, so callers of resolve get null for it.
        if (resolved != null || children.isEmpty()) {
            return resolved;
        }
        // Works on a copy so the children stay as written for writeTo and dump.
        List<EquationNode> items = new ArrayList<>(children);
        for (int i = 0; i < items.size(); i++) {
            boolean operator = items.get(i) instanceof OperatorToken;
            // Indexes 0, 2, 4… must be values and 1, 3, 5… operators; for example, value,
            // operator, operator fails at index 2.
            if (operator != (i % 2 == 1)) {
                throw new ArithmeticException("The equation is not valid.");
            }
        }
        // With alternation already checked, an even count means the list ends on an operator, e.g.
        // [a, +], which has no right operand.
        if (items.size() % 2 == 0) {
            throw new ArithmeticException("The equation is not valid.");
        }
        // Example: if a first level holds * but not +, then [2, +, 3, *, 4] skips + at i=1 and
        // folds 3*4 at i=3 into [2, +, (3*4)]; a later level holding + then folds this into one
        // node.
        for (List<OperatorToken.Operator> level : OperatorToken.getPrecedenceGroups()) {
            int i = 1;
            while (i < items.size()) {
                OperatorToken op = (OperatorToken) items.get(i);
                if (op.containsOperator(level)) {
                    // The left slot takes the combined node and the operator and right value are
                    // removed, so the next operator moves to this same i; not advancing i gives
                    // left grouping, e.g. a-b-c becomes (a-b)-c.
                    EquationNode combined = new Operation(op, items.get(i - 1), items.get(i + 1));
                    items.set(i - 1, combined);
                    items.remove(i);
                    items.remove(i);
                } else {
                    i += 2;
                }
            }
        }
        // The root is at index 0 once the levels have folded the operators into it.
        resolved = items.get(0);
        return resolved;
    }

    /**
     * Like resolve, but an empty part fails with "No value" instead of giving null, which isTrue,
     * evalString and evalNumber rely on.
     */
    private EquationNode value() {
        EquationNode node = resolve();
        if (node == null) {
            throw new ArithmeticException("No value");
        }
        return node;
    }

    @Override
    public boolean isTrue(FormContext formContext, EvalContext tokenCaller) {
        return value().isTrue(formContext, tokenCaller);
    }

    @Override
    public boolean isText() {
        // An empty part reports not text rather than failing.
        EquationNode node = resolve();
        return node != null && node.isText();
    }

    @Override
    public String getPlainText() {
        return null;
    }

    @Override
    public String evalString(FormContext formContext, EvalContext tokenCaller) {
        return value().evalString(formContext, tokenCaller);
    }

    @Override
    public double evalNumber(FormContext formContext, EvalContext tokenCaller) {
        return value().evalNumber(formContext, tokenCaller);
    }

    /** Two values joined by an operator. */
    private static final class Operation extends EquationNode {
        private final OperatorToken op;
        private final EquationNode left;
        private final EquationNode right;

        Operation(OperatorToken op, EquationNode left, EquationNode right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        /**
         * Being a condition wins over being text in isTrue and evalNumber; an operator in neither
         * list is treated as arithmetic.
         */
        private boolean isCondition() {
            return op.containsOperator(COMPARISONS);
        }

        @Override
        public void writeTo(Inserter inserter, Equation equation, boolean inFunction, EntryView parent) {
            left.writeTo(inserter, equation, inFunction, parent);
            op.writeTo(inserter, equation, inFunction, parent);
            right.writeTo(inserter, equation, inFunction, parent);
        }

        @Override
        public void dump(StringBuilder sb, int indent) {
            op.dump(sb, indent);
            left.dump(sb, indent + 2);
            right.dump(sb, indent + 2);
        }

        @Override
        public EquationNode resolve() {
            return this;
        }

        @Override
        public boolean isTrue(FormContext formContext, EvalContext tokenCaller) {
            // Other values are true when the text is non-empty or the number is non-zero; e.g. 2-2
            // gives 0.0 and is false.
            if (isCondition()) {
                return op.evaluateBoolean(formContext, left, right, tokenCaller);
            }
            if (isText()) {
                String text = evalString(formContext, tokenCaller);
                return text != null && text.length() > 0;
            }
            return evalNumber(formContext, tokenCaller) != 0.0;
        }

        @Override
        public boolean isText() {
            return op.containsOperator(TEXT_OPS);
        }

        @Override
        public String getPlainText() {
            return null;
        }

        @Override
        public String evalString(FormContext formContext, EvalContext tokenCaller) {
            if (isText()) {
                String first = left.evalString(formContext, tokenCaller);
                String second = right.evalString(formContext, tokenCaller);
                // Null sides are joined as empty text, so a side without a value does not fail the
                // concatenation.
                return op.concatenate(first == null ? "" : first, second == null ? "" : second);
            }
            // Numeric results go through formatNumber, e.g. 3.0 gives "3", and a condition gives
            // "1" or "0".
            return formatNumber(evalNumber(formContext, tokenCaller));
        }

        @Override
        public double evalNumber(FormContext formContext, EvalContext tokenCaller) {
            if (isCondition()) {
                return op.evaluateBoolean(formContext, left, right, tokenCaller) ? 1.0 : 0.0;
            }
            if (isText()) {
                // Text that is not a number fails through parseNumber.
                return parseNumber(evalString(formContext, tokenCaller));
            }
            return op.calculate(left.evalNumber(formContext, tokenCaller), right.evalNumber(formContext, tokenCaller));
        }
    }
}
