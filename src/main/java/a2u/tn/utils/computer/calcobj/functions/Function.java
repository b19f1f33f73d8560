package a2u.tn.utils.computer.calcobj.functions;

import java.util.List;

/**
 * Функция формулы. Движок находит ее по простому имени класса без учета регистра.
 */
public abstract class Function {

    /** @return результат функции для вычисленных параметров */
    public abstract Object calc(List<Object> params);
}
