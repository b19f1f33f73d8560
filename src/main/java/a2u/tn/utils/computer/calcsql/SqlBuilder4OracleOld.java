/*
 * Builds Oracle select text that pages through rownum in nested subqueries, picking one of four
 * builders by whether limit and offset are positive. Each paged builder sorts in the innermost
 * select, numbers or caps rows in a wrapping select, and filters outside. This layering is needed
 * because rownum is assigned before ordering at the same query level. Every builder calls
 * constructOrder once, which appends to the inherited order builder.
 */
package a2u.tn.utils.computer.calcsql;

public class SqlBuilder4OracleOld extends SqlBuilder {
	public SqlBuilder4OracleOld(IMetadata meta) {
		super(meta);
		// tableAs is a single space, because Oracle does not accept AS before a table alias.
		tableAs = " ";
	}

	@Override
	protected String constructSQL(SelectedTable selectTb, boolean isDistinct, long limit, long offset) {
		// Only positive values count; a zero or negative limit and offset fall through to the
		// unpaged builder.
		if (limit > 0 && offset > 0) {
			return constructSQLwOffsetLimit(selectTb, isDistinct, limit, offset);
		} else if (offset > 0) {
			return constructSQLwOffset(selectTb, isDistinct, offset);
		} else if (limit > 0) {
			return constructSQLwLimit(selectTb, isDistinct, limit);
		} else {
			return constructSQLwSimple(selectTb, isDistinct, limit);
		}
	}


//select * 
//from (
//    select rownum as rn, a.* 
//        from (
//            select original_query_goes_here, columns 
//            from tables 
//            where conditions 
//            order by ordering_columns
//        ) a
//) 
//where rn <= 50 and rn >= 31;
	protected String constructSQLwOffsetLimit(SelectedTable selectTb, boolean isDistinct, long limit, long offset) {
		StringBuilder sql = new StringBuilder();
		sql.append("Select ");
		// The outer column list is qualified with b and the middle one with a, matching the
		// aliases given to the two subqueries.
		String extra1Fld = selectTb.getFieldsTextWithSynonym("b");
		sql.append(extra1Fld).append("\n");
		
		sql.append("from (\n");
		sql.append("  select rownum as rn, ");
		
		String extra2Fld = selectTb.getFieldsTextWithSynonym("a");
		sql.append(extra2Fld).append("\n");
		
		sql.append("  from (\n");
		sql.append("    select ");
		if (isDistinct)
			sql.append("distinct ");

		String fld = selectTb.getFieldsText();
		sql.append(fld);
				
			sql.append("\n    from ").append(from);
		if (where.length()>0)
			sql.append("\n").append("    where ").append(where);
		
		constructOrder();
		sql.append("\n").append("    order by ").append(order);
			
		sql.append("\n").append("  ) a").append("\n");
		// Example: with offset 30 and limit 20, the middle select keeps rownum up to 50, then b.rn
		// > 30 leaves rows 31 to 50. The bound has to be applied through the rn alias one level
		// up, since rownum > n tested at its own level matches nothing because numbering starts at
		// 1.
		sql.append("  where rownum <= ").append(offset+limit);
		sql.append("\n").append(") b").append("\n");
		sql.append("where b.rn > ").append(offset);
		
		return sql.toString();
	}

	
	protected String constructSQLwOffset(SelectedTable selectTb, boolean isDistinct, long offset) {
		StringBuilder sql = new StringBuilder();
		String extra2Fld = selectTb.getFieldsTextWithSynonym("a");
		sql.append("select ").append(selectTb.getFieldsTextWithSynonym("b")).append("\n");
		
		sql.append("from (\n");
		sql.append("  select rownum as rn, ").append(extra2Fld).append("\n  from (\n");
		sql.append("  select ");
		if (isDistinct)
			sql.append("distinct ");

		String fld = selectTb.getFieldsText();
		sql.append(fld);
				
			sql.append("\n  from ").append(from);
		if (where.length()>0)
			sql.append("\n  where ").append(where);
		
		constructOrder();
		if (order.length()>0)
			sql.append("\n").append("  order by ").append(order);
			
		sql.append("\n").append(") a").append("\n");
		// With only an offset there is no upper bound: offset 30 returns row 31 onward of the
		// ordered result.
		sql.append(") b\nwhere b.rn > ").append(offset);
		
		return sql.toString();
	}	
	

	protected String constructSQLwLimit(SelectedTable selectTb, boolean isDistinct, long limit) {
		StringBuilder sql = new StringBuilder();
		String extra2Fld = selectTb.getFieldsTextWithSynonym("a");
		sql.append("select ").append(extra2Fld).append("\n");
		
		sql.append("from (\n");
		sql.append("  select ");
		if (isDistinct)
			sql.append("distinct ");

		String fld = selectTb.getFieldsText();
		sql.append(fld);
				
			sql.append("\n  from ").append(from);
		if (where.length()>0)
			sql.append("\n  where ").append(where);
		
		constructOrder();
		if (order.length()>0)
			sql.append("\n").append("  order by ").append(order);
			
		sql.append("\n").append(") a").append("\n");
		// rownum is tested outside the sorted subquery, so the first limit rows are taken after
		// ordering rather than before it.
		sql.append("where rownum <= ").append(limit);
		
		return sql.toString();
	}	
	
	private String constructSQLwSimple(SelectedTable selectTb, boolean isDistinct, long limit) {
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
	 * Recursively expands composite fields into leaf columns qualified by the table synonym, all
	 * sharing the parent's direction. For example, children x and y on t with DESC give "t.x desc,
	 * t.y desc".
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
