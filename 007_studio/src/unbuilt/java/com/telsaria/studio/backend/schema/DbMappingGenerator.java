/*
 * Turns the tables of a database schema, read through JDBC DatabaseMetaData, into DbTable entity
 * models with attributes, base entity parents, status codes, composite key classes and
 * associations. The caller must call setPackageName first. generate then maps each table in turn:
 * it checks the table, reads its keys, picks a base entity, turns columns into attributes and
 * marks system and audit columns. Only after every table has a class name does it turn foreign key
 * columns into associations. Class names are made unique across the project. Attribute names are
 * made unique within each table. Embeddable key classes built for composite primary keys are kept
 * in compositeKeyEntities until getCompositeKeyEntities reads them.
 */
package com.telsaria.studio.backend.schema;

import com.telsaria.studio.backend.db.ColumnType;
import com.telsaria.studio.backend.db.ColumnTypes;
import com.telsaria.studio.backend.db.EntityUtils;
import com.telsaria.studio.backend.db.dialect.DbDialect;
import com.telsaria.studio.backend.db.dialect.DbSchemaInfo;
import com.telsaria.studio.backend.project.ProjectUtils;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.Constants;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.BaseViewConfig;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.CollectionType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.ModelAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.StatusCode;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.descriptor.EntityDescriptor;
import com.telsaria.studio.common.model.descriptor.ModuleDescriptor;
import com.telsaria.studio.common.model.mapping.JoinColumnDef;
import com.telsaria.studio.common.model.mapping.JoinTableDef;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

/**
 * Maps DB table/columns to corresponding model entity/attributes.
 */
public class DbMappingGenerator  {

    /**
     * Supplies the key reader, project, dialect, settings, naming rules and system attribute
     * lookup used throughout.
     */
    private final EntitySqlScriptGenerator context;
    private final DbType dbType;
    /**
     * Class names of the types allowed for a single-column primary key; any other mapped type
     * gives UNSUPPORTED_PK_TYPE.
     */
    private final static List<String> supportedIdTypes = Arrays.asList(
            AttributeType.Integer.getClassName(),
            AttributeType.Long.getClassName(),
            AttributeType.String.getClassName(),
            AttributeType.UUID.getClassName()
    );

    /**
     * Schema pattern derived from the DB settings and passed to every metadata query.
     */
    private final String schemaPattern;

    private final DbProperties dbSettings;

    private DatabaseMetaData metaData;

    /**
     * Tables to be mapped by generate; allTables adds the external tables so that findTable can
     * resolve foreign key targets that are not being mapped here.
     */
    private List<DbTable> tables;
    private List<DbTable> allTables;
    private String packageName;

    private final DbSchemaInfo keyReader;
    private final Project project;
    private final DbDialect typeMapper;

    private final BaseViewConfig module;

    /**
     * Seeded with existing project entity names and named external tables, so a generated class
     * name that clashes gets a numeric suffix.
     */
    private final Set<String> usedClassNames = new HashSet<>();
    /**
     * Cleared and reseeded with reserved names before each table, so attribute names only need to
     * be unique within one entity.
     */
    private final Set<String> usedAttributeNames = new HashSet<>();

    /**
     * Embeddable key entities keyed by their class name; the LinkedHashMap keeps creation order
     * for getCompositeKeyEntities.
     */
    private final Map<String, DbTable> compositeKeyEntities = new LinkedHashMap<>();


    public DbMappingGenerator(DatabaseMetaData metaData,
                              EntitySqlScriptGenerator context,
                              List<DbTable> tables,
                              List<DbTable> externalTables) {
        this.metaData = metaData;
        this.context = context;
        this.keyReader = context.connections;
        this.project = context.project;
        this.typeMapper = context.dialect;
        this.dbSettings = context.getDbProperties();
        this.tables = tables;

        // Copies into a new list so adding the external tables leaves the caller's list untouched.
        this.allTables = new ArrayList<>(tables);
        this.allTables.addAll(externalTables);

        this.schemaPattern = DbSchemaInfo.getSchemaPattern(dbSettings);
        this.module = project.getModule(BaseViewConfig.class);
        for (Entity entity : project.getEntities()) {
            usedClassNames.add(entity.getClassName());
        }
        for (DbTable externalTable : externalTables) {
            // External tables with a blank class name add nothing to the used names.
            if (StringUtils.isNotBlank(externalTable.getClassName())) {
                usedClassNames.add(externalTable.getClassName());
            }
        }
        dbType = dbSettings.getType();
    }

    public void generate() {
        for (DbTable table : tables) {
            // Runs before each mapTable because toJavaName draws attribute names from this set.
            usedAttributeNames.clear();
            usedAttributeNames.addAll(Constants.RESERVED_ATTRIBUTE_NAMES);
            mapTable(table);
        }

        // foreign keys mapping requires all tables mapping
        mapForeignKeys();
    }

