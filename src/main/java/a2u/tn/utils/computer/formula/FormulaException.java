/*
 * Runtime exception whose only state is the message passed to its constructor.
 */
package a2u.tn.utils.computer.formula;

public class FormulaException extends RuntimeException {
    public FormulaException(String msg) {
        super(msg);
    }
}
