/*
 * Builds SQL Server select text from the inherited from, where and order parts. When an offset is
 * requested it pages with a row_number() wrapper; otherwise it emits a plain select capped with
 * top. Each path calls constructOrder once, which appends to the inherited order builder, before
 * order is read.
 */
package a2u.tn.utils.computer.calcsql;

public class SqlBuilder4MssqlOld extends SqlBuilder {
	public SqlBuilder4MssqlOld(IMetadata meta) {
		super(meta);
	}

	@Override
	protected String constructSQL(SelectedTable selectTb, boolean isDistinct, long limit, long offset) {
		// Only a positive offset needs the wrapper; a limit alone is handled by top in the simpler
		// path.
		if (offset > 0)
			return constructSQLWithOffset(selectTb, isDistinct, limit, offset);
		else
			return constructSQLWOOffset(selectTb, isDistinct, limit);
	}

	// Paging through row_number() in a wrapping select
	protected String constructSQLWithOffset(SelectedTable selectTb, boolean isDistinct, long limit, long offset) {
		StringBuilder sql = new StringBuilder();
		sql.append("Select ");
		String extraFld = selectTb.getFieldsTextWithSynonym("a");
		sql.append(extraFld).append("\n");
		sql.append("from (\n");
		
		sql.append("select ");
		if (isDistinct)
			sql.append("distinct ");

		// The inner query must cover every row up to the end of the page: with offset 20 and limit
		// 10 it keeps the top 30.
		if (limit > 0)
			sql.append("top ").append(offset+limit).append(" ");
		String fld = selectTb.getFieldsText();
		sql.append(fld);
				
		// order has to be filled before it goes into the row_number() over clause just below.
		constructOrder();
		sql.append("\n")
		.append("     , row_number() over (order by ").append(order).append(") as rowNum");
		
		sql.append("\n  from ").append(from);
		if (where.length()>0)
			sql.append("\n").append(" where ").append(where);
		if (limit > 0)
			sql.append("\n").append(" order by ").append(order);
		
		sql.append("\n").append(") a").append("\n");
		// The outer filter keeps rows numbered above offset, so offset 20 and limit 10 give rowNum
		// 21 to 30. When limit is not positive there is no upper bound.
		sql.append("where a.rowNum > ").append(offset);
		if (limit > 0)
			sql.append(" and a.rowNum <= ").append(offset+limit);
		
		sql.append("\n").append("order by rowNum");
		return sql.toString();
	}

	private String constructSQLWOOffset(SelectedTable selectTb, boolean isDistinct, long limit) {
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		if (isDistinct)
			sql.append("distinct ");

		if (limit > 0)
			sql.append("top ").append(limit).append(" ");
		String fld = selectTb.getFieldsText();
		sql.append(fld);
				
		sql.append("\n  from ").append(from);
		if (where.length()>0)
			sql.append("\n").append(" where ").append(where);
		
		constructOrder();
		if (order.length()>0)
			sql.append("\n").append(" order by ").append(order);
			
		return sql.toString();
	}

	private void constructOrder() {
		for(OrderedField of : this.orderedFields) 
			addOrder(of.field, of.tableSynonym, of.direct);
	}

	/**
	 * Recursively expands a composite field into its leaf columns, each qualified by the table
	 * synonym and all sharing the parent's direction. For example, children x and y on synonym t
	 * with DESC give "t.x desc, t.y desc".
	 */
	private void addOrder(SelectedField sf, String tbSynonym, OrderParam.Direct direct) {
		if (sf.fields != null && !sf.fields.isEmpty())
			for(SelectedField childField : sf.fields)
				addOrder(childField, tbSynonym, direct);
		else {
			if (order.length() > 0)
				order.append(", ");
			order.append(tbSynonym).append('.').append(sf.fieldName);
			if (direct == OrderParam.Direct.DESC)
				order.append(" desc");
		}		
	}

}
