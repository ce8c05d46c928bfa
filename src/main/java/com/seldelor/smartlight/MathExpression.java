package com.seldelor.smartlight;

import com.udojava.evalex.Expression;

import java.math.BigDecimal;

/**
 * Thin adapter over EvalEx's Expression with the members GetMath calls.
 */
public class MathExpression {

    private final Expression expression;

    public MathExpression(String expression) {
        this.expression = new Expression(expression);
    }

    public MathExpression setPrecision(int precision) {
        expression.setPrecision(precision);
        return this;
    }

    public BigDecimal eval() {
        return expression.eval();
    }

    /** True for a plain decimal number such as "12" or "1.5", or one with a power of ten, "1.5e6". */
    public static boolean isNumber(String st) {
        // Takes no sign: "-1", "1e-6" and "1E6" fail; ".5" passes but "1." fails, as a digit must
        // end the mantissa.
        return st.matches("[0-9]*\\.?[0-9]+(e[0-9]+)?");
    }
}
