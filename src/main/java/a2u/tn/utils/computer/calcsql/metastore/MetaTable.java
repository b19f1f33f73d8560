/*
 * Keeps one table's fields in insertion order and tracks its key. addField stamps the owning table
 * code, registers the field and, from the second key field on, gathers the key fields under a
 * virtual composite key field registered as ___key.
 */
package a2u.tn.utils.computer.calcsql.metastore;

import a2u.tn.utils.computer.formula.Formula;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Мета-таблица.
 */

public class MetaTable {

	public String code;
	public String name;

	public String superTableCode;
	public Map<String,MetaField> fields = new LinkedHashMap<>();
	public MetaField key = null;
	public Formula titleFormula;

	public void addField(MetaField field) {
		// An already set tableCode is kept, so a field taken over from another table stays marked
		// as foreign, which isOwnField relies on.
		if (field.tableCode==null) field.tableCode = code;
		fields.put(field.code, field);
		if (field.isKey) {
			if (key==null) {
				key = field;
			} else if (key.fields.size()>0) {
				key.fields.put(field.code, field);
			} else {
				// составной ключ из нескольких ключевых полей
				var keyField = new MetaField();
				keyField.code = "___key";
				keyField.tableCode = code;
				keyField.fields.put(key.code, key);
				keyField.fields.put(field.code, field);
				keyField.type = MetaField.FieldType.virtual;
				key = keyField;
				fields.put(keyField.code, keyField);
			}
		}
	}

	public boolean hasSuperTable() {
		return superTableCode!=null;
	}

	@Override
	public String toString() {
		return code; 
	}

}
