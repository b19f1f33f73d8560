package a2u.tn.utils.computer.calcsql;

import a2u.tn.utils.computer.formula.Formula;

/**
 * Доступ к метаданным для таблицы.
 */
public interface IMetadata {

    enum DataType {str, num, bool, date, list, obj, lob}

    /** @return имя таблицы. */
    String getTableName(String tableCode);

    /** @return кодтаблицы сверхтипа. */
    String getSuperTableCode(String tableCode);

    /** @return код ключа. */
    String getKeyCode(String tableCode);

    /** @return итератор для перечисления полей таблицы */
    Iterable<String> getTableFields(String tableCode);

    /** @return true, если поле есть в исходной таблице или false, если только в подтаблице расширения */
    boolean isOwnField(String tableCode, String fieldCode);

    /** @return true, если поле должно быть в коде запроса */
    boolean isInSelect(String tableCode, String fieldCode);

    /** @return код связываемой таблицы или null, если это не ссылка */
    String getLinkToTableCode(String tableCode, String fieldCode);

    /** @return код ключа связываемой таблицы или null, если это не ссылка */
    String getLinkToFieldCode(String tableCode, String fieldCode);

    /** @return условие связи для произвольной связи или null */
    Formula getLinkCondition(String tableCode, String fieldCode);

    /** @return true, если множественный атрибут */
    boolean isMultifield(String tableCode, String fieldCode);

    /** @return true, если связь обязательная, т.е. задействована всегда, а не только по обращению к ее полям */
    boolean isAlwaysLinked(String tableCode, String fieldCode);

    /** @return для list - дочерние атрибуты, для obj - дочерние таблицы */
    Iterable<String> getChildFields(String tableCode, String fieldCode);

    /** @return имя метаполя */
    String getFieldName(String tableCode, String fieldCode);

    /** @return true - если поле словарное */
    boolean isDictionary(String tableCode, String fieldCode);

    /** @return true - если ключевое поле */
    boolean isKeyField(String tableCode, String fieldCode);

    /** @return тип данных поля из значений str, num, bool, date, list, obj, lob */
    DataType getDataType(String tableCode, String fieldCode);
}