    /**
     * Must be called before generate, because initEntityNames and addCompositeKeyEntity build
     * class references and the key package from this value.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    // --------------------------- Foreign keys mapping -----------------------------

    private void mapForeignKeys() {
        // Tables with no imported keys are skipped. Multi-column constraints are merged first, so
        // the per-column pass then sees only single-column keys.
        for (DbTable table : tables) {
            Set<ForeignKey> keys = table.getImportedKeys();
            if (keys.isEmpty()) {
                continue;
            }

            mergeDuplicateForeignKeys(table, keys);

            // Each attribute whose column is a foreign key column becomes a MANY_TO_ONE reference;
            // other attributes are left as they are.
            for (Attribute attr : table.getAttributes()) {
                mapForeignKeyAttribute(table, attr, keys, attr.getColumn());
            }
        }
    }

    /**
     * Groups imported keys by constraint name. A constraint spanning several columns is replaced
     * by one lazy MANY_TO_ONE attribute that carries all its join columns. For example, a
     * constraint over REGION and CUST_NO yields one association, and the two plain attributes are
     * removed. Keys with a null constraint name are skipped.
     */
    private void mergeDuplicateForeignKeys(DbTable table, Set<ForeignKey> keys) {
        Set<String> processed = new HashSet<>();
        for (ForeignKey key : keys) {
            if (key.fkName == null || processed.contains(key.fkName)) {
                continue;
            }
            processed.add(key.fkName);

            Set<ForeignKey> joinKeys = keys.stream()
                    .filter(it -> Objects.equals(key.fkName, it.fkName))
                    .collect(Collectors.toSet());
            // A single-column constraint is left for mapForeignKeyAttribute.
            if (joinKeys.size() <= 1) {
                continue;
            }

            // Every key in the group belongs to one constraint, so any of them names the
            // referenced table.
            DbTable foreignTable = findTable(joinKeys.iterator().next().pkTable);
            // If the target is unknown or failed to map, the columns stay as plain attributes.
            if (foreignTable == null || foreignTable.hasErrors()) {
                continue;
            }

            // The new attribute has no single column; its columns come from the join column map.
            Attribute newAttribute = new Attribute();
            newAttribute.setName(toJavaName(foreignTable.getClassName(), false));
            newAttribute.setPersistent(true);
            newAttribute.setType(foreignTable);
            newAttribute.setLength(null);
            newAttribute.setMappingType(MappingType.ASSOCIATION);
            newAttribute.setCardinality(Cardinality.MANY_TO_ONE);
            newAttribute.setFetchType(FetchType.LAZY);
            newAttribute.setJoinColumns(toJoinColumns(joinKeys));
            newAttribute.setColumn(null);
            table.getAttributes().add(newAttribute);

            List<Attribute> mergedAttributes = new ArrayList<>();
            for (ForeignKey k : joinKeys) {
                for (Attribute existingAttr : table.getAttributes()) {
                    // Column names are matched case-insensitively. The new attribute itself has a
                    // null column, so it never matches here.
                    if (k.fkColumn != null && k.fkColumn.equalsIgnoreCase(existingAttr.getColumn())) {
                        // The merged reference is mandatory if any of its columns is.
                        if (existingAttr.isMandatory()) {
                            newAttribute.setMandatory(true);
                        }
                        mergedAttributes.add(existingAttr);
                    }
                }
            }

            // Removal is done after the loops so the attribute list is not changed while it is
            // being iterated.
            table.getAttributes().removeAll(mergedAttributes);
        }
    }

