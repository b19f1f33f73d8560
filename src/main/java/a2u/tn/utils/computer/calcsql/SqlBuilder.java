/*
 * Turns a parsed Formula into an SQL select statement and its bound parameters, using IMetadata to
 * resolve table names, column names, links, key fields and super tables. The formula root is a
 * chain of FPValue steps: the first names a table, each later one names a link field of the
 * previous table, and each may carry a filter. makeSelect walks that chain to build the from
 * clause with joins and the where clause, then fills the select list and the sort fields, and
 * hands the pieces to a dialect's constructSQL. All of this goes into instance state (the
 * builders, params, the tables map and the alias counters), which each call appends to and nothing
 * in the class clears.
 */
package a2u.tn.utils.computer.calcsql;

import a2u.tn.utils.computer.OneValueIterator;
import a2u.tn.utils.computer.formula.FPBlock;
import a2u.tn.utils.computer.formula.FPFunction;
import a2u.tn.utils.computer.formula.FPLiteral;
import a2u.tn.utils.computer.formula.FPLiteralNumber;
import a2u.tn.utils.computer.formula.FPLiteralString;
import a2u.tn.utils.computer.formula.FPOperation;
import a2u.tn.utils.computer.formula.FPValue;
import a2u.tn.utils.computer.formula.Formula;
import a2u.tn.utils.computer.formula.FormulaPart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialect subclasses implement constructSQL and read the protected builders and orderedFields once
 * makeSelect has filled them.
 */
public abstract class SqlBuilder {

    protected IMetadata meta;

    protected StringBuilder select = new StringBuilder();
    protected StringBuilder from = new StringBuilder();
    protected StringBuilder where = new StringBuilder();
    protected StringBuilder order = new StringBuilder();
    /**
     * Values for "?" placeholders, in the order their placeholders appear in the where text; join
     * conditions add theirs here briefly before join moves them to fromParams.
     */
    protected List<Object> params = new ArrayList();
    /**
     * Placeholder values from join conditions in the from clause; makeSelect puts them ahead of
     * params because from precedes where in the statement.
     */
    protected List<Object> fromParams = new ArrayList<>();

    /**
     * Sort entries resolved by calcOrder2; a subclass turns them into order by text.
     */
    protected List<OrderedField> orderedFields = new ArrayList();

    /**
     * Table of the first chain step; default ordering and order paths are resolved from it.
     */
    protected SelectedTable firstTable = null;

    /**
     * Table of the last chain step; its columns and links make up the select list.
     */
    protected SelectedTable selectTb = null;

    /**
     * When true, literals become "?" and their values go to params; when false they are written
     * into the SQL text.
     */
    private boolean withParams = false;

    // между таблицей и её синонимом во from; Oracle не допускает здесь "as"
    protected String tableAs = " as ";

    public SqlBuilder(IMetadata meta) {

        this.meta = meta;
    }

