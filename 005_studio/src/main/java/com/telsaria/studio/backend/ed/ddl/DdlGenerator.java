/*
 * Declares the SQL generation contract for a database: statements that create, alter, rename and
 * drop tables, columns, keys, indexes and sequences, plus mappings between SQL and Java types.
 * Constraint and unique-index output comes back as ConstraintScript values, each pairing SQL text
 * with a ScriptAction and an optional constraint name. getDbDialect exposes the dialect that
 * DbManager.isReservedKeyword consults for custom database types.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.JoinTableAttribute;
import com.telsaria.studio.common.model.base.BaseProject;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface DdlGenerator {

    /**
     * Kind of change a script makes; getName gives the lowercase word for each.
     */
    enum ScriptAction {
        DROP("drop"),
        CREATE("create"),
        UPDATE("update");

        private String name;

        ScriptAction(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    /**
     * Holder of one generated constraint statement, with no setters. toString returns the SQL, so
     * the object can be concatenated straight into a script.
     */
    class ConstraintScript {
        private ScriptAction action;
        private String code;
        private String constraintName;

        /**
         * Package-private form for a constraint without a name; getConstraintName then returns
         * null.
         */
        ConstraintScript(ScriptAction action, String code) {
            this.action = action;
            this.code = code;
        }

        public ConstraintScript(ScriptAction action, String code, String constraintName) {
            this.action = action;
            this.code = code;
            this.constraintName = constraintName;
        }

        /**
         * Null when the object was built with the two-argument constructor.
         */
        @Nullable
        public String getConstraintName() {
            return constraintName;
        }

        public ScriptAction getAction() {
            return action;
        }

        public String getCode() {

            return code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    String generateInitDdl();

    String generateInitConstraints();

    String generateTable(Entity entity);

    String generateColumn(Entity entity, EntityAttribute attribute, boolean required);

    Map<String, String> generateUpdates();

    List<ConstraintScript> generateConstraints(Entity entity, boolean withForeignKeys);

    Collection<String> generateIndexes(Entity entity);

    Collection<String> getNoParameterTypes();

    List<ConstraintScript> generateUniqueIndexes(Entity entity);

    /**
     * May return null instead of an index statement, so callers must check.
     */
    @Nullable
    String generateIndex(Entity entity, EntityAttribute attribute, @Nullable String indexName);

    Collection<String> getSqlTypeSynonyms(String sqlType);

    Map<String, String> getJavaTypes();

    Map<String, String> getTemporalTypes();

    /**
     * Callers must handle a Java type that yields no temporal type.
     */
    @Nullable
    EntityAttribute.TemporalType getTemporalType(String javaType);

    List<String> getAutomaticallyGeneratedTypes();

    String getMappedType(Entity entity, EntityAttribute attribute);

    String getDefaultValue(String javaType);

    String generateAddColumn(Entity entity, EntityAttribute attribute);

    String generateAddColumn(String tableName, String columnName, Datatype datatype, boolean required);

    String generateUpdateScript(String tableName, String columnName, String newType, boolean required);

    String generateUpdateStatement(String tableName, Map<String, String> values, @Nullable String whereClause);

    String getDropConstraintStatement(String tableName, String constraintName);

    GeneratedScript generateDropColumn(String tableName, String columnName);

    String generateRenameColumn(String tableName, String oldName, String newName);

    String generateRenameTable(String oldName, String newName);

    String generateForeignKey(String tableName, String constraintName, String columnName, String referencedTable, String referencedColumn, String deleteRule);

    /**
     * Returns a ConstraintScript rather than a plain string, so the caller also gets the action
     * and can tell this script apart from drop or update scripts.
     */
    ConstraintScript generatePrimaryKeyConstraint(String tableName, Collection<String> pk);

    String generatePrimaryKeyConstraint(Entity entity, boolean createConstraintsInCreateTable);

    String generateSequenceForIdColumn(Entity entity, DatabaseMetaData metaData, String tableName, long defaultSequenceStart) throws SQLException;

    String generateSequence(String sequenceName, long startValue, long step);

    String getSequenceName(String tableName);

    String sequenceExistsSql(String sequenceName);

    String deleteSequenceSql(String sequenceName);

    Integer getMaxVarcharLength(String sqlType);

    String generateDropPrimaryKey(String tableName, String pkName);

    /**
     * May return null when the SQL type with the given size, digits and case sensitivity maps to
     * no basic Java datatype.
     */
    @Nullable
    Datatypes.BasicDatatype getJavaType(String sqlType, int size, int digits, boolean isCaseSensitive);

    /**
     * DbManager.isReservedKeyword calls this on the generators of custom database types and uses
     * the result without a null check.
     */
    DbDialect getDbDialect();

    /**
     * Callers must handle a null result, meaning no import script was produced.
     */
    @Nullable
    String generateImportInitScript(DatabaseMetaData dbMetaData, DbProperties dbProperties);

    String getWrapQuote(boolean nameContainsSpace);

    Map<String, JoinTableAttribute> getJoinTables();

    String generateBaseInitDdl(BaseProject project);

    String generateBaseInitConstraint(BaseProject baseProject);

    String wrapTableInQuotesIfNeeded(String tableName);
}