    private LinkedHashMap<String, String> toJoinColumns(Set<ForeignKey> joinKeys) {
        // Maps each foreign key column to the referenced primary key column, in the set's
        // iteration order.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (ForeignKey key : joinKeys) {
            map.put(key.fkColumn, key.pkColumn);
        }
        return map;
    }

    // ------------------------------ Table mapping ------------------------------

    private void mapTable(DbTable table) {
        // Checks run in a fixed order: blank name, reserved keyword, clash with an existing
        // entity, clash with a base project. Each failure except the blank name records a status
        // and stops mapping this table. A blank name throws instead.
        String tableName = table.getTable();
        if (StringUtils.isBlank(tableName)) {
            throw new IllegalStateException("Table is empty");
        }

        // A reserved name gets an error status with a message, and the table is not mapped
        // further.
        if (isReservedKeyword(tableName)) {
            table.addStatus(StatusCode.RESERVED_DBMS_KEYWORD,
                    context.settings.getMessage("DbMappingGenerator.reservedTableName", tableName));
            return;
        }

        table.addStatusOnly(StatusCode.OK);

        if (!isTableNameUnique(table)) {
            table.addStatusOnly(StatusCode.DUPLICATE_TABLE_NAME);
            return;
        }

        if (!isTableNameFreeInBaseProject(table)) {
            table.addStatusOnly(StatusCode.DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT);
            return;
        }

        // Stored on the table so mapForeignKeys can use the keys after every table is mapped.
        Set<ForeignKey> importedKeys = readImportedKeys(tableName);
        table.setImportedKeys(importedKeys);

        Pair<String, Set<String>> primaryKeys = keyReader
                .readPrimaryKeys(metaData, schemaPattern, dbSettings, tableName);
        Set<String> idColumns = primaryKeys.second;
        table.getPrimaryKeys().addAll(idColumns);
        table.setPkName(primaryKeys.first);

        // Cases when the key is not a single column. Two key columns that are both foreign keys
        // make a join table, and no entity is built. Several key columns with no dependent tables
        // and no generic ids are migrated to a new UUID key. No key at all gets a new UUID key.
        // Otherwise, without generic ids, the table is marked COMPOSITE_PRIMARY_KEYS and dropped.
        // With generic ids it falls through, and the key columns form an embeddable key class.
        if (idColumns.size() != 1) {
            boolean genericIds = ProjectUtils.supportsGenericIds(project.getBaseProjectsGroup());

            if (idColumns.size() == 2 && mapJoinTable(table, importedKeys, idColumns)) {
                return;
            }

            if (idColumns.size() > 1 && table.getDependentTables().isEmpty() && !genericIds) {
                table.addStatusOnly(StatusCode.MIGRATE_COMPOSITE_PRIMARY_KEY);

                setUuidPrimaryKey(table);

            } else if (idColumns.isEmpty()) {
                table.addStatusOnly(StatusCode.CREATE_NEW_PK);

                setUuidPrimaryKey(table);

            } else if (!genericIds) {
                table.addStatusOnly(StatusCode.COMPOSITE_PRIMARY_KEYS);
                return;
            }
        }

        // With zero or several key columns, id is empty, so only the "id" fallback and the
        // composite branch in mapPrimaryKeyColumns can match key columns.
        String id = idColumns.size() == 1 ? idColumns.iterator().next() : "";

        // Names must be set before columns are mapped, since the composite key class name is
        // derived from the table's class name.
        initEntityNames(table, tableName);
        // When column mapping stops early, system attributes and the instance name are skipped.
        if (!mapPrimaryKeyColumns(table, idColumns, id)) {
            return;
        }

        addSystemAttributes(table);

        // The return value is not used; the call only sets the name pattern when a suitable column
        // exists.
        hasInstanceNameColumn(table);
    }

    private boolean isReservedKeyword(String tableName) {
        // Names listed in the project property freeDbmsKeywords override the dialect's reserved
        // list, compared case-insensitively.
        List<String> freeKeywords = project.getPropertyList("freeDbmsKeywords");
        for (String freeKeyword : freeKeywords) {
            if (freeKeyword.equalsIgnoreCase(tableName)) {
                return false;
            }
        }
        return typeMapper.getKeywords().isReserved(tableName);
    }

    private void setUuidPrimaryKey(DbTable table) {
        // Makes the table extend the UUID base entity and records "id" as a new inherited column
        // with the dialect's UUID type and default. mapPrimaryKeyColumns undoes this when an
        // unconstrained "id" column already exists.
        Entity baseUuidEntity = EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseUuidEntity");

        setParentEntity(table, baseUuidEntity);

        ModelAttribute attr = new ModelAttribute(true,
                typeMapper.getSqlType(table, EntityUtils.getIdAttribute(table)),
                typeMapper.getDefaultValueSql(AttributeType.UUID.getLabel())
        );

        table.getInheritanceSystemAttrInfoMap().put("id", attr);
    }

    private boolean hasInstanceNameColumn(DbTable table) {
        // Checks candidates in this order, and the first match wins: a table with both title and
        // description uses title.
        return useInstanceNameColumn(table, "name")
                || useInstanceNameColumn(table, "title")
                || useInstanceNameColumn(table, "caption")
                || useInstanceNameColumn(table, "label")
                || useInstanceNameColumn(table, "summary")
                || useInstanceNameColumn(table, "description");
    }

    private boolean useInstanceNameColumn(DbTable table, String columnName) {
        Attribute attr = table.findAttribute(columnName);
        if (attr != null) {
            // The pattern is "%s|" followed by the attribute's name, for example "%s|name".
            table.setNamePattern("%s|" + attr.getName());
            return true;
        }
        return false;
    }

    /**
     * Walks all columns of the table. It maps the key column, or an unconstrained "id" column, and
     * sends composite key columns to the key entity. Every other column becomes an attribute. It
     * returns false to stop mapping this table; SQLException is rethrown unchecked.
     */
    @SneakyThrows
    private boolean mapPrimaryKeyColumns(DbTable table, Set<String> idColumns, String id) {
        try (ResultSet cols = metaData.getColumns(null, schemaPattern,
                DbSchemaInfo.toDbObjectName(dbSettings, table.getTable()), "%")) {
            while (cols.next()) {
                String colName = cols.getString("COLUMN_NAME");

                if (StringUtils.isBlank(colName)) {
                    continue;
                }

                // Example: a table with no key constraint but a column named ID matches through
                // the second condition.
                if (id.equals(colName) || ("id".equalsIgnoreCase(colName) && idColumns.isEmpty())) {
                    if (isReservedKeyword(colName)) {
                        table.addStatus(StatusCode.RESERVED_DBMS_KEYWORD,
                                context.settings.getMessage("DbMappingGenerator.reservedColumnName", colName));
                        return false;
                    }

                    // An existing unconstrained id column replaces the planned new UUID key. The
                    // status asks for a constraint, the "id" info is marked as existing with the
                    // column's SQL type, and mapPrimaryKeyType then picks the parent for that
                    // type.
                    if (idColumns.isEmpty()) {
                        table.addStatusOnly(StatusCode.ADD_PK_CONSTRAINT_TO_ID_COLUMN);
                        table.setParent(null);
                        table.removeStatus(StatusCode.CREATE_NEW_PK);

                        ModelAttribute idInfo = table.getInheritanceSystemAttrInfoMap().get("id");
                        if (idInfo != null) {
                            idInfo.setNew(false);
                            idInfo.setValue(null);
                            idInfo.setSqlType(cols.getString("TYPE_NAME").toLowerCase());
                        }
                    }

                    mapPrimaryKeyType(table, colName, cols);
                    mapPrimaryKeyOptions(table, colName, cols);
                    // Stops if mapping the key added an error status to the table.
                    if (table.hasErrors()) {
                        return false;
                    }
                    continue;
                }

                // Only reached when the table kept a composite key, that is with generic ids.
                if (idColumns.size() > 1 && idColumns.contains(colName)) {
                    addCompositeKeyEntity(table, cols);
                    continue;
                }

                // A column named id that is not the key, alongside a different single-column key,
                // blocks mapping.
                if ("id".equalsIgnoreCase(colName)) {
                    table.addStatusOnly(StatusCode.ID_COLUMN_IS_NOT_PK);
                    return false;
                }

                // Columns whose type cannot be mapped still come back as attributes, marked with
                // "unmappedColumn".
                Attribute attr = mapColumnToAttribute(table, cols);
                if (attr != null) {
                    table.getAttributes().add(attr);
                }
            }
            return true;
        }
    }

    private void addCompositeKeyEntity(DbTable table, ResultSet cols) {
        // Example: table class OrderLine gets key class OrderLineCompKey in the package name plus
        // ".key".
        String keyEntityClassName = table.getClassName() + "CompKey";
        // Creation happens only when ColumnTypes.getIdType does not report EMBEDDED for the table.
        // The first call sets the generic id parent, creates the embeddable and adds the embedded
        // "id" attribute; later calls reuse the entity by class name.
        if (ColumnTypes.getIdType(table) != ColumnType.EMBEDDED) {
            table.setParent(EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseGenericIdEntity"));
            DbTable keyEntity = new DbTable();
            keyEntity.setClassName(keyEntityClassName);
            keyEntity.setParent(EntityUtils.getBaseEmbeddableEntity(project));
            keyEntity.setEmbeddable(true);
            String compositeKeyPackage = packageName + ".key";
            keyEntity.setPackageName(compositeKeyPackage);
            keyEntity.setReference(ClassNames.of(compositeKeyPackage, keyEntityClassName).withSuffix(".java"));
            keyEntity.setModule(module);
            keyEntity.setName(project.getNamespace() + "$" + keyEntityClassName);
            keyEntity.setMetaClass(true);
            EntityUtils.initEntity(keyEntity);

            Attribute idAttribute = new Attribute("id", keyEntity, MappingType.EMBEDDED, "", null);
            idAttribute.setId(true);
            idAttribute.setSystem(true);
            idAttribute.setMandatory(true);
            idAttribute.setPersistent(true);
            // "newColumn" set to "NO" marks the attribute as backed by existing columns rather
            // than one to be created.
            idAttribute.getAdditionalProperties().put("newColumn", "NO");
            table.getAttributes().add(idAttribute);

            compositeKeyEntities.put(keyEntityClassName, keyEntity);
        }

        Entity keyEntity = compositeKeyEntities.get(keyEntityClassName);
        Assert.notNull(keyEntity, "Composite key entity is null");

        // Each key column becomes an attribute of the key class. Mandatory is cleared on it.
        Attribute keyAttribute = mapColumnToAttribute(table, cols);
        if (keyAttribute != null) {
            keyAttribute.setMandatory(false);
            keyEntity.getAttributes().add(keyAttribute);
        }
    }

    private boolean isTableNameFreeInBaseProject(DbTable table) {
        // Compares the table name exactly, case-sensitively, with every entity descriptor that
        // base modules declare for the current data store.
        Iterable<ModuleDescriptor> moduleDescriptors = project.getModuleDescriptors();
        for (ModuleDescriptor moduleDescriptor : moduleDescriptors) {
            List<EntityDescriptor> entityDescriptors = moduleDescriptor
                    .getEntityDescriptors(context.getDataStore().getName());
            for (EntityDescriptor descriptor : entityDescriptors) {
                if (Objects.equals(descriptor.getTable(), table.getTable())) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isTableNameUnique(DbTable table) {
        // Compares, case-sensitively, with entities the project already maps in the current data
        // store.
        List<Entity> entities = project.getDataStoreEntities(context.getDataStore());
        for (Entity entity : entities) {
            if (Objects.equals(entity.getTable(), table.getTable())) {
                return false;
            }
        }
        return true;
    }

    private boolean isAutoIncrement(ResultSet cols) throws SQLException {
        // Oracle columns never count as auto-increment; otherwise the JDBC IS_AUTOINCREMENT value
        // must be "YES".
        return dbType != DbType.ORACLE && "YES".equals(cols.getString("IS_AUTOINCREMENT"));
    }

    private void mapPrimaryKeyOptions(DbTable table, String colName, ResultSet cols) throws SQLException {
        // An identity key on SQL Server is flagged unless generic ids are supported.
        if ((dbType == DbType.MSSQL || dbType == DbType.MSSQL_2012)
                && !ProjectUtils.supportsGenericIds(project.getBaseProjectsGroup())
                && isAutoIncrement(cols)) {
            table.addStatusOnly(StatusCode.PK_IS_IDENTITY);
        }

        Entity parentEntity = table.getParent();
        // Example: key column CUSTOMER_NO under an integer-id parent gives the override id to
        // CUSTOMER_NO. String ids are skipped because mapPrimaryKeyType adds their own id
        // attribute, and a null parent gets no override.
        if (!colName.equalsIgnoreCase("id") && parentEntity != null
                && !parentEntity.getFqn().equals("com.telsaria.cuba.core.entity.BaseStringIdEntity")) {
            table.getAttributeOverrides().put("id", colName);
        }
    }

    private void addSystemAttributes(DbTable table) {
        // Without generic ids, the base entity supplies uuid, createTs and createdBy. Each is
        // either taken from an existing column or recorded as a new column; uuid is skipped when
        // the parent already is the UUID entity.
        if (!ProjectUtils.supportsGenericIds(project.getBaseProjectsGroup())) {
            if (!Objects.equals(table.getParent().getFqn(), "com.telsaria.cuba.core.entity.BaseUuidEntity")) {
                mapSystemAttribute("uuid", "UUID", AttributeType.UUID, table, typeMapper.getDefaultValueSql(AttributeType.UUID.getLabel()));
            }
            mapSystemAttribute("createTs", "CREATE_TS", AttributeType.Date, table, context.currentTimestampSql());
            mapSystemAttribute("createdBy", "CREATED_BY", AttributeType.String, table, "'import'");
        }

        // The remaining traits are set only when matching existing columns of the right type are
        // found; nothing is created for them.
        if (addSystemAttribute("version", "VERSION", AttributeType.Integer, table, "0")) {
            table.setVersioned(true);
        }

        if (addSystemAttribute("uuid", "UUID", AttributeType.UUID, table, typeMapper.getDefaultValueSql(AttributeType.UUID.getLabel()))) {
            table.setHasUuid(true);
        }

        if (addAuditPair("createTs", "CREATE_TS", "createdBy", "CREATED_BY", table)) {
            table.setCreatable(true);
        }

        if (addAuditPair("updateTs", "UPDATE_TS", "updatedBy", "UPDATED_BY", table)) {
            table.setUpdatable(true);
        }

        if (addAuditPair("deleteTs", "DELETE_TS", "deletedBy", "DELETED_BY", table)) {
            table.setSoftDelete(true);
        }
    }

    /**
     * Both columns must exist with the right types, or neither is marked. Example: UPDATE_TS
     * without UPDATED_BY leaves the table not updatable.
     */
    private boolean addAuditPair(String name1, String column1, String name2, String column2, DbTable table) {
        Attribute attribute1 = context.findSystemAttribute(name1, column1, AttributeType.Date, table);
        if (attribute1 != null && DbMappingUtils.isOfType(attribute1, AttributeType.Date, null)) {
            Attribute attribute2 = context.findSystemAttribute(name2, column2, AttributeType.String, table);
            if (attribute2 != null && DbMappingUtils.isOfType(attribute2, AttributeType.String, null)) {
                applySystemAttribute(name1, attribute1);
                applySystemAttribute(name2, attribute2);
                return true;
            }
        }
        return false;
    }

    private boolean addSystemAttribute(String name, String column, AttributeType type, DbTable table, String defaultValueSql) {
        // Marks an existing column of the expected type as a system attribute and reports whether
        // one was found.
        Attribute attr = context.findSystemAttribute(name, column, type, table);
        if (attr != null && DbMappingUtils.isOfType(attr, type, null)) {
            applySystemAttribute(name, attr);
            return true;
        }
        return false;
    }

    /**
     * Three outcomes. A matching typed column is moved out of the table's own attributes and
     * recorded as an existing inherited column with its SQL type. A column of the wrong type gives
     * INCORRECT_TYPE_SYSTEM_COLUMN. No column records a new one, with SQL type "?" unless a
     * regular attribute of that name gives one.
     */
    private void mapSystemAttribute(String name, String column, AttributeType type, DbTable table, String defaultValueSql) {
        Attribute systemAttr = context.findSystemAttribute(name, column, type, table);
        if (systemAttr != null && DbMappingUtils.isOfType(systemAttr, type, null)) {
            table.getAttributes().remove(systemAttr);
            table.getInheritanceSystemAttrInfoMap().put(name,
                    new ModelAttribute(false,
                    (String) systemAttr.getAdditionalProperties().get("columnSqlType"), null)
            );

        } else if (systemAttr != null) {
            table.addStatusOnly(StatusCode.INCORRECT_TYPE_SYSTEM_COLUMN);

        } else {
            Attribute regularAttr = table.findAttribute(name);
            String sqlType = regularAttr == null ? "?" : typeMapper.getSqlType(table, regularAttr);
            table.getInheritanceSystemAttrInfoMap()
                    .put(name, new ModelAttribute(true, sqlType, defaultValueSql));
        }
    }

    private void applySystemAttribute(String name, Attribute systemAttr) {
        // Gives the attribute its canonical system name and marks its column as already present.
        systemAttr.setSystem(true);
        systemAttr.setName(name);
        systemAttr.getAdditionalProperties().put("newColumn", "NO");
    }

    /**
     * A two-column key is treated as a join table only if both key columns are its two foreign
     * keys. Every other column must be fillable without a value: it has a default, is
     * auto-increment or has a read-only type. Both referenced tables must also be known.
     * SQLException is rethrown unchecked.
     */
    @SneakyThrows
    private boolean mapJoinTable(DbTable table, Set<ForeignKey> importedKeys, Set<String> idColumns) {
        int keysCount = idColumns.size();
        if (keysCount != 2 || keysCount != importedKeys.size()) {
            return false;
        }

        for (ForeignKey importedKey : importedKeys) {
            // This membership test is case-sensitive, unlike containsColumn below.
            if (!idColumns.contains(importedKey.fkColumn)) {
                return false;
            }
        }

        try (ResultSet cols = metaData.getColumns(null, schemaPattern,
                DbSchemaInfo.toDbObjectName(dbSettings, table.getTable()), "%")) {
            while (cols.next()) {
                String defaultValue = cols.getString("COLUMN_DEF");
                String colName = cols.getString("COLUMN_NAME");
                String typeName = cols.getString("TYPE_NAME").toLowerCase();
                if (defaultValue == null && !containsColumn(importedKeys, colName) &&
                        !isAutoIncrement(cols) && !typeMapper.getReadOnlyTypes().contains(typeName)) {
                    return false;
                }
            }
        }

        // Exactly two keys exist here, and the two attributes are built symmetrically, so set
        // order does not matter.
        Iterator<ForeignKey> iterator = importedKeys.iterator();
        ForeignKey key1 = iterator.next();
        DbTable tbl1 = findTable(key1.pkTable);
        ForeignKey key2 = iterator.next();
        DbTable tbl2 = findTable(key2.pkTable);

        if (tbl1 == null || tbl2 == null) {
            return false;
        }

        table.addStatusOnly(StatusCode.JOIN_TABLE);

        // Example: USER_ROLE with USER_ID to USERS and ROLE_ID to ROLES gives USERS a list of
        // ROLES joined on USER_ID, with ROLE_ID as the inverse column. ROLES gets the mirror list.
        tbl1.getAttributes().add(createManyToManyAttribute(table.getTable(), key1.fkColumn, key2.fkColumn, tbl2));
        tbl2.getAttributes().add(createManyToManyAttribute(table.getTable(), key2.fkColumn, key1.fkColumn, tbl1));

        return true;
    }

    private boolean containsColumn(Set<ForeignKey> importedKeys, String colName) {
        // Case-insensitive match against the foreign key columns.
        for (ForeignKey fk : importedKeys) {
            if (colName.equalsIgnoreCase(fk.fkColumn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both sides are marked as owner. The join column is this side's foreign key column and the
     * inverse join column is the other side's.
     */
    private Attribute createManyToManyAttribute(String table, String primaryKeyColumn, String inverseKeyColumn, DbTable externalTable) {
        Attribute attribute = new Attribute();
        attribute.setName(toJavaName(externalTable.getTable(), false));
        attribute.setType(externalTable);
        attribute.setMappingType(MappingType.ASSOCIATION);
        attribute.setCardinality(Cardinality.MANY_TO_MANY);
        attribute.setCollectionType(CollectionType.List);
        attribute.setOwner(true);
        JoinTableDef joinTable = new JoinTableDef();
        joinTable.setName(table);
        JoinColumnDef joinColumn = new JoinColumnDef();
        joinColumn.setName(primaryKeyColumn);
        joinTable.setJoinColumn(joinColumn);
        JoinColumnDef inverseJoinColumn = new JoinColumnDef();
        inverseJoinColumn.setName(inverseKeyColumn);
        joinTable.setInverseJoinColumn(inverseJoinColumn);
        attribute.setJoinTable(joinTable);
        return attribute;
    }

    /**
     * Case-insensitive search over mapped and external tables; returns the first match, or null.
     */
    @Nullable
    private DbTable findTable(String tableName) {
        for (DbTable dbTable : allTables) {
            if (tableName.equalsIgnoreCase(dbTable.getTable())) {
                return dbTable;
            }
        }
        return null;
    }

    /**
     * Adds one entry per metadata row, so a constraint over several columns gives several entries
     * that share a constraint name. mergeDuplicateForeignKeys regroups them.
     */
    @SneakyThrows
    private Set<ForeignKey> readImportedKeys(String tableName) {
        Set<ForeignKey> keys = new HashSet<>();
        try (ResultSet ikRS = metaData.getImportedKeys(null,
                schemaPattern, DbSchemaInfo.toDbObjectName(dbSettings, tableName))) {
            while (ikRS.next()) {
                String tableTo = ikRS.getString("PKTABLE_NAME");
                String columnTo = ikRS.getString("PKCOLUMN_NAME");
                String columnFrom = ikRS.getString("FKCOLUMN_NAME");
                String fkName = ikRS.getString("FK_NAME");
                keys.add(new ForeignKey(columnTo, tableTo, columnFrom, fkName));
            }
        }
        return keys;
    }

    /**
     * The type is mapped with the identifier flag set. An unsupported type records a status and
     * leaves the parent unchanged. With generic ids, an auto-increment Integer or Long key uses
     * the identity base entity; otherwise the base entity follows the type.
     */
    private void mapPrimaryKeyType(DbTable table, String pkColumnName, ResultSet cols) throws SQLException {
        String sqlType = cols.getString("TYPE_NAME").toLowerCase();
        int size = cols.getInt("COLUMN_SIZE");
        int scale = cols.getInt("DECIMAL_DIGITS");

        AttributeType dataType = typeMapper.toAttributeType(sqlType, size, scale, true);
        if (dataType == null || !supportedIdTypes.contains(dataType.getClassName())) {
            table.addStatusOnly(StatusCode.UNSUPPORTED_PK_TYPE);
            return;
        }

        Entity superClass;
        if (ProjectUtils.supportsGenericIds(project.getBaseProjectsGroup()) && isAutoIncrement(cols)
                && (dataType == AttributeType.Integer || dataType == AttributeType.Long)) {
            superClass = EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
        } else {
            superClass = getBaseEntityClass(dataType);
        }

        // String keys get an explicit id attribute, since the parent does not rename the column.
        // Example: CODE varchar(20) becomes attribute "code" with length "20".
        if (dataType == AttributeType.String) {
            String attrName = toJavaName(pkColumnName, false);
            Attribute attr = new Attribute(attrName, AttributeType.String, MappingType.DATATYPE,
                    pkColumnName, null, String.valueOf(size), false);
            attr.setId(true);
            attr.setSystem(true);
            attr.setPersistent(true);
            attr.setMandatory(true);
            attr.setPersistent(true);
            attr.getAdditionalProperties().put("columnSqlType", typeMapper.getSqlType(table, attr));
            attr.getAdditionalProperties().put("newColumn", "NO");
            table.getAttributes().add(attr);
        }

        setParentEntity(table, superClass);
    }

    /**
     * Keeps parent, parent class name and parent package in step; a null parent clears all three.
     */
    private void setParentEntity(DbTable table, Entity superClass) {
        table.setParent(superClass);
        table.setParentClassName(superClass != null ? superClass.getClassName() : null);
        table.setParentPackage(superClass != null ? superClass.getPackageName() : null);
    }

    /**
     * Base entity for a key type; types other than these four give null.
     */
    @Nullable
    private Entity getBaseEntityClass(AttributeType dataType) {
        switch (dataType) {
            case UUID:
                return EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseUuidEntity");

            case String:
                return EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseStringIdEntity");

            case Long:
                return EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseLongIdEntity");

            case Integer:
                return EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseIntegerIdEntity");

            default:
                return null;
        }
    }

    /**
     * Builds a persistent attribute from the current metadata row; the name comes from toJavaName
     * and is unique within the table. A column named "uuid" is mapped with the identifier flag.
     */
    @Nullable
    @SneakyThrows
    private Attribute mapColumnToAttribute(DbTable table, ResultSet cols) {
        String colName = cols.getString("COLUMN_NAME");
        if (StringUtils.isBlank(colName)) {
            return null;
        }

        Attribute attribute = new Attribute();
        attribute.setPersistent(true);
        attribute.setColumn(colName);
        attribute.setName(toJavaName(colName, false));
        attribute.getAdditionalProperties().put("newColumn", "NO");

        String typeName = cols.getString("TYPE_NAME").toLowerCase();
        if (typeMapper.getReadOnlyTypes().contains(typeName)) {
            attribute.setReadOnly(true);
        }

        attribute.getAdditionalProperties().put("columnSqlType", typeName);

        int displaySize = cols.getInt("COLUMN_SIZE");
        int scale = cols.getInt("DECIMAL_DIGITS");

        AttributeType dataType = typeMapper.toAttributeType(typeName, displaySize, scale, "uuid".equalsIgnoreCase(colName));
        // data type mapping
        if (dataType != null) {
            attribute.setType(dataType);
            attribute.setMappingType(MappingType.DATATYPE);
            if (dataType == AttributeType.BigDecimal) {
                attribute.setPrecision(displaySize);
                attribute.setScale(scale);

            } else if (dataType == AttributeType.String) {
                // Example: if the dialect's maximum for the type is 4000, a size of 4000 gives an
                // empty length and a size of 255 gives "255".
                attribute.setLength(displaySize >= typeMapper.getMaxLength(typeName)
                        ? "" : String.valueOf(displaySize));

            } else if (dataType.getClassName().equals("Date")) {
                TemporalType temporalType = typeMapper.getTemporalType(typeName);
                if (temporalType != null) {
                    attribute.setTemporalType(temporalType);
                    attribute.setType(toDataType(temporalType));
                }
            }
            // Only "NO" makes the attribute mandatory; "YES" or an empty value leaves it optional.
            attribute.setMandatory(cols.getString("IS_NULLABLE").equals("NO"));

        } else {
            table.addStatusOnly(StatusCode.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Unsupported SQL type");
        }

        // checking reserved keywords
        if (attribute.getAdditionalProperties().get("unmappedColumn") == null) {
            if (isReservedKeyword(colName)) {
                table.addStatusOnly(StatusCode.UNMAPPED_COLUMNS);
                attribute.getAdditionalProperties().put("unmappedColumn",
                        context.settings.getMessage("DbMappingGenerator.reservedColumnName", colName));

                // checking excluded columns
            } else if (context.naming.getExcludeMappingColumns().stream()
                    .filter(it -> StringUtils.equalsIgnoreCase(it, colName))
                    .findFirst().isPresent()) {
                table.addStatusOnly(StatusCode.UNMAPPED_COLUMNS);
                attribute.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
            }
        }

        return attribute;
    }

    private AttributeType toDataType(TemporalType temporalType) {
        // Maps each temporal kind to its attribute type; any other value gives null.
        switch (temporalType) {
            case TIMESTAMP:
                return AttributeType.DateTime;

            case DATE:
                return AttributeType.Date;

            case TIME:
                return AttributeType.Time;

            default:
                return null;
        }
    }

    @Nullable
    private ForeignKey findForeignKeyByColumn(Set<ForeignKey> keys, String column) {
        for (ForeignKey key : keys) {
            if (Objects.equals(key.fkColumn, column)) {
                return key;
            }
        }
        return null;
    }

    // returns true if foreign key processed
    private boolean mapForeignKeyAttribute(DbTable table, Attribute attribute, Set<ForeignKey> keys, String column) {
        // Only attributes on a foreign key column are changed. A missing or failed target leaves
        // the column as a plain attribute with a reason.
        ForeignKey key = findForeignKeyByColumn(keys, column);
        if (key == null) {
            return false;
        }

        DbTable externalTable = findTable(key.pkTable);
        if (externalTable == null) {
            table.addStatusOnly(StatusCode.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Referenced table (" + key.pkTable + ") not found");
            return false;
        }

        if (externalTable.hasErrors()) {
            table.addStatusOnly(StatusCode.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Referenced table (" + key.pkTable + ") is not mapped");
            return false;
        }

        // The attribute keeps its column name and becomes a lazy reference, with the length
        // cleared.
        attribute.setType(externalTable);
        attribute.setLength(null);
        attribute.setMappingType(MappingType.ASSOCIATION);
        attribute.setCardinality(Cardinality.MANY_TO_ONE);
        attribute.setFetchType(FetchType.LAZY);

        return true;
    }

    private void initEntityNames(DbTable table, String tableName) {
        // Example: table SALES_ORDER in namespace "app" becomes class SalesOrder, entity name
        // "app$SalesOrder", and a reference to SalesOrder.java in the package.
        String className = toJavaName(tableName, true);
        table.setClassName(className);
        table.setName(project.getNamespace() + "$" + className);
        table.setPackageName(packageName);
        table.setModule(module);
        table.setReference(ClassNames.of(packageName, className).withSuffix(".java"));
        table.setPersistentEntity(true);
    }

    /**
     * Example: CUSTOMER_ORDER_ID loses "_ID", is lowercased because it was all upper case, then
     * split on underscores into "CustomerOrder". As an attribute it becomes "customerOrder". An
     * "id" result skips the uniqueness step; other names get a numeric suffix on clash.
     */
    private String toJavaName(String tableName, boolean isClass) {
        if (StringUtils.isBlank(tableName)) {
            return tableName;
        }
        // The suffix test ignores case, so "order_id" also becomes "order".
        if (tableName.toUpperCase().endsWith("_ID")) {
            tableName = tableName.substring(0, tableName.length() - 3);
        }

        if (tableName.equals(tableName.toUpperCase())) {
            tableName = tableName.toLowerCase();
        }

        StringBuilder sb = new StringBuilder();
        if (tableName.contains("_")) {
            String[] parts = tableName.split("[_]");
            for (String part : parts) {
                if (StringUtils.isNotBlank(part)) {
                    char firstChar = part.charAt(0);
                    sb.append(Character.toUpperCase(firstChar))
                            .append(part.substring(1).toLowerCase());
                }
            }
        } else {
            sb.append(tableName);
        }

        String name = DbMappingUtils.toValidJavaName((isClass ? Character.toUpperCase(sb.charAt(0))
                : Character.toLowerCase(sb.charAt(0))) + sb.substring(1));
        if ("id".equalsIgnoreCase(name)) {
            return name;
        }

        return makeUniqueName(name, isClass ? usedClassNames : usedAttributeNames);
    }

    /**
     * Tries name, then name1, name2 and so on until free. It records the result so later calls
     * avoid it.
     */
    private String makeUniqueName(String name, Set<String> names) {
        String newName = name;
        int i = 1;
        while (names.contains(newName)) {
            newName = name + i;
            i++;
        }
        names.add(newName);
        return newName;
    }

    /**
     * Returns a new list in creation order; call it after generate.
     */
    public List<DbTable> getCompositeKeyEntities() {
        return new ArrayList<>(compositeKeyEntities.values());
    }
}