    /**
     * Steps run in a fixed order: chain and filters first (from, where), then the default order,
     * then calcSelect, then calcOrder2, which reuses fields calcSelect already registered and only
     * adds new ones as "order". Table paths grow by step: for a formula a.b.c they are ".a",
     * ".a.b" and ".a.b.c", and getTable keys each table by its path plus table code, so the same
     * step always maps to the same alias.
     */
    public Query makeSelect(Formula formula, boolean isDistinct, long limit, long offset, List<OrderParam> orderList, boolean withLinks, boolean withParams) {

        this.withParams = withParams;

        FormulaPart rootPart = formula.getRootPart();
        if (!(rootPart instanceof FPValue))
            throw new IllegalArgumentException("Formula is incorrect. Root part must be FPValue.");
        
        FPValue root = (FPValue) rootPart;

        // prevPath starts empty, so the first path is "." plus the table code, which calcOrder2
        // rebuilds the same way so it reaches the same aliases.
        String prevPath = "";
        SelectedTable prevTb = null;
        for (; root != null; root = root.getNext()) {

            String path = prevPath + "." + root.getFieldName();

            SelectedTable tb;
            // Only the first step names a table directly; every later step names a link field on
            // the previous step's table.
            if (prevTb == null) {

                String tableCode = root.getFieldName();

                tb = getTable(tableCode, path);

                firstTable = tb;

                // The first table goes straight into from, and its super table, if any, is
                // inner-joined on the key field.
                from.append(tb.tableName).append(tableAs).append(tb.synonym);

                // joins
                if (tb.hasSuperTable())
                    join(true, tb.parent, tb, meta.getKeyCode(tb.tableCode));
            } else {

                String linkedFieldCode = root.getFieldName();

                // The next table is looked up through the link field, and its join is an inner
                // one, so rows with no linked row are dropped.
                String tableCode = meta.getLinkToTableCode(prevTb.tableCode, linkedFieldCode);

                tb = getTable(tableCode, path);

                join(true, tb, prevTb, linkedFieldCode);
            }

            // filter
            FormulaPart filter = root.getFilter();
            // A step's filter resolves its fields against that step's table, and filters from
            // several steps are ANDed together.
            if (filter != null) {
                String part;
                if (filter instanceof FPBlock)
                    part = filterBlock((FPBlock) filter, tb);
                else if (filter instanceof FPOperation)
                    part = filterExOp((FPOperation) filter, tb);
                else
                    throw new IllegalArgumentException("Formula is incorrect. Filter must be FPOperation or FPBlock.");
                
                if (where.length() > 0)
                    where.append("\n   and ");

                where.append(part);
            }

            selectTb = tb;
            prevTb = tb;
            prevPath = path;
        }

        // Paging with an offset and no ordering sorts by the first table's key, one entry per
        // child field when the key is a multifield. This fills the caller's list when it is passed
        // in empty.
        if (offset > 0 && (orderList == null || orderList.isEmpty())) {
            if (orderList == null)
                orderList = new ArrayList();
            
            String keyCode = meta.getKeyCode(firstTable.tableCode);
            if (meta.isMultifield(firstTable.tableCode, keyCode))
                for (String code : meta.getChildFields(firstTable.tableCode, keyCode))
                    orderList.add(OrderParam.forPath(code));
            else
                orderList.add(OrderParam.forPath(keyCode));            
        }

        // A new loop protector starts empty for each top-level select build.
        calcSelect(selectTb, withLinks, new FastDim());

        calcOrder2(orderList);

        Query query = new Query();
        // constructSQL runs before the parameters are merged; the params list it builds text for
        // is not read until later.
        query.sql = constructSQL(selectTb, isDistinct, limit, offset);
        // For example fromParams [5] and params ['x'] give [5, 'x'], matching one placeholder in a
        // join condition followed by one in where.
        params.addAll(0, fromParams);
        query.params = params;
        query.selectedTable = selectTb;

        return query;
    }

    protected abstract String constructSQL(SelectedTable selectTb, boolean isDistinct, long limit, long offset);

    /**
     * Unwraps nested blocks and adds one pair of parentheses per level, so a block inside a block
     * renders as ((...)).
     */
    private String filterBlock(FPBlock block, SelectedTable tb) {

        String part;

        FormulaPart internal = block.getOperation();
        if (internal instanceof FPBlock)
            part = filterBlock((FPBlock) internal, tb);
        else if (internal instanceof FPOperation)
            part = filterExOp((FPOperation) internal, tb);
        else
            throw new IllegalArgumentException("Formula is incorrect. Block must be FPOperation or FPBlock.");

        return "(" + part + ")";
    }

