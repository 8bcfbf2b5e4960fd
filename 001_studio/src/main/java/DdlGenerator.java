/*
 * Declares what DDL generation needs from a generator: quoting and naming columns, deriving column
 * types, lengths, decimal and key parameters, building primary key statements, and collecting
 * index and constraint names from JDBC metadata so they can be dropped. Entities, attributes and
 * connections travel as Object, and the implementation in this document casts them to the model
 * and JDBC types.
 */
import java.sql.DatabaseMetaData;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public interface DdlGenerator {

    String getProjectNamespace();

    String getMainDataStoreDatabaseName();

    String getDefaultSchema();

    Object getConnection();

    String wrapColumnName(String columnName);

    /**
     * ent and attrObj must be an entity and one of its attributes; the implementation casts both,
     * so any other type ends in a ClassCastException.
     */
    String getColumnDefinition2(Object ent, Object attrObj, String dbViewColumnType, boolean postgresSchemaUseTypes);

    void processScriptAddingMandatoryColumn2(StringBuilder sb, Object entObj, Object attrObj, String columnName);

    String getAddColumnsForEmbeddedAttrStatements2(Object entObj, Object attrObj, Collection statements);

    Integer getColumnLength2(Object entObj, Object attrObj);

    String getColumnName2(Object attrObj, String mappingField);

    String getDecimalParams2(Object entObj, Object attrObj);

    String getPrimaryKeyColumn2(Object entObj);

    String getIdType(Object entObj);

    Object getIdAttribute(Object entObj);

    String getDefaultEnumColumnLength2();

    void processBigDecimalParams2(Object attrObject, StringBuilder sb);

    Collection<String> getDefaultColumnIndexNames(DatabaseMetaData metaData, String tableName, String columnName, String columnDBName);

    /**
     * Although the parameter is named connection, the implementation casts this argument to
     * DatabaseMetaData, so a metadata object has to be passed here.
     */
    Collection<String> getColumnConstraintNames(Object connection, String tableName, String columnName, String columnDBName);

    List<String> getDropColumnConstraintStatements(String tableName, String columnName);

    String prepareColumnForAddScript(String column);

    String getColumnType(String columnType);

    boolean isScaleDifferent(int expectedScale, int actualScale, String typeName);

    String getPrimaryKeyStatement(Object ent);

    String getPrimaryKeyConstraintStatement(Object ent, boolean isPostgresDbms);

    boolean isTypeDifferent(Object attr, String typeName, String tableName, int scale);

    String getPrimaryOrForeignKeyParams(Object attrObj);

    String getTemporalType(String typeName);

    String getPrimaryOrForeignKeyType(Object attrObj);

    String replaceDelimiter(String original);

    Collection<String> getDropTableConstraintNames(DatabaseMetaData metaData, String tableName, String columnDbName);

    /**
     * The implementation returns the fixed value -1.
     */
    Integer getNoColumnLength();

    void showNotification(String caption, @Nullable String description);
}
