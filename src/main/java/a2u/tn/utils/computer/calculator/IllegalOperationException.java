/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package a2u.tn.utils.computer.calculator;

public class IllegalOperationException extends RuntimeException {
	public IllegalOperationException(String message) {
        super(message);
    }
}
