/*
 * Holds one node of a tree of selected tables: its fields kept in insertion order and its linked
 * tables, each itself a SelectedTable. Both text methods walk this tree depth first, emitting a
 * node's own fields before recursing into each link in insertion order. getFieldsText qualifies
 * each column by its field's own table synonym and aliases it, while getFieldsTextWithSynonym
 * refers to those aliases through one outer table synonym.
 */
package a2u.tn.utils.computer.calcsql;

import java.util.LinkedHashMap;
import java.util.Map;

/** План данных для интерпретации результата. */
public class SelectedTable {

    String tableCode;
    String tableName;
    String path;
    String synonym;
    boolean isJoined = false;
    SelectedTable parent = null;
    Map<String, SelectedField> selectedFields = new LinkedHashMap<>();
    Map<String, SelectedTable> links = new LinkedHashMap<>();

    public boolean hasSuperTable() {
        return parent != null;
    }

    /** @return непершечисленные поля для использования в select запроса */
    public String getFieldsText() {
        StringBuilder b = new StringBuilder();
        getFieldsText(b);
        return b.toString();
    }

    private void getFieldsText(StringBuilder b) {
        for (SelectedField sf : selectedFields.values()) {
            // Fields without a fieldName yield no column but stay in the map.
            if (sf.fieldName == null) continue;
            if (b.length() > 0) b.append(", ");
            // For example, tableSynonym t1, fieldName NAME and synonym f1 give "t1.NAME as f1".
            b.append(sf.tableSynonym).append('.').append(sf.fieldName).append(" as ").append(sf.synonym);
        }

        for (SelectedTable link : links.values()) {
            // The builder is now non-empty, so the link's first field gets a leading ", ", as in
            // "t1.NAME as f1\n     , t2.CODE as f2"; a link with no fields leaves only this
            // whitespace.
            b.append("\n     ");
            link.getFieldsText(b);
        }
    }

    /** @return непершечисленные поля с указанием синонима таблицы для использования в оберточном запросе */
    public String getFieldsTextWithSynonym(String tbSynonym) {
        StringBuilder b = new StringBuilder();
        getFieldsTextWithSynonym(b, tbSynonym);
        return b.toString();
    }

    private void getFieldsTextWithSynonym(StringBuilder b, String tbSynonym) {
        for (SelectedField sf : selectedFields.values()) {
            if (sf.fieldName == null) continue;
            if (b.length() > 0) b.append(", ");
            // With outer synonym q, the field above becomes "q.f1", matching the alias from
            // getFieldsText.
            b.append(tbSynonym).append('.').append(sf.synonym);
        }

        for (SelectedTable link : links.values()) {
            b.append("\n     ");
            link.getFieldsTextWithSynonym(b, tbSynonym);
        }
    }

    public String getTableCode() {
        return tableCode;
    }

    public Map<String, SelectedField> getSelectedFields() {
        return selectedFields;
    }

    public Map<String, SelectedTable> getLinks() {
        return links;
    }

    @Override
    public String toString() {
        return tableCode + " (" + tableName + " " + synonym + ")";
    }
}