    /**
     * Both operands are rendered first, left then right, so placeholder values land in params in
     * textual order. Operators are joined infix with no extra parentheses; grouping comes only
     * from FPBlock. addToDim joins with a comma, so a block of them gives a list such as (1, 2)
     * for in and not in.
     */
    private String filterExOp(FPOperation filter, SelectedTable tb) {

        String arg1 = filterArg(filter.getArg1(), tb);
        String arg2 = filterArg(filter.getArg2(), tb);

        StringBuilder b = new StringBuilder();
        switch (filter.getCommand()) {
            case mul -> {
                b.append(arg1).append(" * ").append(arg2);
            }

            case div -> {
                b.append(arg1).append(" / ").append(arg2);
            }

            case plus -> {
                b.append(arg1).append(" + ").append(arg2);
            }

            case minus -> {
                b.append(arg1).append(" - ").append(arg2);
            }

            case equal -> {
                // A null operand (a null FPLiteral) and the text of a null function, with or
                // without an empty argument list, all turn the comparison into an is null test.
                // For example x = null() becomes "x is null".
                if (arg2 == null || arg2.equals("null") || arg2.equals("null()"))
                    b.append(arg1).append(" is null");
                else
                    b.append(arg1).append(" = ").append(arg2);
            }

            case notequal -> {
                if (arg2 == null || arg2.equals("null") || arg2.equals("null()"))
                    b.append(arg1).append(" is not null");
                else
                    b.append(arg1).append(" != ").append(arg2);
            }

            case like -> {
                b.append(arg1).append(" like ").append(arg2);
            }

            case notlike -> {
                b.append(arg1).append(" not like ").append(arg2);
            }

            case great -> {
                b.append(arg1).append(" > ").append(arg2);
            }

            case greatEqual -> {
                b.append(arg1).append(" >= ").append(arg2);
            }

            case less -> {
                b.append(arg1).append(" < ").append(arg2);
            }

            case lessEqual -> {
                b.append(arg1).append(" <= ").append(arg2);
            }

            case in -> {
                b.append(arg1).append(" in ").append(arg2);
            }

            case notin -> {
                b.append(arg1).append(" not in ").append(arg2);
            }

            case and -> {
                b.append(arg1).append(" and ").append(arg2);
            }

            case or -> {
                b.append(arg1).append(" or ").append(arg2);
            }

            case addToDim -> {
                b.append(arg1).append(", ").append(arg2);
            }

            default -> {
                throw new RuntimeException("Illegal operation '" + filter.getCommand().name() + "'.");
            }
        }

        return b.toString();
    }

    /**
     * Dispatches on the part type; the number and string literal types are tested before the
     * general FPLiteral, so they take their own branches.
     */
    private String filterArg(FormulaPart expr, SelectedTable tb) {

        if (expr instanceof FPOperation) {

            return filterExOp((FPOperation) expr, tb);

        } else if (expr instanceof FPBlock) {

            FPBlock exb = (FPBlock) expr;
            String str = filterArg(exb.getOperation(), tb);
            return "(" + str + ")";

        } else if (expr instanceof FPValue) {

            return filterVal((FPValue) expr, tb);

        } else if (expr instanceof FPFunction) {

            return filterFn((FPFunction) expr, tb);

        } else if (expr instanceof FPLiteralNumber) {

            FPLiteralNumber exn = (FPLiteralNumber) expr;
            if (withParams) {
                params.add(exn.getValue());
                return "?";
            } else {
                // Without parameters a number is written as String.valueOf, with no quotes.
                return String.valueOf(exn.getValue());
            }

        } else if (expr instanceof FPLiteralString) {

            FPLiteralString exs = (FPLiteralString) expr;
            String value = exs.getValue();

            if (withParams) {
                params.add(value);
                return "?";
            } else {
                // Inline strings are quoted with each single quote doubled, so it's becomes
                // 'it''s'.
                return "'" + stringToSqlParamString(value) + "'";
            }
        } else if (expr instanceof FPLiteral) {

            FPLiteral lit = (FPLiteral) expr;
            Object value = lit.getValue();

            // Returning before the add means a null literal never takes a placeholder or a params
            // slot.
            if (value == null) {
                // a null argument is rendered as "is null" / "is not null" by the caller
                return null;
            }

            if (withParams) {
                params.add(value);
                return "?";
            } else {
                if (value instanceof CharSequence)
                    return "'" + stringToSqlParamString((CharSequence) value) + "'";
                return String.valueOf(value);
            }
        } else {

            throw new IllegalArgumentException("Illegal operation '" + expr + "'.");
        }
    }

    /**
     * The local builder here hides the params field; literal arguments still reach the field
     * through filterArg. With no parameter list the bare name is returned, otherwise the rendered
     * arguments are joined with ", ".
     */
    private String filterFn(FPFunction fn, SelectedTable tb) {

        if (fn.getParams() == null)
            return fn.getName();

        StringBuilder params = new StringBuilder();
        for (FormulaPart param : fn.getParams())
            params.append(params.length() > 0 ? ", " : "").append(filterArg(param, tb));

        return fn.getName() + "(" + params + ")";
    }

