/*
 * Builds an in-memory schema of two tables, city and person, where person.city is a link to city
 * stored under the name city_id, then turns one path formula into a PostgreSQL query and prints
 * its SQL and parameters. It then evaluates a similar formula with ObjCalcEngine directly over
 * nested Maps and Lists and prints the matching names.
 */
import a2u.tn.utils.computer.calcobj.ObjCalcEngine;
import a2u.tn.utils.computer.calcsql.OrderParam;
import a2u.tn.utils.computer.calcsql.Query;
import a2u.tn.utils.computer.calcsql.SqlBuilder4Postgres;
import a2u.tn.utils.computer.calcsql.metastore.MetaField;
import a2u.tn.utils.computer.calcsql.metastore.MetaTable;
import a2u.tn.utils.computer.calcsql.metastore.Metadata;
import a2u.tn.utils.computer.formula.Formula;

import java.util.List;
import java.util.Map;

/**
 * Пример: запрос для PostgreSQL по формуле и расчет формулы над Map со списком.
 */
public class Example {

    public static void main(String[] args) {
        Metadata meta = new Metadata();
        MetaTable city = table(meta, "city");
        field(city, "id", true, null);
        field(city, "name", false, null);
        MetaTable person = table(meta, "person");
        field(person, "id", true, null);
        field(person, "name", false, null);
        field(person, "age", false, null);
        // The returned field keeps code city while its name becomes city_id; the helpers below
        // otherwise give code and name the same value.
        field(person, "city", false, "city").name = "city_id";

        Formula formula = new Formula("person[age > 18 and city.name = 'Moscow']");
        Query query = new SqlBuilder4Postgres(meta).makeSelect(formula, false, 10, 0, List.of(OrderParam.forPath("name")), false, true);
        System.out.println(query.sql);
        System.out.println("params: " + query.params);

        Map<String, Object> data = Map.of("person", List.of(
                Map.of("name", "Ann", "age", 30, "city", Map.of("name", "Moscow")),
                Map.of("name", "Bob", "age", 15, "city", Map.of("name", "Moscow")),
                Map.of("name", "Eve", "age", 41, "city", Map.of("name", "Oslo"))));
        // Ann passes both conditions, Bob fails 15 > 18 and Eve fails the city check, so the
        // filtered list holds one map and the trailing .name step yields [Ann].
        System.out.println("names: " + new ObjCalcEngine().calc(new Formula("person[age > 18 and city.name = 'Moscow'].name"), data));
    }

    static MetaTable table(Metadata meta, String code) {
        MetaTable tb = new MetaTable();
        tb.code = tb.name = code;
        meta.addTable(tb);
        return tb;
    }

    static MetaField field(MetaTable tb, String code, boolean isKey, String linkToTableCode) {
        MetaField f = new MetaField();
        f.code = f.name = code;
        f.isKey = isKey;
        f.type = linkToTableCode == null ? MetaField.FieldType.value : MetaField.FieldType.link;
        f.linkToTableCode = linkToTableCode;
        tb.addField(f);
        return f;
    }
}
