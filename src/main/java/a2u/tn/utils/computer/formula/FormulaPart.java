/*
 * Implementers render themselves either as indented text appended to a shared buffer or as JSON.
 */
package a2u.tn.utils.computer.formula;

public interface FormulaPart {
    public void toFormated(StringBuilder buffer, int indent);
    public String toJson();
}
