/*
 * Holds a constant that evaluation returns as it is; the parser uses this class itself only for
 * null, true and false.
 */
package a2u.tn.utils.computer.formula;

/**
 * Литерал null, true или false.
 */
public class FPLiteral implements FormulaPart {
    protected final Object value;

    public FPLiteral(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void toFormated(StringBuilder buffer, int indent) {
        buffer.append(value);
    }

    @Override
    public String toJson() {
        return "{\"kind\":\"literal\",\"value\":" + value + "}";
    }
}
