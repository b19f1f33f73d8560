/*
 * Holds the unquoted text of a string literal, with doubled quotes already collapsed by the
 * parser.
 */
package a2u.tn.utils.computer.formula;

/**
 * Строковый литерал в одинарных кавычках, кавычка внутри удваивается.
 */
public class FPLiteralString extends FPLiteral {

    public FPLiteralString(String value) {
        super(value);
    }

    @Override
    public String getValue() {
        return (String) value;
    }

    @Override
    public void toFormated(StringBuilder buffer, int indent) {
        // Quotes are doubled again so the text parses back: it's prints as 'it''s'.
        buffer.append('\'').append(getValue().replace("'", "''")).append('\'');
    }

    @Override
    public String toJson() {
        return "{\"kind\":\"string\",\"value\":" + Formula.jsonString(getValue()) + "}";
    }
}
