/*
 * Implements IMetadata over an insertion-ordered map of MetaTable objects keyed by table code and
 * filled through addTable. Each lookup resolves the table, then usually the field in its fields
 * map. A missing table, field or key is reported by throwing NullPointerException with a formatted
 * message, never by returning null. Answers are read straight from the public MetaTable and
 * MetaField fields, so later changes to those objects show through.
 */
package a2u.tn.utils.computer.calcsql.metastore;

import a2u.tn.utils.computer.calcsql.IMetadata;
import a2u.tn.utils.computer.formula.Formula;

import java.util.LinkedHashMap;
import java.util.Map;

public class Metadata implements IMetadata {
	/**
	 * Keyed by MetaTable.code at add time; adding a table whose code is already present replaces
	 * the earlier one.
	 */
	private Map<String,MetaTable> meta = new LinkedHashMap<>();

	public void addTable(MetaTable tb) {
		checknull(tb, "Table can not be null");
		meta.put(tb.code, tb);
	}

	public MetaTable getTable(String tableCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		return tb;
	}

	@Override
	public String getTableName(String tableCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		return tb.name;		
	}

	@Override
	public String getSuperTableCode(String tableCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		return tb.superTableCode;		
	}

	@Override
	public String getKeyCode(String tableCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var key = tb.key;
		// A table with no key field has a null key; for a composite key this returns the virtual
		// ___key code.
		checknull(key, "Table %s is not has key.", tableCode);
		return key.code;
	}

	@Override
	public Iterable<String> getTableFields(String tableCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		// A live view of the field map's keys in insertion order, including ___key when the key is
		// composite.
		return tb.fields.keySet();
	}

	@Override
	public boolean isOwnField(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		// addField only fills a null tableCode, so a field registered with another table's code
		// gives false here.
		return field.tableCode.equals(tableCode);
	}

	@Override
	public boolean isInSelect(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		// Decided by FieldType alone: value, link and dictionary are read from the database, while
		// linknm, backref, calculated and virtual are not.
		return field.isInSelect();
	}

	@Override
	public String getLinkToTableCode(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		return field.linkToTableCode;		
	}

	@Override
	public String getLinkToFieldCode(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		return field.linkToFieldCode;
	}

	@Override
	public Formula getLinkCondition(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		return field.linkCondition;		
	}

	@Override
	public boolean isMultifield(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		var fields = field.fields;
		// True for the composite ___key field and any field with children.
		return fields!=null && !fields.isEmpty();
	}

	@Override
	public boolean isAlwaysLinked(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		return field.isAlwaysLinked;
	}

	@Override
	public Iterable<String> getChildFields(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		// A field without children gives an empty set, not null.
		return field.fields.keySet();
	}

	@Override
	public String getFieldName(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		return field.name;
	}

	@Override
	public boolean isDictionary(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		return field.type == MetaField.FieldType.dictionary;
	}

	@Override
	public boolean isKeyField(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		// The composite ___key field gives false, since addField never sets isKey on it; its
		// member fields keep true.
		return field.isKey;
	}

	@Override
	public DataType getDataType(String tableCode, String fieldCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		var field = tb.fields.get(fieldCode);
		checknull(field, "Field %s.%s is not exists.", tableCode, fieldCode);
		// addField never fills dataType, so this is null for the composite ___key field.
		return field.dataType;
	}

	public Formula getTitleFormula(String tableCode) {
		var tb = meta.get(tableCode);
		checknull(tb, "Table %s is not exists.", tableCode);
		return tb.titleFormula;
	}

	/**
	 * Both overloads report failure as NullPointerException, so a missing table, field or key
	 * surfaces as that exception with a readable message.
	 */
	private void checknull(Object obj, String message) {
		if (obj!=null) return;
		throw new NullPointerException(message);
	}
	private void checknull(Object obj, String message, String... params) {
		if (obj!=null) return;
		// The cast hands the array over as the varargs array itself, so each param fills one %s;
		// e.g. "Field %s.%s is not exists." with t and f gives "Field t.f is not exists.".
		var msg = String.format(message, (Object[])params);
		throw new NullPointerException(msg);
	}

}
