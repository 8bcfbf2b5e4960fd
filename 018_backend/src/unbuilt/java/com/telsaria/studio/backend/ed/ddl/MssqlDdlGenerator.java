/*
 * Generates SQL Server DDL for entity changes. Static maps translate Java datatypes, temporal
 * kinds and datatype labels into SQL Server types and default expressions, and a synonym table
 * decides whether an existing column type still matches an attribute. Table and column drops query
 * the live database through dbManager, using INFORMATION_SCHEMA and the sys catalog views, to find
 * the foreign keys, indexes and constraints involved. These are returned as a separate DROP
 * ConstraintScript next to the main statement. Most generated statements end with "^", but the
 * sequence helpers end with ";". Project-level options are read from the inherited
 * projectConfigState.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.Preconditions;
import com.intellij.openapi.project.Project;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class MssqlDdlGenerator extends AbstractDdlGenerator {
    /**
     * As built here the map is empty, so isConvertibleType answers false for every pair of types.
     */
    private static final Map<String, List<String>> convertibleTypes = Collections.unmodifiableMap(initConvertibleTypes());
    /**
     * Keyed by Java class name and giving only the base SQL type. Length, precision and not-null
     * are added later by getParams, and getJavaTypes may swap the String entry for nvarchar.
     */
    private static final Map<String, String> javaTypes = Collections.unmodifiableMap(aMap(
            Datatypes.BasicDatatype.Boolean.getClassName(), "tinyint",
            Datatypes.BasicDatatype.ByteArray.getClassName(), "image",
            Datatypes.BasicDatatype.Date.getClassName(), "datetime",
            Datatypes.CharDatatype.VALUE.getClassName(), "char",
            Datatypes.BasicDatatype.BigDecimal.getClassName(), "decimal",
            Datatypes.BasicDatatype.Double.getClassName(), "double precision",
            Datatypes.BasicDatatype.Integer.getClassName(), "integer",
            Datatypes.BasicDatatype.Long.getClassName(), "bigint",
            Datatypes.BasicDatatype.String.getClassName(), "varchar",
            Datatypes.BasicDatatype.UUID.getClassName(), "uniqueidentifier"
    ));

    /**
     * Every temporal kind maps to the same datetime column type, so TIMESTAMP, DATE and TIME are
     * not told apart when a column is created.
     */
    private static final Map<String, String> temporalTypes = Collections.unmodifiableMap(aMap(
            EntityAttribute.TemporalType.TIMESTAMP.getId(), "datetime",
            EntityAttribute.TemporalType.DATE.getId(), "datetime",
            EntityAttribute.TemporalType.TIME.getId(), "datetime"
    ));

    /**
     * Unlike javaTypes, this map is keyed by the datatype label, and each value is a SQL
     * expression used verbatim as a default. Labels missing here make getDefaultValue return null.
     */
    private static final Map<String, String> defaultValues = Collections.unmodifiableMap(aMap(
            Datatypes.BasicDatatype.Boolean.getLabel(), "0",
            Datatypes.BasicDatatype.ByteArray.getLabel(), "''",
            Datatypes.BasicDatatype.Date.getLabel(), "convert (date, current_timestamp)",
            Datatypes.BasicDatatype.DateTime.getLabel(), "current_timestamp",

            Datatypes.BasicDatatype.BigDecimal.getLabel(), "0",
            Datatypes.BasicDatatype.Double.getLabel(), "0",
            Datatypes.BasicDatatype.Integer.getLabel(), "0",
            Datatypes.BasicDatatype.Long.getLabel(), "0",

            Datatypes.BasicDatatype.String.getLabel(), "''",
            Datatypes.BasicDatatype.Time.getLabel(), "convert (time, current_timestamp)",
            Datatypes.BasicDatatype.UUID.getLabel(), "newid()"
    ));

    /**
     * Each inner list is one group of names treated as the same column type. getSqlTypeSynonyms
     * returns the first group that contains a name, and typeChanged uses that group to decide
     * whether a column really changed.
     */
    private static final List<List<String>> mappingTypesSynonyms = Arrays.asList(
            Arrays.asList("tinyint", "boolean", "bit"),
            Arrays.asList("image", "binary varying", "varbinary", "binary varying", "varbinary(max)", "timestamp", "rowversion", "binary"),
            Arrays.asList("datetime", "datetime2", "datetimeoffset", "smalldatetime", "date", "time"),
            Arrays.asList("character", "char", "nchar"),
            Arrays.asList("decimal", "dec", "numeric", "money", "smallmoney"),
            Arrays.asList("double precision", "float", "real"),
            Arrays.asList("int4", "int", "integer", "int identity", "smallint"),
            Arrays.asList("bigint", "long", "long identity", "bigint identity"),
            Arrays.asList("character varying", "varchar", "nvarchar", "text", "varchar(max)", "nvarchar(max)", "ntext"),
            Arrays.asList("uniqueidentifier", "uuid")
    );

    /**
     * Column types whose values the server fills in by itself, exposed through
     * getAutomaticallyGeneratedTypes.
     */
    private static final List<String> automaticallyGeneratedType = Arrays.asList("rowversion", "timestamp");

    /**
     * One dialect instance, shared by every generator of this class.
     */
    private static final DbDialect DB_DIALECT = new MssqlDbDialect();

    public MssqlDdlGenerator(Project project, DbManager dbManager, DdlLoader ddlLoader, StudioProject studioProject) {
        super(project, dbManager, ddlLoader, studioProject);
    }

    private static Map<String, List<String>> initConvertibleTypes() {
        return new HashMap<>();
    }

    /**
     * Arguments are read as alternating key and value. An odd count makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    private static Map<String, String> aMap(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Override
    public Collection<String> getSqlTypeSynonyms(String sqlTypeId) {
        // Matching is exact and case-sensitive, so "nvarchar" returns the varchar group but
        // "NVARCHAR" returns an empty list.
        for (Collection synonyms : mappingTypesSynonyms) {
            if (synonyms.contains(sqlTypeId)) {
                return synonyms;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public Map<String, String> getJavaTypes() {
        // Builds a fresh copy on each call rather than changing the shared static map, so the
        // setting can differ between projects.
        if (projectConfigState.useNvarcharForMssql) {
            Map<String, String> map = new HashMap<>(javaTypes);
            map.put(Datatypes.BasicDatatype.String.getClassName(), "nvarchar");
            return Collections.unmodifiableMap(map);
        } else {
            return javaTypes;
        }
    }

    @Override
    public Map<String, String> getTemporalTypes() {
        return temporalTypes;
    }

    @Override
    public List<String> getAutomaticallyGeneratedTypes() {
        return automaticallyGeneratedType;
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        // The inherited mapping wins when it gives a non-blank type. Otherwise the attribute's
        // class name is looked up, and when both fail an exception names the datatype, entity and
        // attribute.
        String mappedType = super.getMappedType(entity, attribute);
        if (StringUtils.isNotBlank(mappedType)) {
            return mappedType;
        }

        Datatype type = attribute.getType();
        mappedType = getMappedType(type.getClassName());
        if (!Strings.isNullOrEmpty(mappedType)) return mappedType;

        throw new RuntimeException(String.format("Cannot map to SQL type: %s of %s#%s", type.getFqn(),
                entity.getFqn(), attribute.getName()));
    }

    @Override
    protected String generateDropIndex(String tableName, String indexName) {
        // Only the index name is upper-cased; the table name is used exactly as passed.
        return String.format("drop index %s on %s ^", indexName.toUpperCase(), tableName);
    }

    @Override
    protected String getParams(Entity entity, EntityAttribute attribute, boolean includeNotNull) {
        // Id and class attributes skip all of the length, enum and not-null handling below.
        if (attribute.isId() || attribute.isClass()) return getPrimaryKeyDefinitionParams(attribute);

        StringBuilder params = new StringBuilder();
        // String and char columns get their length in parentheses, for example "(255)". When
        // getColumnLength returns null they get "(max)" instead.
        if ((Datatypes.BasicDatatype.String == attribute.getType()) ||
                Datatypes.CharDatatype.VALUE.equals(attribute.getType())) {
            Integer len = getColumnLength(entity, attribute);
            if (len != null) {
                params.append('(').append(len).append(')');
            } else {
                params.append("(max)");
            }
        } else if (attribute.isEnum()) {
            // Only string-backed enums get a length, taken from the project setting. Other enums
            // get no parameters here.
            if (((Enum) attribute.getType()).getType() == Enum.Type.String) {
                params.append("(").append(projectConfigState.stringEnumsColumnLength).append(")");
            }
        }
        // Called for every attribute that reaches this point, after any length has been appended
        // to the same builder.
        processBigDecimalParams(attribute, params);
        // " not null" is appended only when the attribute is mandatory and the caller asked for
        // it.
        if (attribute.isMandatory() && includeNotNull) {
            params.append(" not null");
        }
        return params.toString();
    }

    @Override
    protected GeneratedScript generateDropTable(DatabaseMetaData dbMetaData, String schemaName, String tableName) {
        StringBuilder stringBuilder = new StringBuilder();
        List<DdlGenerator.ConstraintScript> constraintScripts = new ArrayList<>();

        // Foreign keys of the table are looked up first and returned as a separate DROP constraint
        // script, with the drop table statement kept as the main script.
        DdlGenerator.ConstraintScript dropConstraintScript = generateDropConstraints(tableName);
        if (dropConstraintScript != null) {
            constraintScripts.add(dropConstraintScript);
        }
        stringBuilder.append(String.format("drop table %s ^", wrapTableInQuotesIfNeeded(tableName)));

        return new GeneratedScript(stringBuilder.toString(), constraintScripts);
    }

    /**
     * Opens its own connection and lists the table's foreign keys in the main database's catalog,
     * emitting one drop statement per key.
     */
    protected DdlGenerator.ConstraintScript generateDropConstraints(String tableName) {
        StringBuilder result = new StringBuilder();

        String dbName = studioProject.getMainDbProperties().getDatabaseName();
        try (
                Connection conn = dbManager.getConnection();
                PreparedStatement stmt = conn.prepareStatement("select CONSTRAINT_NAME " +
                        "from INFORMATION_SCHEMA.TABLE_CONSTRAINTS " +
                        "where CONSTRAINT_CATALOG = ? " +
                        "and TABLE_NAME = ? " +
                        "and CONSTRAINT_TYPE = 'FOREIGN KEY';")
        ) {
            stmt.setString(1, dbName);
            stmt.setString(2, tableName);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Constraint names are upper-cased before the drop statement is built.
                    result.append(getDropConstraintStatement(tableName, rs.getString("CONSTRAINT_NAME").toUpperCase()));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // Returns null rather than an empty script, so generateDropTable adds nothing when the
        // table has no foreign keys.
        if (result.length() > 0) {
            return new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.DROP, result.toString());
        }

        return null;
    }

    @SneakyThrows
    @Override
    public Collection<String> getDropColumnIndexNames(DatabaseMetaData metaData, String schema,
                                                      String tableName, @Nullable String columnName) {
        // the connection belongs to the caller's metadata and stays open
        Connection connection = metaData.getConnection();
        // LinkedHashSet keeps the query's row order and removes names returned more than once.
        Set<String> indexes = new LinkedHashSet<>();

        // Finds every index that covers the column on a table with this name. The match is on the
        // object name only, with no schema filter.
        try (PreparedStatement stmt = connection.prepareStatement("select distinct i.name, i.is_unique " +
                "from sys.indexes i " +
                "  join sys.index_columns ic on i.index_id = ic.index_id and ic.object_id = i.object_id " +
                "  join sys.all_columns c on ic.column_id = c.column_id and c.object_id = ic.object_id " +
                "  join sys.all_objects t on c.object_id = t.object_id and i.object_id = t.object_id " +
                "where t.name = ? and c.name = ?")) {
            stmt.setString(1, tableName);
            stmt.setString(2, columnName);
            try (ResultSet res = stmt.executeQuery()) {
                while (res.next()) {
                    String indexName = res.getString("NAME").toUpperCase();
                    // A unique index is left out when its upper-cased name starts with "IDX_" plus
                    // the upper-cased namespace. For namespace "app", a unique "IDX_APP_CODE" is
                    // skipped, while any non-unique index is kept whatever its name.
                    if (res.getInt("IS_UNIQUE") != 1 ||
                            !indexName.startsWith("IDX_" + studioProject.getNamespace().toUpperCase())) {
                        indexes.add(indexName);
                    }
                }
            }
        }

        return indexes;
    }

    @SneakyThrows
    @Override
    public Collection<String> getDropColumnConstraintNames(DatabaseMetaData metaData, String schema,
                                                           String tableName, @Nullable String columnName) {
        // the connection belongs to the caller's metadata and stays open
        Connection connection = metaData.getConnection();
        // One set collects the results of both queries below, so a name found by both appears
        // once, in first-seen order.
        Set<String> constraints = new LinkedHashSet<>();

        String dbName = studioProject.getMainDbProperties().getDatabaseName();

        // Constraint usage rows scoped to the main database's catalog, the table and the column.
        try (PreparedStatement stmt = connection.prepareStatement("select * " +
                "from INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE " +
                "where CONSTRAINT_CATALOG = ? " +
                "and TABLE_NAME = ? " +
                "and COLUMN_NAME = ?;")) {
            stmt.setString(1, dbName);
            stmt.setString(2, tableName);
            stmt.setString(3, columnName);

            try (ResultSet res = stmt.executeQuery()) {
                while (res.next()) {
                    constraints.add(res.getString("CONSTRAINT_NAME"));
                }
            }
        }

        // Default constraints are looked up in sys.default_constraints in this second query,
        // joined to the column by parent object and column id.
        try (PreparedStatement stmt = connection.prepareStatement("select dc.NAME " +
                "from sys.TABLES t " +
                "inner join sys.DEFAULT_CONSTRAINTS dc on t.OBJECT_ID = dc.PARENT_OBJECT_ID " +
                "inner join sys.COLUMNS c on dc.PARENT_OBJECT_ID = c.OBJECT_ID and c.COLUMN_ID = dc.PARENT_COLUMN_ID " +
                "where t.NAME = ? and c.NAME = ?;")) {
            stmt.setString(1, tableName);
            stmt.setString(2, columnName);

            try (ResultSet res = stmt.executeQuery()) {
                while (res.next()) {
                    constraints.add(res.getString("NAME"));
                }
            }
        }

        return constraints;
    }

    @Override
    public GeneratedScript generateDropColumn(String tableName, String columnName) {
        // Both names are required, because each is interpolated directly into SQL and into the
        // catalog queries.
        if (Strings.isNullOrEmpty(tableName) || Strings.isNullOrEmpty(columnName)) {
            throw new IllegalArgumentException("Table and column names cannot be null or empty");
        }

        // The live database is queried before the drop statement is built. The result is always
        // wrapped in a DROP ConstraintScript, even when it is an empty string.
        String constraintScript = generateDropColumnConstraints(tableName, columnName);
        String dropColumnScript = String.format("alter table %s drop column %s ^", tableName, wrapColumnInQuotesIfNeeded(columnName));

        return new GeneratedScript(dropColumnScript, new DdlGenerator.ConstraintScript(DdlGenerator.ScriptAction.DROP, constraintScript));
    }

    private String generateDropColumnConstraints(String tableName, String columnName) {
        StringBuilder stringBuilder = new StringBuilder();

        // The connection is closed when this block ends, after both lookups have reused it through
        // the metadata they receive.
        try (Connection connection = dbManager.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String namespace = DbManager.getDefaultSchema(studioProject);

            // Index drops are written before constraint drops. Index names are already upper-cased
            // by getDropColumnIndexNames, while constraint names are upper-cased here.
            getDropColumnIndexNames(metaData, namespace, tableName, columnName)
                    .forEach(index -> stringBuilder.append(String.format("drop index %s on %s ^\n", index, tableName)));
            getDropColumnConstraintNames(metaData, namespace, tableName, columnName)
                    .forEach(fgn -> stringBuilder.append(getDropConstraintStatement(tableName, fgn.toUpperCase())));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return stringBuilder.toString();
    }

    @Override
    protected String processDbColumnForAddScript(String dbColumn) {
        // Column names are passed to add scripts unchanged.
        return dbColumn;
    }

    @Override
    protected String generateAddColumn(Entity entity, EntityAttribute attribute, String dbColumn) {
        Preconditions.checkNotNullArgument(entity.getTable(), "Table not found for " + entity.getFqn());
        StringBuilder script = new StringBuilder();
        // Embedded attributes expand into several columns through the helper, so no single alter
        // statement is written for them.
        if (!attribute.isEmbedded()) {
            // The column definition gets not-null here only when the attribute is both mandatory
            // and class-typed.
            boolean notNull = attribute.isMandatory() && attribute.isClass();
            // A blank dbColumn falls back to the attribute's own manipulation column.
            String column = StringUtils.isBlank(dbColumn) ? attribute.getDdlManipulationColumn() : dbColumn;
            script.append(String.format("alter table %s add %s ^",
                    entity.getDdlManipulationTable(),
                    getColumnDefinition(entity, attribute, DbIdentifierHelper.columnToUpperCase(column), notNull)));
            processScriptAddingMandatoryColumn(script, entity, attribute, column);
        } else {
            script.append(getAddColumnsForEmbeddedAttrStatements(entity, attribute, Collections.emptyList()));
        }
        return script.toString();
    }

    @Override
    public String generateAddColumn(String tableName, String columnName, Datatype attributeDatatype, boolean isMandatory) {
        // Only the base type is used, with no length or precision. Mandatory (T, C, Integer) gives
        // "alter table T add C integer not null ^", and non-mandatory gives "alter table T add C
        // integer ^".
        String sqlType = getMappedType(attributeDatatype.getClassName());
        return String.format("alter table %s add %s %s %s^", tableName, columnName, sqlType, isMandatory ? "not null " : "");
    }

    @Override
    protected String generateAlterColumnTypeWithLength(Entity entity, EntityAttribute attribute, String sqlType, String dbName) {
        Integer len = getColumnLength(entity, attribute);
        // A length of 0 is treated like a missing one, so both produce "(max)", while 100 produces
        // "(100)".
        len = (len == null || len == 0) ? null : len;
        String strLen = len == null ? "max" : len.toString();
        return String.format("alter table %s alter column %s %s(%s) ^", entity.getDdlManipulationTable(), getColumnName(attribute, dbName), sqlType, strLen);
    }

    @Override
    protected String generateAlterColumnDecimal(Entity entity, EntityAttribute attribute, String sqlType, String dbName) {
        // Precision and scale inside the parentheses come from getDecimalParams.
        return String.format("alter table %s alter column %s %s(%s) ^", entity.getDdlManipulationTable(), getColumnName(attribute, dbName),
                sqlType, getDecimalParams(entity, attribute));
    }

    @Override
    protected String generateAlterColumnType(Entity entity, EntityAttribute attribute, String sqlType, String dbName) {
        return String.format("alter table %s alter column %s %s ^", entity.getDdlManipulationTable(), getColumnName(attribute, dbName), sqlType);
    }

    @Override
    protected String generateAlterColumnMandatory(String tableName, String dbName, String sqlType, boolean isMandatory) {
        // When the column is not mandatory, an empty string is placed after the type.
        return String.format("alter table %s alter column %s %s %s ^", tableName, dbName, sqlType,
                isMandatory ? "not null" : "");
    }

    @Override
    protected String generateAlterColumnMandatoryStatement(Entity entity, EntityAttribute attribute, String column) {
        String stmt = "";
        // Id attributes yield an empty statement, so their columns are never altered by this
        // method.
        if (!attribute.isId()) {
            stmt = String.format("alter table %s alter column %s ^", entity.getDdlManipulationTable(),
                    getColumnDefinition(entity, attribute, column, true));
        }
        return stmt;
    }

    @Override
    public String getDefaultValue(String attributeDatatypeLabel) {
        // Returns null for any label not in defaultValues.
        return defaultValues.get(attributeDatatypeLabel);
    }

    @Override
    public String generateRenameTable(String oldName, String newName) {
        // Both names are wrapped as string literals and passed to sp_rename.
        return String.format("sp_rename '%s', '%s' ^\n", oldName, newName);
    }

    @Override
    public String generateRenameColumn(String tableName, String oldName, String newName) {
        // The old name is qualified with the table, and the 'COLUMN' argument tells sp_rename to
        // rename a column.
        return String.format("exec sp_rename '%s.%s', '%s', 'COLUMN' ^\n", tableName, oldName, newName);
    }

    @Override
    protected boolean precisionChanged(EntityAttribute attribute, int existedPrecision, String dbType) {
        // Only BigDecimal attributes can report a precision change.
        if (attribute.getType() != Datatypes.BasicDatatype.BigDecimal) {
            return false;
        }
        int precision = attribute.getPrecision();
        // money and smallmoney have fixed precisions (19 and 10), so the stored precision is
        // ignored and the attribute is compared with those values.
        if ("money".equals(dbType)) {
            return precision != 19;
        }
        if ("smallmoney".equals(dbType)) {
            return precision != 10;
        }
        // Existing 10 against attribute 12 reports a change, and existing 18 against attribute 0
        // does not. That pairing is the only exception to a plain inequality.
        return existedPrecision != precision && (existedPrecision != 18 || precision != 0);
    }

    @Override
    protected boolean scaleChanged(Entity entity, EntityAttribute attribute, int existedScale, String dbType) {
        if (attribute.getType() != Datatypes.BasicDatatype.BigDecimal) {
            return false;
        }
        int scale = attribute.getScale();
        // Both money types store scale 4, so any other attribute scale is a change.
        if ("money".equals(dbType) || "smallmoney".equals(dbType)) {
            return scale != 4;
        }
        // When the existing scale is -84 or lower, a change is reported only if the attribute
        // scale is 0. Otherwise any difference counts, for example existing 2 against attribute 4.
        return existedScale != scale && (existedScale > -84 || scale == 0);
    }

    @Override
    protected String generatePrimaryKey(Entity entity) {
        // Escape quotes are trimmed before the name is upper-cased. UUID ids get a nonclustered
        // key, and every other id type gets a plain primary key.
        String idColumnNoQuotes = DbIdentifierHelper.trimEscapeQuotes(getPrimaryKeyColumn(entity), false);
        if (IdType.UUID == IdTypeHelper.getIdType(entity)) {
            return String.format("primary key nonclustered (%s)", DbIdentifierHelper.columnToUpperCase(idColumnNoQuotes));
        } else {
            return String.format("primary key (%s)", DbIdentifierHelper.columnToUpperCase(idColumnNoQuotes));
        }
    }

    @Override
    public String generatePrimaryKeyConstraint(Entity entity, boolean withAlterColumn) {
        // The id attribute must exist, since its column name and definition are both needed.
        EntityAttribute idAttr = EntityDesignHelper.getIdAttribute(entity);
        Preconditions.checkNotNullArgument(idAttr, "Id attribute not found. Entity: " + entity.getFqn());
        String idColumnNoQuotes = DbIdentifierHelper.trimEscapeQuotes(entity.getColumnName(idAttr), false);
        String table = entity.getDdlManipulationTable();
        String alterColumnNotNull = "";
        // Identity ids never get the alter column prefix. Other id types get it only when
        // withAlterColumn is true.
        if (!IdTypeHelper.isIdentityIdType(entity)) {
            alterColumnNotNull = withAlterColumn ? String.format("alter table %s alter column %s", table,
                    getColumnDefinition(entity, idAttr, idColumnNoQuotes, true)) + " not null ^\n" : "";
        }
        if (IdType.UUID == IdTypeHelper.getIdType(entity)) {
            // The constraint is named "PK_" followed by the upper-cased
            // convertToClearValidIdentifier of the table name. The nonclustered choice again
            // depends on the UUID id type.
            return alterColumnNotNull + String.format("alter table %1$s add constraint PK_%2$s primary key nonclustered (%3$s)^", table,
                    DbIdentifierHelper.convertToClearValidIdentifier(table).toUpperCase(), idColumnNoQuotes);

        } else {
            return alterColumnNotNull + String.format("alter table %1$s add constraint PK_%2$s primary key (%3$s)^", table,
                    DbIdentifierHelper.convertToClearValidIdentifier(table).toUpperCase(), idColumnNoQuotes);
        }
    }

    @Override
    public boolean typeChanged(EntityAttribute attribute, String oldType, String mappedType, int oldLength) {
        boolean typeChanged = true;
        // With old type "char", mapped type "varchar" and length 10, the result is false. With
        // length 1 the check falls through to the synonym groups, where the char group lacks
        // "varchar", so the result is true.
        if (("char".equals(oldType) || "nchar".equals(oldType))
                && ("varchar".equals(mappedType) || "nvarchar".equals(mappedType))
                && oldLength > 1) {
            //generated scripts use VARCHAR or NVARCHAR for strings, so char and nchar columns longer than 1 are not treated as changed.
            typeChanged = false;
        }

        if (typeChanged) {
            // An old type found in no group returns an empty list, so any mapped type counts as
            // changed. "int" against "integer" shares a group and does not.
            typeChanged = !getSqlTypeSynonyms(oldType).contains(mappedType);
        }
        return typeChanged;
    }

    @Override
    protected boolean isConvertibleType(String fromType, String toType) {
        List<String> typesTo = convertibleTypes.get(fromType);
        // A type with no entry in convertibleTypes is never convertible.
        return typesTo != null && typesTo.contains(toType);
    }

    @Override
    public String generateSequence(String seqName, long startValue, long incrementBy) {
        // Sequences are built as tables with a bigint identity column. Start 1 and increment 1
        // give "create table NAME (ID bigint identity(1,1), CREATE_TS datetime);".
        return String.format("create table %s (ID bigint identity(%d,%d), CREATE_TS datetime);",
                seqName.toUpperCase(), startValue, incrementBy);
    }

    @Override
    public String sequenceExistsSql(String seqName) {
        // Existence is checked by upper-cased table name in INFORMATION_SCHEMA.TABLES, since
        // generateSequence creates a table.
        return String.format("select * from INFORMATION_SCHEMA.TABLES where TABLE_NAME = '%s'", seqName.toUpperCase()) + " ;";
    }

    @Override
    public String deleteSequenceSql(String seqName) {
        // A null name is not rejected; it produces the text "drop table null ;".
        return "drop table " + (seqName != null ? seqName.toUpperCase() : null) + " ;";
    }

    @Override
    public Integer getMaxVarcharLength(String sqlType) {
        // Matching is exact and lower-case. The n-prefixed character types report 1073741823, and
        // every other type reports Integer.MAX_VALUE.
        List<String> largeTypes = Arrays.asList("nchar","nvarchar","ntext");
        if (largeTypes.contains(sqlType)) {
            return 1073741823;
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public DbDialect getDbDialect() {
        return DB_DIALECT;
    }

    @Nullable
    @Override
    public EntityAttribute.TemporalType getTemporalType(String sqlType) {
        // "date" and "time" are matched case-insensitively. Any other type the base class
        // recognizes as temporal is reported as TIMESTAMP.
        if ("date".equalsIgnoreCase(sqlType)) {
            return EntityAttribute.TemporalType.DATE;
        } else if ("time".equalsIgnoreCase(sqlType)) {
            return EntityAttribute.TemporalType.TIME;
        } else {
            EntityAttribute.TemporalType type = super.getTemporalType(sqlType);
            return type == null ? null : EntityAttribute.TemporalType.TIMESTAMP;
        }
    }

    @Override
    protected String getLongIdentityType() {
        // This name also sits in the bigint synonym group, so typeChanged treats "bigint identity"
        // and "bigint" as the same type.
        return "bigint identity";
    }

    @Override
    protected String getIntegerIdentityType() {
        // Grouped with "int" and "integer" in mappingTypesSynonyms, so an identity int column is
        // not reported as changed.
        return "int identity";
    }

    @Override
    public Collection<String> getNoParameterTypes() {
        // Types that take no length or precision parameters. The list includes the identity names
        // and aliases such as "boolean" and "uuid" from the synonym groups.
        return Arrays.asList("tinyint", "boolean", "image", "rowversion", "timestamp", "binary", "datetime",
                "datetime2", "datetimeoffset", "smalldatetime", "date", "time", "double precision", "float", "real",
                "int4", "int", "integer", "int identity", "smallint", "bigint", "long", "long identity",
                "bigint identity", "uniqueidentifier", "uuid");
    }
}