    /**
     * For the final step it gives the column reference on the table in the super table chain that
     * owns the field; a multifield gives each column joined with " ||| ". For an earlier step it
     * joins the linked table, if not yet joined, and recurses into it.
     */
    private String filterVal(FPValue val, SelectedTable tb) {

        StringBuilder result = new StringBuilder();

        String fieldCode = val.getFieldName();

        if (val.getNext() == null) {
            if (val.getFilter() != null)
                throw new IllegalArgumentException("Formula is error. Final field in filter cannot have a filter.");

            SelectedTable selectedTable = tb;
            // Climbs super tables until it reaches the one that owns the field, so the alias is
            // that of the owning table.
            while (!meta.isOwnField(selectedTable.tableCode, fieldCode))
                selectedTable = selectedTable.parent;

            Iterable<String> fieldNames = getFieldNamesIterator(selectedTable.tableCode, fieldCode);
            if (fieldNames == null)
                throw new IllegalArgumentException("Field " + selectedTable.tableCode + "." + fieldCode + " has no name.");

            int ix = 0;
            for (String fieldName : fieldNames) {

                if (ix++ > 0)
                    result.append(" ||| ");

                result.append(selectedTable.synonym).append(".").append(fieldName);
            }
        } else {
            while (!meta.isOwnField(tb.tableCode, fieldCode))
                tb = tb.parent;

            String linkedTbCode = meta.getLinkToTableCode(tb.tableCode, fieldCode);

            // The path includes the step's filter text, so the same link with different filters
            // gets separate aliases while a repeat of the same link and filter reuses one. For
            // example path ".a" and field b with no filter give ".a.b(null)".
            String nextPath = tb.path + "." + makePath(val);

            SelectedTable nextTb = getTable(linkedTbCode, nextPath);

            // The isJoined check keeps a reused table from being joined twice.
            if (!nextTb.isJoined)
                join(true, nextTb, tb, fieldCode);

            result.append(filterVal(val.getNext(), nextTb));
        }

        return result.toString();
    }

    /**
     * Appends a join of tb onto totb through totb's field toLinkField. For a dictionary link, tb's
     * side is the field the metadata names; otherwise it is tb's key. Columns are paired by
     * position, so two-column links give "tbA.y1 = tbB.x1 and tbA.y2 = tbB.x2". Then come any link
     * condition and tb's super table, joined on tb's key, and finally tb is marked as joined.
     */
    private void join(boolean isInnerJoin, SelectedTable tb, SelectedTable totb, String toLinkField) {

        if (isInnerJoin)
            from.append("\n  inner join ");
        else
            from.append("\n  left join ");

        from.append(tb.tableName).append(tableAs).append(tb.synonym);

        from.append(" on ");

        boolean isDictionary = meta.isDictionary(totb.tableCode, toLinkField);

        Iterable<String> totbFields = getFieldNamesIterator(totb.tableCode, toLinkField);

        String tbLinkCode;
        if (isDictionary)
            tbLinkCode = meta.getLinkToFieldCode(totb.tableCode, toLinkField);
        else
            tbLinkCode = meta.getKeyCode(tb.tableCode);

        Iterator<String> tbFields = getFieldNamesIterator(tb.tableCode, tbLinkCode).iterator();

        int iteration = 0;

        for (String totbField : totbFields) {

            if (iteration++ > 0)
                from.append(" and ");

            // tb's columns are read in step with totb's columns, one for each pair.
            String tbField = tbFields.next();

            from.append(tb.synonym).append('.').append(tbField);

            from.append(" = ");

            from.append(totb.synonym).append('.').append(totbField);
        }

        if (isDictionary) {
            Formula toFieldLinkCondition = meta.getLinkCondition(totb.tableCode, toLinkField);
            if (toFieldLinkCondition != null) {
                // paramsIx marks where this condition's values begin, so only they are moved.
                int paramsIx = params.size();
                // The condition is rendered against tb, so its field names resolve in the joined
                // table.
                String cnd = filterArg(toFieldLinkCondition.getRootPart(), tb);
                from.append(" and ").append(cnd);
                // параметры из from стоят в запросе раньше параметров where
                List<Object> cndParams = params.subList(paramsIx, params.size());
                fromParams.addAll(cndParams);
                // Clearing the subList view removes exactly those values from params.
                cndParams.clear();
            }
        }

        // The super table uses the same join kind as tb and links on tb's key.
        if (tb.hasSuperTable())
            join(isInnerJoin, tb.parent, tb, meta.getKeyCode(tb.tableCode));

        tb.isJoined = true;

    }

