/*
 * Pairs a selected field with its table synonym and sort direction.
 */
package a2u.tn.utils.computer.calcsql;

public class OrderedField {
    SelectedField field;
    String tableSynonym;
    OrderParam.Direct direct;

    @Override
    public String toString() {
        return field.toString() + " " + direct;
    }
}
