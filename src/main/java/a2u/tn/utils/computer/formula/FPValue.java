/*
 * One step of a dotted path, linked to the following step through next: person[age > 18].city.name
 * is three steps with the filter on the first. ObjCalcEngine applies a step's filter to that
 * step's value before following next.
 */
package a2u.tn.utils.computer.formula;

/**
 * Шаг пути: имя поля, фильтр в квадратных скобках и следующий шаг через точку.
 */
public class FPValue implements FormulaPart {
    private final String fieldName;
    private final FormulaPart filter;
    private final FPValue next;

    public FPValue(String fieldName, FormulaPart filter, FPValue next) {
        this.fieldName = fieldName;
        this.filter = filter;
        this.next = next;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** @return фильтр или null */
    public FormulaPart getFilter() {
        return filter;
    }

    /** @return следующий шаг пути или null */
    public FPValue getNext() {
        return next;
    }

    @Override
    public void toFormated(StringBuilder buffer, int indent) {
        buffer.append(fieldName);
        if (filter != null) {
            buffer.append('[');
            // The filter prints one level deeper, so an and/or block inside it indents past the
            // path.
            filter.toFormated(buffer, indent + 1);
            buffer.append(']');
        }
        if (next != null) {
            buffer.append('.');
            next.toFormated(buffer, indent);
        }
    }

    @Override
    public String toJson() {
        // An absent filter or next step is written as JSON null.
        return "{\"kind\":\"value\",\"fieldName\":" + Formula.jsonString(fieldName)
                + ",\"filter\":" + Formula.toJson(filter) + ",\"next\":" + Formula.toJson(next) + "}";
    }
}
