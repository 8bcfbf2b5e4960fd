/*
 * Declares what one database dialect supplies to the schema-update code: quoting and case
 * conversion of identifiers, and SQL text for creating, dropping, altering, inserting, renaming,
 * constraints and paging. It also covers type and sequence mappings and lookups of schema and
 * index metadata. DialectResolver hands out one implementation per database type behind this
 * interface, so callers can build SQL without branching on the database themselves. Methods marked
 * @Nullable may return null, and callers must check the result before using it.
 */
package com.telsaria.studio.backend.dbupdate;

import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.TableInfo;
import com.telsaria.studio.common.model.TemporalType;

import java.sql.DatabaseMetaData;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface DbDialect {

    String getDialectName();

    String getIdentifierQuote();

    String getDropTableSql(ClassMetadata entity);

    String getColumnSql(ClassMetadata entity, MetaPropertyInfo p, boolean includeExplicitNotNull);

    Map<String, String> getTypeMappings();

    List<DbScriptStep> getDropSteps(ClassMetadata entity);

    Map<String, String> getPrimaryKeyColumns(ClassMetadata entity);

    List<DbScriptStep> getCreateSteps(ClassMetadata entity);

    String getColumnAlterSql(ClassMetadata entity, MetaPropertyInfo p, @Nullable String defaultOwnerColumn);

    Collection<String> getIndexNames(String name);

    Map<String,String> getSequenceMappings();

    Map<String, String> getViewNames();

    @Nullable TemporalType findIndexInfo(String indexName);

    List<String> getDefaultSchemas();

    String getDefaultValueSql(ClassMetadata entity, MetaPropertyInfo p);

    String getQuotedName(String name);

    String getColumnTypeName(ClassMetadata entity, MetaPropertyInfo p);

    String getAlterTableSql(String table, String column, ClassIdentity pkConstraint, boolean minus);

    String getConstraintSql(String table, String column, String action, boolean dropKeyword);

    String getInsertSql(String table, Map<String, String> pairs, @Nullable String driverBug);

    String getRenameSql(String from, String to);

    SqlStatement getSequenceInfo(String sqlDataTypeVarchar, String value);

    String getUniqueSql(String column, String action, String table);

    String getForeignKeySql(String table, String column, String action, String referenceTable, String referenceColumn);

    /**
     * Returns a step rather than SQL text, so the caller gets the action and the target name
     * together.
     */
    DbScriptStep findCreateStep(String table, Collection<String> varChars);

    String getCreateTableSql(ClassMetadata entity, boolean id);

    /**
     * Takes live JDBC metadata and a schema name, the same inputs SchemaManager uses for its own
     * metadata lookups.
     */
    String getUpdateSql(ClassMetadata entity, DatabaseMetaData metaData, String schemaName);

    String getPaginationSql(String select, long offset, long limit);

    String getLowerCaseName(String name);

    String getUpperCaseName(String name);

    String getEscapedName(String name);

    Integer getColumnLength(String column);

    String getIndexSql(String action, String table);

    @Nullable DataType findColumnInfo(String table, int columns, int ordinal);

    /**
     * The returned type is the same one SchemaManager uses for its keyword checkers, which expose
     * isReserved.
     */
    SequenceStrategy getSqlGenerator();

    @Nullable
    String getDefaultSchemaName(DatabaseMetaData metadata, DbProperties databaseProperties);

    Map<String,TableInfo> getSchemaTables();
}
