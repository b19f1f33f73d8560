/*
 * Evaluates a parsed formula tree over plain Java data: Maps, Collections, public fields and
 * getters. calc dispatches on the kind of part; a path step goes through calcValue, which reads a
 * member, filters it and follows the next step, while operations go through calcOperation with
 * BigDecimal arithmetic, comparisons, like and in. Function calls are looked up in a map filled
 * once in the constructor, the only state the engine keeps.
 */
package a2u.tn.utils.computer.calcobj;

import a2u.tn.utils.computer.calcobj.functions.Function;
import a2u.tn.utils.computer.calcobj.functions.auxiliary.IfNotNull;
import a2u.tn.utils.computer.calcobj.functions.auxiliary.Ifnn;
import a2u.tn.utils.computer.calculator.IllegalOperationException;
import a2u.tn.utils.computer.formula.FPBlock;
import a2u.tn.utils.computer.formula.FPFunction;
import a2u.tn.utils.computer.formula.FPLiteral;
import a2u.tn.utils.computer.formula.FPOperation;
import a2u.tn.utils.computer.formula.FPValue;
import a2u.tn.utils.computer.formula.Formula;
import a2u.tn.utils.computer.formula.FormulaException;
import a2u.tn.utils.computer.formula.FormulaPart;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Вычисляет формулу над обычными данными Java: Map, списками и объектами.
 */
public class ObjCalcEngine {

    /**
     * Keys are lowercased simple class names, so IfNotNull is stored as ifnotnull and a formula
     * may write ifNotNull or IFNOTNULL.
     */
    private final Map<String, Function> functions = new HashMap<>();

    public ObjCalcEngine() {
        for (Function fn : List.of(new IfNotNull(), new Ifnn()))
            functions.put(fn.getClass().getSimpleName().toLowerCase(), fn);
    }

    /** @return значение формулы; первый шаг пути берется из data */
    public Object calc(Formula formula, Object data) {
        return calc(formula.getRootPart(), data);
    }

    /**
     * FPLiteral also covers its number and string subclasses; any part that is none of the first
     * four kinds is cast to FPOperation.
     */
    private Object calc(FormulaPart part, Object obj) {
        if (part instanceof FPValue)
            return calcValue((FPValue) part, obj);
        if (part instanceof FPLiteral)
            return ((FPLiteral) part).getValue();
        if (part instanceof FPBlock)
            return calc(((FPBlock) part).getOperation(), obj);
        if (part instanceof FPFunction) {
            FPFunction fp = (FPFunction) part;
            Function fn = functions.get(fp.getName().toLowerCase());
            if (fn == null)
                throw new FormulaException("Unknown function '" + fp.getName() + "'.");
            // Every parameter is evaluated before the function runs, so ifNotNull(a, b, c)
            // computes both b and c whichever one it returns.
            List<Object> params = new ArrayList<>();
            for (FormulaPart param : fp.getParams())
                params.add(calc(param, obj));
            return fn.calc(params);
        }
        return calcOperation((FPOperation) part, obj);
    }

    /**
     * A filter on a Collection keeps the items it holds true for; on a single non-null value a
     * false filter gives null. A null result ends the path at null, and the next step is applied
     * to the whole filtered list, member then reading that field from each item.
     */
    private Object calcValue(FPValue val, Object obj) {
        Object result = member(obj, val.getFieldName());
        if (val.getFilter() != null) {
            if (result instanceof Collection) {
                List<Object> list = new ArrayList<>();
                for (Object item : (Collection<?>) result)
                    if (isTrue(val.getFilter(), item))
                        list.add(item);
                result = list;
            } else if (result != null && !isTrue(val.getFilter(), result)) {
                result = null;
            }
        }
        return val.getNext() == null || result == null ? result : calcValue(val.getNext(), result);
    }

    private boolean isTrue(FormulaPart filter, Object obj) {
        Object result = calc(filter, obj);
        if (result instanceof Boolean)
            return (Boolean) result;
        // A filter giving null or a non-Boolean, such as person[age], fails here instead of
        // counting as false.
        throw new IllegalOperationException("Filter value " + result + " is not boolean.");
    }

