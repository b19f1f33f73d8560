package a2u.tn.utils.computer.calcsql;

import java.util.List;

/** Результат построения запроса.  */
public class Query {
    public String sql;
    public List<Object> params;
    public SelectedTable selectedTable;

    /** @return Текст SQL запроса для PrepareStatement. */
    public String getSql() {
        return sql;
    }

    /** @return параметры, передаваемые в PrepareStatement. */
    public List<Object> getParams() {
        return params;
    }

    /** @return План данных для интерпретации результата. */
    public SelectedTable getSelectedTable() {
        return selectedTable;
    }

    @Override
    public String toString() {
        return "sql=" + sql + "; params=" + params;
    }
}