    /**
     * Keyed by path + "." + tableCode; the insertion order is kept.
     */
    private Map<String, SelectedTable> tables = new LinkedHashMap();

    /**
     * Returns one SelectedTable per key, so repeated calls share an alias. New tables get aliases
     * tb1, tb2 and so on from the map's size; with two tables already present, path ".a" and code
     * "b" create key ".a.b" with alias tb3. The super table is registered under the same path with
     * its own code, and parent is set again on every call.
     */
    private SelectedTable getTable(String tableCode, String path) {

        String key = path + "." + tableCode;
        SelectedTable selectedTable = tables.get(key);
        if (selectedTable == null) {
            selectedTable = new SelectedTable();
            selectedTable.tableCode = tableCode;
            selectedTable.tableName = meta.getTableName(tableCode);
            selectedTable.path = path;
            selectedTable.synonym = "tb" + (tables.size() + 1);
            tables.put(key, selectedTable);
        }

        // link to the super table
        String superTableCode = meta.getSuperTableCode(tableCode);
        if (superTableCode != null) {
            SelectedTable superSelTable = getTable(superTableCode, path);
            selectedTable.parent = superSelTable;
        }
        return selectedTable;
    }

    /**
     * Joins the filter by string concatenation, so a missing filter shows as "null".
     */
    private String makePath(FPValue val) {
        return val.getFieldName() + "(" + val.getFilter() + ")";
    }

    private String stringToSqlParamString(CharSequence str) {
        StringBuilder b = new StringBuilder();
        for (int ix = 0; ix < str.length(); ix++) {
            char c = str.charAt(ix);
            if (c == '\'')
                b.append("''");
            else
                b.append(c);
        }
        return b.toString();
    }

    private void calcOrder(List<OrderParam> orderList) {

        SelectedTable firsttable = tables.values().iterator().next();

        for (OrderParam param : orderList) {

            String fullpath = firsttable.tableCode + "." + param.path;
            String[] path = fullpath.split("\\.");

            SelectedTable table = null;
            String fieldCode = null;
            StringBuilder currentpath = new StringBuilder();
            for (String pathpart : path) {

                if (currentpath.length() == 0) {
                    currentpath.append('.').append(pathpart);
                    table = firsttable;
                } else {
                    currentpath.append('.').append(pathpart);
                    fieldCode = pathpart;

                    String linkToTableCode = meta.getLinkToTableCode(table.tableCode, fieldCode);
                    if (linkToTableCode != null) {

                        SelectedTable nexttable = getTable(linkToTableCode, currentpath.toString());
                        if (!nexttable.isJoined) {
                            join(true, nexttable, table, fieldCode);
                        }
                        table = nexttable;
                    }
                }
            }

            if (order.length() > 0)
                order.append(", ");

            for (String fieldName : getFieldNamesIterator(table.tableCode, fieldCode)) {
                order.append(table.synonym).append(".").append(fieldName);
                if (param.direct == OrderParam.Direct.DESC) {
                    order.append(" desc");
                }
            }
        }
    }

