/*
 * Holds a function call as its written name and parameter parts; ObjCalcEngine matches the name
 * case-insensitively and evaluates each parameter in list order before the call.
 */
package a2u.tn.utils.computer.formula;

import java.util.List;

/**
 * Вызов функции: имя и параметры в круглых скобках через запятую.
 */
public class FPFunction implements FormulaPart {
    private final String name;
    private final List<FormulaPart> params;

    public FPFunction(String name, List<FormulaPart> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public List<FormulaPart> getParams() {
        return params;
    }

    @Override
    public void toFormated(StringBuilder buffer, int indent) {
        // Parameters print as written, separated by a comma and space, so f(a, 'x') prints back
        // the same; an empty list prints f().
        buffer.append(name).append('(');
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) buffer.append(", ");
            params.get(i).toFormated(buffer, indent);
        }
        buffer.append(')');
    }

    @Override
    public String toJson() {
        StringBuilder b = new StringBuilder("{\"kind\":\"function\",\"name\":").append(Formula.jsonString(name)).append(",\"params\":[");
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) b.append(',');
            b.append(params.get(i).toJson());
        }
        return b.append("]}").toString();
    }
}
