package a2u.tn.utils.computer.calcobj.functions.auxiliary;

import a2u.tn.utils.computer.calcobj.functions.Function;

import java.util.List;

/**
 * ifNotNull(value, then, else): then, если value не null, иначе else (или null, если else не задан).
 */
public class IfNotNull extends Function {

    @Override
    public Object calc(List<Object> params) {
        if (params.get(0) != null)
            return params.get(1);
        return params.size() > 2 ? params.get(2) : null;
    }
}
