/*
 * Message-only exception that extends RuntimeException, not java.lang.Error, so catch(Exception)
 * handlers catch it.
 */
package a2u.tn.utils.computer.formula;

public class ParserError extends RuntimeException {
    public ParserError(String msg) {
        super(msg);
    }
}
