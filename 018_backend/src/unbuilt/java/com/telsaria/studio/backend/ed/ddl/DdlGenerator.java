/*
 * Defines the contract for producing database-specific DDL scripts and type mappings from the
 * studio's entity model. DdlGeneratorFactory hands out implementations according to the main
 * database type. DbManager uses getDbDialect of custom types to check reserved words. Most methods
 * return SQL text or collections of it, and constraint and unique-index scripts come paired in
 * ConstraintScript.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.JoinTableAttribute;
import com.telsaria.studio.backend.model.base.BaseProject;

import java.sql.DatabaseMetaData;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface DdlGenerator {

    String generateInitDdl();

    String generateInitConstraints();

    String generateTable(Entity entity);

    String generateColumn(Entity entity, EntityAttribute attribute, boolean makeNotNull);

    Map<String, String> generateUpdates();

    List<ConstraintScript> generateConstraints(Entity entity, boolean createFk);

    Collection<String> generateIndexes(Entity entity);

    Collection<String> getNoParameterTypes();

    List<ConstraintScript> generateUniqueIndexes(Entity entity);

    /**
     * Both the result and tableName may be null, so callers must handle a missing index script.
     */
    @Nullable
    String generateIndex(Entity entity, EntityAttribute attribute, @Nullable String tableName);

    Collection<String> getSqlTypeSynonyms(String sqlType);

    Map<String, String> getJavaTypes();

    Map<String, String> getTemporalTypes();

    @Nullable
    EntityAttribute.TemporalType getTemporalType(String javaType);

    List<String> getAutomaticallyGeneratedTypes();

    String getMappedType(Entity entity, EntityAttribute attribute);

    String getDefaultValue(String javaType);

    String generateAddColumn(Entity entity, EntityAttribute attribute);

    String generateAddColumn(String table, String column, Datatype type, boolean required);

    String generateUpdateScript(String table, String typeName, String parameter, boolean requiredDefaultValue);

    String generateUpdateStatement(String tableName, Map<String, String> values, @Nullable String condition);

    String getDropConstraintStatement(String tableName, String constraintName);

    GeneratedScript generateDropColumn(String tableName, String columnName);

    String generateRenameColumn(String tableName, String oldColumnName, String newColumnName);

    String generateRenameTable(String oldTableName, String newTableName);

    String generateForeignKey(String fromTableName, String referencedEntityId, String fkIndexName,
                              String pkName, String pkReferencedName, String primaryTableName);

    ConstraintScript generatePrimaryKeyConstraint(String tableName, Collection<String> columns);

    String generatePrimaryKeyConstraint(Entity entity, boolean addComma);

    String generateSequenceForIdColumn(Entity entity, DatabaseMetaData mainServerMetaData,
                                       String sequenceName, long initialValue);

    String generateSequence(String sequenceName, long startWith, long increment);

    String getSequenceName(String tableName);

    String sequenceExistsSql(String sequenceName);

    String deleteSequenceSql(String sequenceName);

    Integer getMaxVarcharLength(String dbmsType);

    String generateDropPrimaryKey(String tableName, String dbmsName);

    /**
     * The result is nullable, so callers must check it before using the datatype.
     */
    @Nullable
    BasicDatatype getJavaType(String sqlType, int size, int digits, boolean cacheValid);

    /**
     * The dialect whose reserved words DbManager.isReservedKeyword consults for custom database
     * types.
     */
    DbDialect getDbDialect();

    /**
     * Takes live metadata plus the project database properties and may return null.
     */
    @Nullable
    String generateImportInitScript(DatabaseMetaData metaData, DbProperties projectDb);

    String getWrapQuote(boolean wrapped);

    Map<String, JoinTableAttribute> getJoinTables();

    String generateBaseInitDdl(BaseProject baseProject);

    String generateBaseInitConstraint(BaseProject baseProject);

    /**
     * The only member with a default body: implementations that do not override it answer true.
     */
    default boolean isGenerateSeparatelyDropScripts() {
        return true;
    }

    /**
     * Immutable pair of script strings whose fields are set once in the constructor and have no
     * setters. Neither argument is checked, so either getter may return null if null was passed.
     */
    public static class ConstraintScript {
        private String constraint;
        private String uniqueIndex;

        public ConstraintScript(String constraint, String uniqueIndex) {
            this.constraint = constraint;
            this.uniqueIndex = uniqueIndex;
        }

        public String getConstraint() {
            return constraint;
        }

        public String getUniqueIndex() {
            return uniqueIndex;
        }
    }
}
