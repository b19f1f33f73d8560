/*
 * Holds a numeric literal as a BigDecimal, so evaluation does exact decimal arithmetic.
 */
package a2u.tn.utils.computer.formula;

import java.math.BigDecimal;

/**
 * Числовой литерал.
 */
public class FPLiteralNumber extends FPLiteral {

    public FPLiteralNumber(BigDecimal value) {
        super(value);
    }

    @Override
    public BigDecimal getValue() {
        return (BigDecimal) value;
    }

    @Override
    public void toFormated(StringBuilder buffer, int indent) {
        // toPlainString avoids exponent form, so 1E+3 prints as 1000 here and in JSON.
        buffer.append(getValue().toPlainString());
    }

    @Override
    public String toJson() {
        return "{\"kind\":\"number\",\"value\":" + getValue().toPlainString() + "}";
    }
}
