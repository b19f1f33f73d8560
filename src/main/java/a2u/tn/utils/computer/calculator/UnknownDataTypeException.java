/*
 * Unchecked exception holding just a message string; throwing methods need no throws clause.
 */
package a2u.tn.utils.computer.calculator;

public class UnknownDataTypeException extends RuntimeException {
	public UnknownDataTypeException (String message){
        super(message);
    }
}
