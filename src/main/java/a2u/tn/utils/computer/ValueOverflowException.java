package a2u.tn.utils.computer;

/**
 * Метод получил значение вне его области.
 * Например, значение параметра не  из предписанного списка.
 */
public class ValueOverflowException extends RuntimeException {

    public ValueOverflowException(String msg) {
        super(msg);
    }
}
