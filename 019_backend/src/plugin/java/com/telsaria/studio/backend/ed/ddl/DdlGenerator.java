/*
 * Declares what a database-specific DDL generator provides: statements to create, alter, rename
 * and drop tables, columns, keys, indexes and sequences for model entities, mappings between SQL
 * and Java types, and access to its dialect and identifier quoting. ConstraintScript pairs a
 * statement's text with the kind of change it makes and an optional constraint name, and
 * GeneratedScript gathers such objects. DdlGeneratorFactory returns implementations of this
 * interface only after calling activate on them with the data store they should target.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.JoinTableAttribute;

import java.sql.DatabaseMetaData;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface DdlGenerator {

    /**
     * Kind of change a ConstraintScript carries. getName has package access, so the lowercase name
     * can be read only inside this package.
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
     * Has no setters, so action, code and name are fixed at construction. toString returns the
     * bare code, so an instance can be appended straight into script text.
     */
    class ConstraintScript {
        private ScriptAction action;
        private String code;
        private String constraintName;

        /**
         * Package-private, so code outside this package must use the three-argument form. This
         * form leaves constraintName null, which is why getConstraintName is marked Nullable.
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

    String generateColumn(Entity entity, EntityAttribute ea, boolean checkUnique);

    Map<String, String> generateUpdates();

    /**
     * Returns ConstraintScript objects rather than plain strings, so callers can see each
     * statement's action and name. GeneratedScript discards entries whose code is blank.
     */
    List<ConstraintScript> generateConstraints(Entity entity, boolean check);

    Collection<String> generateIndexes(Entity entity, boolean unique);

    Collection<String> getNoParameterTypes();

    List<ConstraintScript> generateUniqueIndexes(Entity entity);

    /**
     * Marked Nullable, so callers must check the result before appending it to a script.
     */
    @Nullable
    String generateIndex(Entity entity, EntityAttribute attribute, @Nullable String dbType);

    Collection<String> getSqlTypeSynonyms(String javaSqlType);

    Map<String, String> getJavaTypes();

    Map<String, String> getTemporalTypes();

    @Nullable
    EntityAttribute.TemporalType getTemporalType(String typeName);

    List<String> getAutomaticallyGeneratedTypes();

    String getMappedType(Entity entity, EntityAttribute attribute);

    String getDefaultValue(String javaType);

    String generateAddColumn(Entity entity, EntityAttribute attribute);

    /**
     * Overload that works from raw table and column names and a datatype instead of an entity and
     * its attribute.
     */
    String generateAddColumn(String tableName, String columnName, Datatype datatype, boolean unique);

    String generateUpdateScript(String entityTable, String column, String type, boolean defNull);

    String generateUpdateStatement(String table, Map<String, String> cond, @Nullable String sqlLogicOperator);

    String getDropConstraintStatement(String table, String constrName);

    GeneratedScript generateDropColumn(String table, String column);

    String generateRenameColumn(Entity newEntity, String changedColumn, String tempColumn);

    String generateRenameTable(String tempTable, String actualTable);

    String generateForeignKey(String fk, String table, String column, String refTable, String refColumn, String onDelete);

    /**
     * Returns a ConstraintScript built from a table and column list. The entity overload below
     * returns a plain string instead.
     */
    ConstraintScript generatePrimaryKeyConstraint(String table, Collection<String> columns);

    String generatePrimaryKeyConstraint(Entity entity, boolean isDdlLine);

    String generateSequenceForIdColumn(Entity entity, DatabaseMetaData metaData,
                                       String schema, long startValue);

    String generateSequence(String schema, long startValue, long init);

    String getSequenceName(String tableName);

    String sequenceExistsSql(String pseudoSequenceName);

    String deleteSequenceSql(String sequenceName);

    Integer getMaxVarcharLength(String dbType);

    String generateDropPrimaryKey(String tableName, String constraintName);

    /**
     * Marked Nullable, so callers must handle a null result before using the type.
     */
    @Nullable
    Datatypes.BasicDatatype getJavaType(String sqlType, int scale, int precision, boolean nullable);

    DbDialect getDbDialect();

    @Nullable
    String generateImportInitScript(DatabaseMetaData metaData, DbProperties dbProperties);

    String getWrapQuote(boolean generate);

    Map<String, JoinTableAttribute> getJoinTables();

    String generateBaseInitDdl(BaseProjectLightWrapper baseProject);

    String generateBaseInitConstraint(BaseProjectLightWrapper baseProject);

    /**
     * The default of true applies to every implementation that does not override it.
     */
    default boolean isGenerateSeparatelyDropScripts() {
        return true;
    }
}