    /**
     * Each order path is dotted and relative to the first table. All segments except the last are
     * link fields, inner-joined in turn; the last names the sort field. For "b.c" the link b is
     * joined under path ".T.b" (T being the first table's code), the same path makeSelect uses for
     * a chain step b, so the aliases are shared.
     */
    private void calcOrder2(List<OrderParam> orderList) {

        if (orderList == null || orderList.isEmpty()) {
            return;
        }

        for (OrderParam param : orderList) {

            String[] path = param.path.split("\\.");

            SelectedTable table = firstTable;
            String fieldCode = path[0];

            StringBuilder currentpath = new StringBuilder(".").append(firstTable.tableCode);

            for (int ix = 0; ix < path.length - 1; ix++) {

                currentpath.append('.').append(path[ix]);

                // The link field may belong to a super table, so lookup climbs until the owner is
                // found.
                while (!meta.isOwnField(table.tableCode, fieldCode))
                    table = table.parent;

                String linkToTableCode = meta.getLinkToTableCode(table.tableCode, fieldCode);
                if (linkToTableCode == null)
                    throw new RuntimeException("Field " + table.tableCode + "." + fieldCode + " is not a link.");

                SelectedTable nexttable = getTable(linkToTableCode, currentpath.toString());

                if (!nexttable.isJoined)
                    join(true, nexttable, table, fieldCode);

                table = nexttable;
                fieldCode = path[ix + 1];
            }

            while (!meta.isOwnField(table.tableCode, fieldCode))
                table = table.parent;

            // A field already registered is reused; otherwise it is added with reason "order",
            // which also appends it to the select list. A null result means the field is not
            // selectable or not owned by the table.
            SelectedField sf = table.selectedFields.get(fieldCode);
            if (sf == null) {
                sf = makeSelectedField(table, table.tableCode, table.synonym, fieldCode, "order");
            }
            if (sf == null)
                throw new RuntimeException("Field " + table.tableCode + "." + fieldCode + " is not in select.");

            OrderedField of = new OrderedField();
            of.field = sf;
            of.tableSynonym = table.synonym;
            of.direct = param.direct;

            orderedFields.add(of);
        }
    }

    /**
     * Column aliases f0, f1, ... come from this one counter across every table, so they are unique
     * within the statement.
     */
    private int fieldsIx = 0;

    /**
     * The first pass adds the columns of selectTb and of its super tables. The second pass
     * left-joins each selectable, owned link field's table when withLinks is true or the field is
     * always linked, adds that table's columns, and records it in selectTb.links. Recursion passes
     * withLinks as false, so only always-linked fields reach deeper.
     */
    private void calcSelect(SelectedTable selectTb, boolean withLinks, FastDim looprotector) {

        SelectedTable table = selectTb;
        while (table != null) {

            for (String fieldCode : meta.getTableFields(table.tableCode)) {

                // Every field is stored in selectTb's map, even those of super tables, so a field
                // code seen twice is selected once.
                makeSelectedField(selectTb, table.tableCode, table.synonym, fieldCode, "select");
            }

            table = table.parent;
        }

        table = selectTb;
        while (table != null) {

            for (String fieldCode : meta.getTableFields(table.tableCode)) {

                boolean isSelectable = meta.isInSelect(table.tableCode, fieldCode);
                if (!isSelectable)
                    continue;

                if (!meta.isOwnField(table.tableCode, fieldCode))
                    continue;

                String linkedTableCode = meta.getLinkToTableCode(table.tableCode, fieldCode);
                if (linkedTableCode != null) {
                    
                    boolean isAlwaysLinked = meta.isAlwaysLinked(table.tableCode, fieldCode);

                    if (!withLinks && !isAlwaysLinked)
                        continue;

                    String tc = table.tableCode + "." + fieldCode;
                    // The protector holds the "table.field" links on the current recursion path;
                    // meeting one again means a cycle, so it is skipped.
                    if (looprotector.contains(tc))
                        continue;

                    looprotector.add(tc);
                    SelectedTable tbdef;
                    try {
                        // The "-" in the path keeps these aliases apart from chain, filter and
                        // order aliases, e.g. ".a-b.c".
                        tbdef = getTable(linkedTableCode, table.path + "-" + fieldCode + "." + linkedTableCode);
                        if (!tbdef.isJoined) {
                            join(false, tbdef, table, fieldCode);
                        }
                        // Puts each linked table's columns on a new line of the select text.
                        select.append("\n     ");
                        calcSelect(tbdef, false, looprotector);

                        selectTb.links.put(fieldCode, tbdef);
                    } finally {
                        // Removing the entry in finally limits the protector to the current
                        // recursion path, so a sibling branch may follow the same link again.
                        looprotector.removeLast();
                    }
                }
            }

            table = table.parent;
        }
    }

