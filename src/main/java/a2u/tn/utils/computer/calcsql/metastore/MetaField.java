package a2u.tn.utils.computer.calcsql.metastore;

import a2u.tn.utils.computer.calcsql.IMetadata;
import a2u.tn.utils.computer.formula.Formula;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Поле мета-таблицы.
 */
public class MetaField {
	public String tableCode;
	public String code;			// код поля, уникален в пределах таблицы
	public FieldType type;
	public String name;

	public boolean isKey;			// true, если поле ключевое
	public String linkToTableCode;		// таблица, на которую ссылается поле

	public enum LinkType {
		NONE,
		SIMPLE_LINK,
		FIELD_LINK,
		MULTYKEY_LINK,
		STR,
		NUM,
		BOOL,
		DATE,
		LINK,
		DICT,
		NM,
		BR,
		CALC,
		LIST
	}

	/**
	 * Тип поля и допустимые для него типы данных.
	 */
	public static enum FieldType {
		value(true,     IMetadata.DataType.str, IMetadata.DataType.num, IMetadata.DataType.bool, IMetadata.DataType.date),	// простое значение из таблицы
		link(true,      IMetadata.DataType.str, IMetadata.DataType.num, IMetadata.DataType.bool, IMetadata.DataType.date),	// связь на другую таблицу по внешнему ключу
		dictionary(true,IMetadata.DataType.str, IMetadata.DataType.num, IMetadata.DataType.bool, IMetadata.DataType.date),	// справочник

		linknm(false,   IMetadata.DataType.list),		// связь по внешнему ключу, формирует список
		backref(false,  IMetadata.DataType.list),		// обратная ссылка из другой таблицы, формирует список
		calculated(false,IMetadata.DataType.str, IMetadata.DataType.num, IMetadata.DataType.bool, IMetadata.DataType.date, IMetadata.DataType.list, IMetadata.DataType.obj),		// расчетное поле

		virtual(false,  IMetadata.DataType.str, IMetadata.DataType.num, IMetadata.DataType.bool, IMetadata.DataType.date);		// виртуальное поле

		public boolean isInSelect;	// признак того, что поле выбирается из БД
		public Set<IMetadata.DataType> dataTypes;

		private FieldType(boolean isInSelect, IMetadata.DataType... dataTypes) {
			this.isInSelect = isInSelect;
			this.dataTypes = Stream.of(dataTypes).collect(Collectors.toSet());
		}
	};

	public boolean isInSelect() {
		return type.isInSelect;
	}

	public Map<String,MetaField> fields = new LinkedHashMap<>();	// мульти-поля
	public boolean isAlwaysLinked=false;	// признак того, что объект всегда присоединен при запросе
	public IMetadata.DataType dataType;		// тип данных поля

	// целевое поле связи
	public String linkToFieldCode;

	// условие связи
	public Formula linkCondition;

	@Override
	public String toString() {
		return code + " [" + type + (isKey ? ", key" : "") + "]";
	}
}
