/*
 * Holds a numeric literal as source text and parses it only when evalNumber is called. The text is
 * trimmed of a trailing .0 only when written back into an equation, and evalString returns it
 * untouched.
 */
package com.garvalio.formula.node

import com.garvalio.equation.Equation
import com.garvalio.equation.EntryView
import com.garvalio.equation.Inserter
import com.garvalio.data.FormContext
import com.garvalio.util.IndentKt.appendIndent

/**
 * Numeric literal kept as its source text.
 */
class NumberNode(value: String) : EquationNode() {

    /**
     * The setter is private and nothing here reassigns it, so the constructor's text stays.
     */
    var value: String? = value
        private set

    /**
     * Display formatting can leave away unnecessary .0's
     */
    private fun getTrimmedValue(): String? {
        // Only a single .0 suffix is dropped: 3.0 becomes 3, while 3.00 and 3.05 stay as they are.
        return if (value!!.endsWith(".0")) {
            value!!.substring(0, value!!.length - 2)
        } else value
    }

    override fun writeTo(inserter: Inserter, equation: Equation, inFunction: Boolean, parent: EntryView) {
        inserter.insertText(equation, getTrimmedValue(), parent)
    }

    override fun dump(sb: StringBuilder, indent: Int) {
        appendIndent(sb, "FLOAT= $value", indent)
    }

    override fun isTrue(formContext: FormContext?, tokenCaller: EvalContext): Boolean = evalNumber(formContext, tokenCaller) != 0.0

    override fun isText(): Boolean = false

    override fun resolve(): EquationNode = this

    override fun getPlainText(): String? = null

    override fun evalString(formContext: FormContext?, tokenCaller: EvalContext): String? = value

    override fun evalNumber(formContext: FormContext?, tokenCaller: EvalContext): Double {
        // Parse failures are rethrown as ArithmeticException, the exception type the evaluators
        // declare.
        return try {
            value!!.toDouble()
        } catch (exception: NumberFormatException) {
            throw ArithmeticException("Unable to parse $value")
        }
    }

}