    /**
     * Returns null for fields that are not selectable or not owned by the table, and the cached
     * entry for a code already in selectTb. A multifield becomes a composite built from its
     * children, which can hold null entries; a simple field gets an fN alias and goes into the
     * select text. reason records whether the select list or the ordering asked for it.
     */
    private SelectedField makeSelectedField(SelectedTable selectTb, String tableCode, String tableSynonym, String fieldCode, String reason) {

        boolean isInSelect = meta.isInSelect(tableCode, fieldCode);
        if (!isInSelect)
            return null;

        if (!meta.isOwnField(tableCode, fieldCode))
            return null;

        if (selectTb.selectedFields.containsKey(fieldCode))
            return selectTb.selectedFields.get(fieldCode);

        SelectedField sf;

        boolean isMultifield = meta.isMultifield(tableCode, fieldCode);
        if (isMultifield) {

            sf = new SelectedField();
            sf.reason = reason;
            sf.tableCode = tableCode;
            sf.fieldCode = fieldCode;
            sf.fields = new ArrayList();
            Iterable<String> childFieldCodes = meta.getChildFields(tableCode, fieldCode);
            if (childFieldCodes != null) {

                for (String childFieldCode : childFieldCodes) {

                    SelectedField childField = makeSelectedField(selectTb, tableCode, tableSynonym, childFieldCode, reason);

                    sf.fields.add(childField);
                }
            }

            // The composite is stored after its children, so each child's code is already in the
            // map.
            selectTb.selectedFields.put(fieldCode, sf);
        } else {

            String fieldName = meta.getFieldName(tableCode, fieldCode);

            String fieldSynonym = "f" + (fieldsIx++);

            sf = new SelectedField();
            sf.reason = reason;
            sf.tableCode = tableCode;
            sf.fieldCode = fieldCode;
            sf.fieldName = fieldName;
            sf.synonym = fieldSynonym;
            sf.tableSynonym = tableSynonym;
            selectTb.selectedFields.put(fieldCode, sf);

            if (select.length() > 0)
                select.append(", ");
            select.append(tableSynonym).append('.').append(fieldName).append(" as ").append(fieldSynonym);
        }
        return sf;
    }

    private SelectedField makeSelectedField2(SelectedTable selectTb, String tableCode, String tableSynonym, String fieldCode) {

        boolean isSelectable = meta.isInSelect(tableCode, fieldCode);
        if (!isSelectable)
            return null;

        if (!meta.isOwnField(tableCode, fieldCode))
            return null;

        if (selectTb.selectedFields.containsKey(fieldCode))
            return selectTb.selectedFields.get(fieldCode);

        SelectedField resultField = null;

        boolean isMultifield = meta.isMultifield(tableCode, fieldCode);
        if (isMultifield) {

            resultField = new SelectedField();
            resultField.tableCode = tableCode;
            resultField.fieldCode = fieldCode;
            resultField.fields = new ArrayList();
        }

        for (String fieldName : getFieldNamesIterator(tableCode, fieldCode)) {
            if (fieldName == null)
                continue;

            if (select.length() > 0)
                select.append(", ");

            String fieldSynonym = "f" + (fieldsIx++);
            select.append(tableSynonym).append('.').append(fieldName).append(" as ").append(fieldSynonym);

            SelectedField sf = new SelectedField();
            sf.tableCode = tableCode;
            sf.fieldCode = fieldCode;
            sf.fieldName = fieldName;
            sf.synonym = fieldSynonym;

            selectTb.selectedFields.put(fieldCode, sf);

            if (resultField != null)
                resultField.fields.add(sf);
            else
                resultField = sf;
        }
        return resultField;
    }

    /**
     * A plain field yields its single column name, looked up through the supplier when iterated. A
     * multifield maps each child code to its column name. The child iterator is obtained once,
     * here, and every iterator() call shares it, so iterate the result only once.
     */
    public Iterable<String> getFieldNamesIterator(String tableCode, String fieldCode) {

        boolean isMultifield = meta.isMultifield(tableCode, fieldCode);
        if (!isMultifield) {
            return () -> new OneValueIterator<>(() -> {
                return meta.getFieldName(tableCode, fieldCode);
            });
        }

        Iterable<String> childFields = meta.getChildFields(tableCode, fieldCode);
        Iterator<String> childFieldsIterator = childFields.iterator();

        return () -> {
            return new Iterator<String>() {
                @Override
                public boolean hasNext() {
                    return childFieldsIterator.hasNext();
                }

                @Override
                public String next() {
                    String code = childFieldsIterator.next();
                    return meta.getFieldName(tableCode, code);
                }
            };
        };
    }
}
