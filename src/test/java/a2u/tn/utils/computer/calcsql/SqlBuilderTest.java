/*
 * Builds SQL text from formulas against a small in-memory schema and compares it character for
 * character with what each dialect builder is expected to produce. meta() returns a new Metadata
 * on every call, so a test that changes it, such as setting isAlwaysLinked, affects only its own
 * copy. The paging tests share one query, CITY, and differ only in how limit and offset are
 * rendered. The other tests cover filters, joins through links and super tables, dictionary joins,
 * two-field keys, bound parameters and error messages.
 */
package a2u.tn.utils.computer.calcsql;

import a2u.tn.utils.computer.calcsql.metastore.MetaField;
import a2u.tn.utils.computer.calcsql.metastore.MetaTable;
import a2u.tn.utils.computer.calcsql.metastore.Metadata;
import a2u.tn.utils.computer.formula.Formula;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SqlBuilderTest {

    /**
     * Schema: city and person with an id key, status_dict with no key, employee and manager
     * stacked on person through superTableCode, passport keyed by two fields, and visa linking to
     * passport through two of its own columns.
     */
    static Metadata meta() {
        Metadata meta = new Metadata();
        MetaTable city = table(meta, "city", null);
        key(city, "id");
        field(city, "name", MetaField.FieldType.value, null);
        MetaTable dict = table(meta, "status_dict", null);
        field(dict, "code", MetaField.FieldType.value, null);
        field(dict, "lang", MetaField.FieldType.value, null);
        field(dict, "title", MetaField.FieldType.value, null);
        MetaTable person = table(meta, "person", null);
        key(person, "id");
        field(person, "name", MetaField.FieldType.value, null);
        field(person, "age", MetaField.FieldType.value, null);
        // The field keeps code city for formulas, while its name, city_id, is the column written
        // to SQL, as in tb1.city_id.
        field(person, "city", MetaField.FieldType.link, "city").name = "city_id";
        MetaField status = field(person, "status", MetaField.FieldType.dictionary, "status_dict");
        // The dictionary join matches the target's code column rather than a key, since
        // status_dict has none; the expected join is tbN.code = tb1.status.
        status.linkToFieldCode = "code";
        // Extra join condition: it appears as and tbN.lang = 'en', or as lang = ? with en in the
        // parameter list when binding is requested.
        status.linkCondition = new Formula("lang = 'en'");
        MetaTable employee = table(meta, "employee", "person");
        key(employee, "id");
        field(employee, "salary", MetaField.FieldType.value, null);
        // The same MetaField instances as person's are registered here, yet the expected manager
        // SQL still reads name and city_id from the person join, tb3.
        employee.addField(person.fields.get("name"));
        employee.addField(person.fields.get("city"));
        MetaTable manager = table(meta, "manager", "employee");
        key(manager, "id");
        field(manager, "bonus", MetaField.FieldType.value, null);
        manager.addField(person.fields.get("name"));
        manager.addField(person.fields.get("city"));
        MetaTable passport = table(meta, "passport", null);
        // With two key fields, paging without an explicit order sorts by both, series then number.
        key(passport, "series", "number");
        MetaTable visa = table(meta, "visa", null);
        key(visa, "id");
        MetaField pser = field(visa, "pser", MetaField.FieldType.value, null);
        MetaField pnum = field(visa, "pnum", MetaField.FieldType.value, null);
        // A link built by hand from two local fields; the expected join pairs passport.series with
        // pser and passport.number with pnum.
        MetaField link = new MetaField();
        link.code = "passport";
        link.type = MetaField.FieldType.link;
        link.linkToTableCode = "passport";
        link.fields.put("pser", pser);
        link.fields.put("pnum", pnum);
        visa.addField(link);
        return meta;
    }

    /**
     * Gives the table the same code and name, so the SQL table name matches the name used in
     * formulas.
     */
    static MetaTable table(Metadata meta, String code, String superTableCode) {
        MetaTable tb = new MetaTable();
        tb.code = tb.name = code;
        tb.superTableCode = superTableCode;
        meta.addTable(tb);
        return tb;
    }

    /**
     * Each code becomes its own value-type key field, added in the given order.
     */
    static void key(MetaTable tb, String... codes) {
        for (String code : codes) {
            MetaField f = new MetaField();
            f.code = f.name = code;
            f.type = MetaField.FieldType.value;
            f.isKey = true;
            tb.addField(f);
        }
    }

    /**
     * Returns the registered field so the caller can still change its name, link target or
     * condition.
     */
    static MetaField field(MetaTable tb, String code, MetaField.FieldType type, String linkToTableCode) {
        MetaField f = new MetaField();
        f.code = f.name = code;
        f.type = type;
        f.linkToTableCode = linkToTableCode;
        tb.addField(f);
        return f;
    }

    /**
     * Always passes false for distinct and for parameter binding, so literals are written inline;
     * a null order gives no explicit order list. linksDictionaryDistinctAndParams sets both flags
     * to true.
     */
    static Query select(SqlBuilder builder, String formula, long limit, long offset, String order, boolean withLinks) {
        List<OrderParam> orderList = order == null ? null : List.of(OrderParam.forPath(order));
        return builder.makeSelect(new Formula(formula), false, limit, offset, orderList, withLinks, false);
    }

    /**
     * Every paging test uses this one filtered, name-ordered city query and looks only at its SQL
     * text.
     */
    static String page(SqlBuilder builder, long limit, long offset) {
        return select(builder, "city[name like 'M%']", limit, offset, "name", false).sql;
    }

    /**
     * Dialect-neutral text of the paged query; each dialect adds its paging after it or wraps it.
     */
    static final String CITY = "select tb1.id as f0, tb1.name as f1\n  from city as tb1\n where tb1.name like 'M%'\n order by tb1.name";

    @Test
    void postgres() {
        assertEquals(CITY + "\nlimit 10 offset 20", page(new SqlBuilder4Postgres(meta()), 10, 20));
    }

    @Test
    void mysql() {
        assertEquals(CITY + "\nlimit 10 offset 20", page(new SqlBuilder4Mysql(meta()), 10, 20));
        // With limit 0 the limit clause stays, because MySQL accepts offset only inside a limit
        // clause; the count becomes 18446744073709551615, the largest unsigned 64-bit value.
        assertEquals(CITY + "\nlimit 18446744073709551615 offset 20", page(new SqlBuilder4Mysql(meta()), 0, 20));
    }

    @Test
    void sqlite() {
        assertEquals(CITY + "\nlimit 10 offset 20", page(new SqlBuilder4Sqlit(meta()), 10, 20));
        // SQLite also needs limit before offset and reads a negative limit as unbounded, so 0
        // becomes -1.
        assertEquals(CITY + "\nlimit -1 offset 20", page(new SqlBuilder4Sqlit(meta()), 0, 20));
    }

    @Test
    void oracle() {
        // Oracle takes no as before a table alias, hence the replace; paging uses offset, then
        // fetch next.
        assertEquals(CITY.replace(" as tb1", " tb1") + "\noffset 20 rows\nfetch next 10 rows only", page(new SqlBuilder4Oracle(meta()), 10, 20));
    }

    @Test
    void mssql() {
        assertEquals(CITY + "\noffset 20 rows\nfetch next 10 rows only", page(new SqlBuilder4Mssql(meta()), 10, 20));
        // With offset 0 the offset clause is still written, since SQL Server does not allow fetch
        // next without it.
        assertEquals(CITY + "\noffset 0 rows\nfetch next 10 rows only", page(new SqlBuilder4Mssql(meta()), 10, 0));
    }

    @Test
    void oracleOld() {
        // The old Oracle form nests the query twice: the inner query is indented four spaces, a
        // middle level numbers rows with rownum and caps them at offset plus limit (20 + 10 = 30),
        // and the outer level keeps rows with rn above 20.
        String inner = "select tb1.id as f0, tb1.name as f1\n    from city tb1\n    where tb1.name like 'M%'\n    order by tb1.name";
        assertEquals("Select b.f0, b.f1\nfrom (\n  select rownum as rn, a.f0, a.f1\n  from (\n    " + inner
                + "\n  ) a\n  where rownum <= 30\n) b\nwhere b.rn > 20", page(new SqlBuilder4OracleOld(meta()), 10, 20));
        String wrapped = "from (\n  select tb1.id as f0, tb1.name as f1\n  from city tb1\n  where tb1.name like 'M%'\n  order by tb1.name\n) a\n";
        // With limit 0 only the lower bound remains, so the query sits one level less deep and is
        // indented by two spaces.
        assertEquals("select b.f0, b.f1\nfrom (\n  select rownum as rn, a.f0, a.f1\n  " + wrapped + ") b\nwhere b.rn > 20", page(new SqlBuilder4OracleOld(meta()), 0, 20));
        // Offset 0 needs a single wrap with rownum <= limit.
        assertEquals("select a.f0, a.f1\n" + wrapped + "where rownum <= 10", page(new SqlBuilder4OracleOld(meta()), 10, 0));
        // With neither limit nor offset the query is not wrapped and only loses as before the
        // alias.
        assertEquals(CITY.replace(" as tb1", " tb1"), page(new SqlBuilder4OracleOld(meta()), 0, 0));
    }

    @Test
    void mssqlOld() {
        // In the old SQL Server form, row_number() over the requested order numbers the rows in a
        // subquery and the outer query filters on rowNum. %% keeps the literal percent of like
        // 'M%' through String.format, and the three %s slots take the top clause, the inner order
        // by and the upper bound.
        String wrapped = "Select a.f0, a.f1\nfrom (\nselect %stb1.id as f0, tb1.name as f1\n     , row_number() over (order by tb1.name) as rowNum"
                + "\n  from city as tb1\n where tb1.name like 'M%%'%s\n) a\nwhere a.rowNum > 20%s\norder by rowNum";
        // Limit 10 at offset 20 gives top 30 (20 + 10) inside, keeps the inner order by, and
        // filters 20 < rowNum <= 30 outside.
        assertEquals(String.format(wrapped, "top 30 ", "\n order by tb1.name", " and a.rowNum <= 30"), page(new SqlBuilder4MssqlOld(meta()), 10, 20));
        // Limit 0 gives no top, no inner order by and no upper bound, only rowNum > 20.
        assertEquals(String.format(wrapped, "", "", ""), page(new SqlBuilder4MssqlOld(meta()), 0, 20));
        // Offset 0 needs no row numbering; top 10 alone does the paging.
        assertEquals(CITY.replace("select ", "select top 10 "), page(new SqlBuilder4MssqlOld(meta()), 10, 0));
        assertEquals(CITY, page(new SqlBuilder4MssqlOld(meta()), 0, 0));
    }

    @Test
    void filterOperationsLinksAndFunctions() {
        Query q = select(new SqlBuilder4Postgres(meta()),
                "person[(city.name = null or city.name like 'M%') and id in (1, 2) and substr(name, 1, 2) = 'Bo' and status != null]", 0, 0, null, false);
        // = null becomes is null and != null becomes is not null. The link path city.name adds an
        // inner join on tb2.id = tb1.city_id, and substr is passed through with its field mapped
        // to tb1.name. Columns are numbered f0, f1 and so on in field order.
        assertEquals("select tb1.id as f0, tb1.name as f1, tb1.age as f2, tb1.city_id as f3, tb1.status as f4"
                + "\n  from person as tb1\n  inner join city as tb2 on tb2.id = tb1.city_id"
                + "\n where (tb2.name is null or tb2.name like 'M%') and tb1.id in (1, 2) and substr(tb1.name, 1, 2) = 'Bo' and tb1.status is not null", q.sql);
    }

    @Test
    void superTables() {
        // Each super table is joined by equal id, manager (tb1) to employee (tb2) to person (tb3);
        // the subtable's columns come first, and inherited id columns are not repeated.
        String manager = "select tb1.id as f0, tb1.bonus as f1, tb2.salary as f2, tb3.name as f3, tb3.age as f4, tb3.city_id as f5, tb3.status as f6"
                + "\n  from manager as tb1\n  inner join employee as tb2 on tb2.id = tb1.id\n  inner join person as tb3 on tb3.id = tb2.id";
        Query q = select(new SqlBuilder4Postgres(meta()), "manager[name = 'Bob' and bonus > 3]", 0, 0, "name", false);
        // name resolves to the person join tb3 in both the filter and the order, while bonus stays
        // on tb1.
        assertEquals(manager + "\n where tb3.name = 'Bob' and tb1.bonus > 3\n order by tb3.name", q.sql);
        // A link path on an inherited field joins from the table that holds it, here tb3.city_id.
        assertEquals(manager + "\n  inner join city as tb4 on tb4.id = tb3.city_id\n where tb4.name = 'M'",
                select(new SqlBuilder4Postgres(meta()), "manager[city.name = 'M']", 0, 0, null, false).sql);
        // With links requested, the row's link and dictionary are left-joined and their columns
        // follow as f7 to f11; the order path city.name then gets its own inner join, tb6, rather
        // than reusing tb4.
        q = select(new SqlBuilder4Postgres(meta()), "manager", 0, 0, "city.name", true);
        assertTrue(q.sql.endsWith("\n     , tb4.id as f7, tb4.name as f8\n     , tb5.code as f9, tb5.lang as f10, tb5.title as f11"
                + "\n  from manager as tb1\n  inner join employee as tb2 on tb2.id = tb1.id\n  inner join person as tb3 on tb3.id = tb2.id"
                + "\n  left join city as tb4 on tb4.id = tb3.city_id\n  left join status_dict as tb5 on tb5.code = tb3.status and tb5.lang = 'en'"
                + "\n  inner join city as tb6 on tb6.id = tb3.city_id\n order by tb6.name"), q.sql);
    }

    @Test
    void linksDictionaryDistinctAndParams() {
        // Here distinct, links and bound parameters are all requested.
        Query q = new SqlBuilder4Postgres(meta()).makeSelect(new Formula("person[age > 18]"), true, 0, 0, null, true, true);
        assertEquals("select distinct tb1.id as f0, tb1.name as f1, tb1.age as f2, tb1.city_id as f3, tb1.status as f4"
                + "\n     , tb2.id as f5, tb2.name as f6\n     , tb3.code as f7, tb3.lang as f8, tb3.title as f9"
                + "\n  from person as tb1\n  left join city as tb2 on tb2.id = tb1.city_id"
                + "\n  left join status_dict as tb3 on tb3.code = tb1.status and tb3.lang = ?"
                + "\n where tb1.age > ?", q.sql);
        // Parameters follow their place in the SQL: the join condition's en comes before the
        // filter's 18, and the numeric literal is passed as a BigDecimal.
        assertEquals(List.of("en", new BigDecimal("18")), q.params);
        // The result mapping records which synonym holds each linked field, so city.name is read
        // from column f6.
        assertEquals("f6", q.selectedTable.getLinks().get("city").getSelectedFields().get("name").getSynonym());

        Metadata meta = meta();
        // isAlwaysLinked makes city a left join even without links requested; status, which is not
        // flagged, gets no join.
        meta.getTable("person").fields.get("city").isAlwaysLinked = true;
        assertEquals("select tb1.id as f0, tb1.name as f1, tb1.age as f2, tb1.city_id as f3, tb1.status as f4"
                + "\n     , tb2.id as f5, tb2.name as f6\n  from person as tb1\n  left join city as tb2 on tb2.id = tb1.city_id",
                select(new SqlBuilder4Postgres(meta), "person", 0, 0, null, false).sql);
    }

    @Test
    void keyOfTwoFields() {
        // A filter through the two-field link joins on both key pairs.
        Query q = select(new SqlBuilder4Postgres(meta()), "visa[passport.number = '12']", 0, 0, null, false);
        assertEquals("select tb1.id as f0, tb1.pser as f1, tb1.pnum as f2"
                + "\n  from visa as tb1\n  inner join passport as tb2 on tb2.series = tb1.pser and tb2.number = tb1.pnum"
                + "\n where tb2.number = '12'", q.sql);
        // An offset with no order falls back to sorting by every key field, series then number;
        // with limit 0 only offset 5 is written.
        assertTrue(select(new SqlBuilder4Postgres(meta()), "passport", 0, 5, null, false).sql.endsWith("\n order by tb1.series, tb1.number\noffset 5"));
    }

    @Test
    void orderByLinkAndOffsetByKey() {
        // OrderParam.forPath with false gives descending order.
        Query q = new SqlBuilder4Postgres(meta()).makeSelect(new Formula("person"), false, 0, 0, List.of(OrderParam.forPath("city.name", false)), false, false);
        assertTrue(q.sql.endsWith("\n  from person as tb1\n  inner join city as tb2 on tb2.id = tb1.city_id\n order by tb2.name desc"), q.sql);
        // The same fallback with a one-field key yields order by tb1.id.
        assertTrue(select(new SqlBuilder4Postgres(meta()), "person", 0, 5, null, false).sql.endsWith("\n order by tb1.id\noffset 5"));
    }

    @Test
    void errors() {
        // An unknown table and an unknown field are both reported as NullPointerException with
        // these messages.
        assertEquals("Table nobody is not exists.",
                assertThrows(NullPointerException.class, () -> select(new SqlBuilder4Postgres(meta()), "nobody", 0, 0, null, false)).getMessage());
        assertEquals("Field person.weight is not exists.",
                assertThrows(NullPointerException.class, () -> select(new SqlBuilder4Postgres(meta()), "person[weight > 1]", 0, 0, null, false)).getMessage());
        // A formula whose root is a function rather than a table path is rejected.
        assertThrows(IllegalArgumentException.class, () -> select(new SqlBuilder4Postgres(meta()), "upper(name)", 0, 0, null, false));
        // Ordering passport by ___key is rejected because no selected column carries that path.
        assertEquals("Field passport.___key is not in select.",
                assertThrows(RuntimeException.class, () -> select(new SqlBuilder4Postgres(meta()), "passport", 0, 0, "___key", false)).getMessage());
    }
}