    /** @return элемент Map, публичное поле или значение геттера; для списка - список значений его элементов */
    private Object member(Object obj, String name) {
        if (obj == null)
            return null;
        if (obj instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) obj) {
                Object value = member(item, name);
                if (value instanceof Collection)
                    list.addAll((Collection<?>) value);
                else
                    list.add(value);
            }
            return list;
        }
        // An absent Map key gives null, not an error.
        if (obj instanceof Map)
            return ((Map<?, ?>) obj).get(name);
        try {
            return obj.getClass().getField(name).get(obj);
        } catch (ReflectiveOperationException e) {
            String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (String prefix : new String[]{"get", "is"}) {
                try {
                    return obj.getClass().getMethod(prefix + suffix).invoke(obj);
                } catch (ReflectiveOperationException ignored) {
                }
            }
            throw new FormulaException("Field '" + name + "' is not found in " + obj.getClass().getName() + ".");
        }
    }

    private Object calcOperation(FPOperation op, Object obj) {
        FPOperation.Command command = op.getCommand();
        if (command == FPOperation.Command.addToDim) {
            List<Object> dim = new ArrayList<>();
            addToDim(op, obj, dim);
            return dim;
        }
        Object a = calc(op.getArg1(), obj);
        Object b = null;
        try {
            // and returns a false first argument, or returns a true one, without evaluating the
            // second; a null or non-Boolean operand fails the cast and is reported by the catch
            // below.
            if (command == FPOperation.Command.and || command == FPOperation.Command.or) {
                if ((Boolean) a == (command == FPOperation.Command.or))
                    return a;
                return (Boolean) (b = calc(op.getArg2(), obj));
            }
            b = calc(op.getArg2(), obj);
            return switch (command) {
                case mul -> num(a).multiply(num(b));
                // DECIMAL128 keeps 34 significant digits, so 1 / 3 yields a rounded result instead
                // of throwing for a non-terminating quotient.
                case div -> num(a).divide(num(b), MathContext.DECIMAL128);
                // Either side being a String makes plus a concatenation: 'a' + 1 gives a1 and null
                // + 'x' gives nullx.
                case plus -> a instanceof String || b instanceof String ? "" + a + b : num(a).add(num(b));
                case minus -> num(a).subtract(num(b));
                case equal -> isEqual(a, b);
                case notequal -> !isEqual(a, b);
                case great -> compare(a, b) > 0;
                case greatEqual -> compare(a, b) >= 0;
                case less -> compare(a, b) < 0;
                case lessEqual -> compare(a, b) <= 0;
                case like -> isLike((String) a, (String) b);
                case notlike -> !isLike((String) a, (String) b);
                case in -> isIn(a, b);
                case notin -> !isIn(a, b);
                default -> throw new IllegalOperationException("Illegal operation '" + command + "'.");
            };
        } catch (ClassCastException | NullPointerException | ArithmeticException e) {
            throw new IllegalOperationException("Operation '" + command.text + "' is not allowed for " + a + " and " + b + ".");
        }
    }

    /**
     * Flattens the left-nested comma tree: 1, 2, 3 parses as ((1, 2), 3) and yields [1, 2, 3],
     * while 1, (2, 3) yields [1, [2, 3]] because the bracketed part is an FPBlock, not an
     * FPOperation.
     */
    private void addToDim(FormulaPart part, Object obj, List<Object> dim) {
        if (part instanceof FPOperation && ((FPOperation) part).getCommand() == FPOperation.Command.addToDim) {
            addToDim(((FPOperation) part).getArg1(), obj, dim);
            addToDim(((FPOperation) part).getArg2(), obj, dim);
        } else {
            dim.add(calc(part, obj));
        }
    }

    private BigDecimal num(Object value) {
        // Going through toString keeps the decimal form, so Double 0.1 becomes exactly 0.1; a
        // non-Number throws ClassCastException and null throws NullPointerException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(((Number) value).toString());
    }

    @SuppressWarnings("unchecked")
    private int compare(Object a, Object b) {
        // Numbers of any type compare by value and compareTo ignores scale, so Integer 30 against
        // literal 18 works and 2.0 equals 2; other values must share a class, so '5' against 5
        // fails.
        if (a instanceof Number && b instanceof Number)
            return num(a).compareTo(num(b));
        if (a.getClass() != b.getClass())
            throw new ClassCastException();
        return ((Comparable<Object>) a).compareTo(b);
    }

    private boolean isEqual(Object a, Object b) {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    private boolean isIn(Object a, Object b) {
        // age in (18, 30) gets a List from the comma operation and is true for 30; a scalar right
        // side means plain equality.
        if (b instanceof Collection)
            return ((Collection<?>) b).stream().anyMatch(item -> isEqual(a, item));
        return isEqual(a, b);
    }

    /** like: % - любые символы, _ - один символ */
    private boolean isLike(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        // Other characters are quoted and so match literally; DOTALL lets % cross line breaks and
        // matches() needs the whole value, so 'Mos%' matches Moscow but 'os%' does not.
        for (char c : pattern.toCharArray())
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }
}
