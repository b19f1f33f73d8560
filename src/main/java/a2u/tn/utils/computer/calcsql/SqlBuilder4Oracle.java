/*
 * Builds Oracle select text from the inherited from, where and order parts. Paging is appended as
 * offset ... rows and fetch next ... rows only clauses after the order by.
 */
package a2u.tn.utils.computer.calcsql;

public class SqlBuilder4Oracle extends SqlBuilder {
	public SqlBuilder4Oracle(IMetadata meta) {
		super(meta);
		// tableAs is a single space here, because Oracle does not accept AS before a table alias.
		tableAs = " ";
	}

	@Override
	protected String constructSQL(SelectedTable selectTb, boolean isDistinct, long limit, long offset) {
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		if (isDistinct)
			sql.append("distinct ");

		String fld = selectTb.getFieldsText();
		sql.append(fld);
				
		sql.append("\n  from ").append(from);
		if (where.length()>0)
			sql.append("\n").append(" where ").append(where);
		
		
		constructOrder();
		if (order.length()>0)
			sql.append("\n").append(" order by ").append(order);

		// When both are positive, offset must come before fetch next: offset 20 and limit 10 skip
		// 20 rows and return the next 10. Either clause may also stand alone.
		if (limit > 0 && offset > 0) {
			sql.append("\n").append("offset ").append(offset).append(" rows");
			sql.append("\n").append("fetch next ").append(limit).append(" rows only");
		} else if (limit > 0) {
			sql.append("\n").append("fetch next ").append(limit).append(" rows only");
		} else if (offset > 0)
			sql.append("\n").append("offset ").append(offset).append(" rows");
		
		return sql.toString();
	}

	private void constructOrder() {
		for(OrderedField of : this.orderedFields) 
			addOrder(of.field, of.tableSynonym, of.direct);
	}

	/**
	 * Flattens composite fields recursively into leaf columns qualified by the table synonym,
	 * comma-separated, each with " desc" when the direction is DESC.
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
