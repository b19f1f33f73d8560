/*
 * Describes one field chosen for a query: its table and field codes, display name, output synonym
 * and table synonym, plus nested fields for a list.
 */
package a2u.tn.utils.computer.calcsql;

import java.util.List;

public class SelectedField {
    String reason; // для какой цели выбрано поле
    String tableCode;
    String fieldCode;
    String fieldName;
    String synonym;
    String tableSynonym;
    List<SelectedField> fields = null; // заполнено, если тип поля - list

    public String getFieldCode() {
        return fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getSynonym() {
        return synonym;
    }

    public List<SelectedField> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        // Renders the display name and synonym, so fieldName "total" with synonym "t1" gives
        // "total as t1".
        return fieldName + " as " + synonym;
    }


}
