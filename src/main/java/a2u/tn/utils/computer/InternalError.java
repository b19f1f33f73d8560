package a2u.tn.utils.computer;

/** Errors on condition what must never happen. */
public class InternalError extends RuntimeException {

    public InternalError(String msg) {
        super(msg);
    }
}
