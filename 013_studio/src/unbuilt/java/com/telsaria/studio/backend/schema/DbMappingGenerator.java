/*
 * Builds project-model entities from live database tables. For each mapped table it reads primary
 * keys, imported keys and columns through JDBC DatabaseMetaData, records ValidationCode statuses
 * on the DbTable, and fills in the class name, base parent entity, attributes and inherited
 * system-column info. A two-column-key table whose key columns are both foreign keys may instead
 * become a many-to-many attribute on each referenced table. A second pass, run after every table
 * is processed, turns foreign-key columns into many-to-one associations. attributeNames is reset
 * per table, entityClassNames spans the whole run, and setPackageName must precede generate.
 */
package com.telsaria.studio.backend.schema;

import com.telsaria.studio.backend.dbupdate.DbDialect;
import com.telsaria.studio.backend.dbupdate.SchemaManager;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.backend.entity.IdEntities;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.CollectionType;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyKind;
import com.telsaria.studio.common.model.SystemAttribute;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.ValidationCode;
import com.telsaria.studio.common.model.join.JoinColumn;
import com.telsaria.studio.common.model.join.JoinTable;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.NamedItem;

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
 * Class that maps tables and columns from DB to entities of the project model
 */
public class DbMappingGenerator {

    /**
     * Source of the connection provider, project, dialect, messages and system-attribute lookup
     * used throughout the mapping.
     */
    private final EntityDbScriptGenerator context;
    private final DbType dbType;
    /**
     * Class names of the only data types accepted for a single-column primary key;
     * addPrimaryKeyType flags any other type as UNSUPPORTED_PK_TYPE.
     */
    private static final List<String> simpleTypeNames = Arrays.asList(DataType.Integer.getClassName(),
            DataType.Long.getClassName(), DataType.String.getClassName(), DataType.UUID.getClassName());
    private final String schemaName;
    private final DbProperties dataSource;
    /**
     * JDBC metadata of the live connection; the column, imported-key and primary-key queries in
     * this class all go through it.
     */
    private DatabaseMetaData metaData;
    /**
     * Tables to turn into entities; only these are processed and receive foreign-key linking.
     */
    private List<DbTable> tables;
    /**
     * Mapped plus related tables, searched when resolving a foreign key's or join table's
     * referenced table, so a key may point at a table that is not being mapped in this run.
     */
    private List<DbTable> allTables;
    private String packageName;

    private final SchemaManager schemaHelper;
    private final Project model;
    private final DbDialect typeMapper;
    private final GlobalModule module;
    /**
     * Class names already taken by project entities and by named related tables; toEntityName adds
     * each new class name here, so names stay unique over the whole run.
     */
    private final Set<String> entityClassNames = new HashSet<>();
    /**
     * Attribute names taken in the table currently being handled; generate and addForeignKeys
     * reseed it per table with systemAttributes.
     */
    private final Set<String> attributeNames = new HashSet<>();
    /**
     * Embeddable key entities created for composite primary keys, keyed by class name such as
     * OrderLineCompKey, kept in insertion order and returned by getMappedTables.
     */
    private final Map<String, DbTable> compositeKeys = new LinkedHashMap<>();
    /**
     * Names reserved in every table's attribute namespace: a column that would map to one of them
     * gets a numeric suffix from uniqueName, except id, which toEntityName returns unchanged.
     */
    public static final List<String> systemAttributes = Arrays.asList("id", "uuid", "version", "createTs", "createdBy", "updateTs",
            "updatedBy", "deleteTs", "deletedBy");

    /**
     * Pulls collaborators from the generator context and seeds the class-name set with every
     * project entity and each related table that already has a class name, so new entities do not
     * clash with them. The mapped list is kept by reference, while allTables is a new list.
     */
    public DbMappingGenerator(DatabaseMetaData metaData, EntityDbScriptGenerator context, List<DbTable> mappedTables,
                              List<DbTable> relatedTables) {
        this.metaData = metaData;
        this.context = context;
        this.schemaHelper = context.connectionProvider;
        this.model = context.project;
        this.typeMapper = context.sqlBuilder;
        this.dataSource = context.getDbProperties();
        this.tables = mappedTables;
        allTables = new ArrayList<>(mappedTables);
        allTables.addAll(relatedTables);

        this.schemaName = SchemaManager.getDbSchemaName(dataSource);
        this.module = model.getModule(GlobalModule.class);
        for (ClassMetadata e : model.getEntities()) {
            entityClassNames.add(e.getClassName());
        }

        for (DbTable t : relatedTables) {
            if (StringUtils.isNotBlank(t.getClassName())) {
                entityClassNames.add(t.getClassName());
            }
        }
        dbType = dataSource.getType();

    }

    /**
     * Maps the tables and their columns to entities and attributes, then links foreign keys to associations.
     */
    public void generate() {
        // Each table starts from the reserved system names, so attribute names are unique per
        // table while class names stay unique across tables.
        for (DbTable table : tables) {
            attributeNames.clear();
            attributeNames.addAll(systemAttributes);
            processTable(table);
        }
        // Runs after all tables are processed because associations need each referenced table's
        // class name and error status.
        addForeignKeys();
    }

    /**
     * Must be called before generate: setEntityNames uses it for each entity's package and
     * resource path, and composite key classes go into its ".key" subpackage.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Second pass over mapped tables that have imported keys. Multi-column foreign keys are
     * replaced by one association first, which removes their column attributes; remaining
     * attributes whose column matches a single key are then converted in place.
     */
    private void addForeignKeys() {
        for (DbTable table : tables) {
            Set<ForeignKey> importedKeys = table.getImportedKeys();
            if (importedKeys.isEmpty()) {
                continue;
            }
            // Names are unique per table: the system names and the table's own attribute names.
            attributeNames.clear();
            attributeNames.addAll(systemAttributes);
            for (MetaPropertyInfo attribute : table.getAttributes()) {
                attributeNames.add(attribute.getName());
            }
            // Must precede the per-attribute loop: it deletes the columns of multi-column keys, so
            // those columns are not also turned into separate associations.
            addManyToOneAssociations(table, importedKeys);
            for (MetaPropertyInfo attribute : table.getAttributes()) {
                // Matching here is case-sensitive on the column name, unlike the case-insensitive
                // match used when removing multi-column key columns.
                linkForeignKeyAttribute(table, attribute, importedKeys, attribute.getColumn());
            }
        }
    }

    /**
     * Groups imported-key rows by FK_NAME; JDBC returns one row per column, so a name shared by
     * several rows marks a multi-column foreign key. Each such group becomes one lazy many-to-one
     * association typed by the referenced DbTable, with all column pairs as join columns. Keys
     * without a name are ignored, and single-column keys are left for linkForeignKeyAttribute.
     */
    private void addManyToOneAssociations(DbTable table, Set<ForeignKey> importedKeys) {
        // Ensures each key name yields one association even though every row of that key is
        // visited.
        Set<String> processedKeys = new HashSet<>();

        for (ForeignKey key : importedKeys) {
            if (key.fkName == null || processedKeys.contains(key.fkName)) {
                continue;
            }
            processedKeys.add(key.fkName);

            Set<ForeignKey> fkSet = importedKeys.stream()
                    .filter(it -> Objects.equals(key.fkName, it.fkName))
                    .collect(Collectors.toSet());

            if (fkSet.size() <= 1) {
                continue;
            }

            // All rows of one key reference the same table, so the first row's table is used; a
            // table that is unknown or failed mapping gets no association, and its columns stay
            // plain attributes.
            DbTable referenceTable = findTableByName(fkSet.iterator().next().pkTable);
            if (referenceTable == null || referenceTable.hasErrors()) {
                continue;
            }

            MetaPropertyInfo association = new MetaPropertyInfo();
            // Named from the referenced class with a lowered first letter and made unique against
            // this table's attribute names, e.g. class Customer gives customer, or customer1 if
            // that is taken.
            association.setName(toEntityName(referenceTable.getClassName(), false));
            association.setPersistent(true);
            association.setType(referenceTable);
            association.setLength(null);
            association.setMappingType(PropertyKind.ASSOCIATION);
            association.setCardinality(Cardinality.MANY_TO_ONE);
            association.setFetchType(FetchType.LAZY);
            association.setJoinColumns(joinColumnMap(fkSet));
            // The association has no single column; its columns are carried by the join-column
            // map.
            association.setColumn(null);
            table.getAttributes().add(association);

            // Removals are collected and applied after the loops so the attribute list is not
            // changed while being iterated. Columns match ignoring case, and the association
            // becomes mandatory if any replaced column was not nullable.
            List<MetaPropertyInfo> attrToDelete = new ArrayList<>();
            for (ForeignKey foreignKey : fkSet) {
                for (MetaPropertyInfo attr : table.getAttributes()) {
                    if (foreignKey.fkColumn != null && foreignKey.fkColumn.equalsIgnoreCase(attr.getColumn())) {
                        if (attr.isMandatory()) {
                            association.setMandatory(true);
                        }

                        attrToDelete.add(attr);
                    }
                }
            }

            table.getAttributes().removeAll(attrToDelete);
        }
    }

    /**
     * Maps each foreign-key column to the referenced primary-key column, e.g. ORDER_ID to ID and
     * ORDER_NO to NO. Entry order follows the set's iteration order, and a repeated foreign-key
     * column keeps the last mapping.
     */
    private LinkedHashMap<String, String> joinColumnMap(Set<ForeignKey> fkSet) {
        LinkedHashMap<String, String> joinColumns = new LinkedHashMap<>();

        for (ForeignKey fk : fkSet) {
            joinColumns.put(fk.fkColumn, fk.pkColumn);
        }

        return joinColumns;
    }

    /**
     * Validates one table and builds its entity. A reserved name, a table already used by a
     * project entity, or one owned by a base project stops mapping with a status; OK is added
     * before the two uniqueness checks, so duplicates carry both statuses. Keys are read before
     * columns because the primary-key set decides how each column is mapped.
     */
    private void processTable(DbTable table) {
        String tableName = table.getTable();
        // A blank name throws and aborts the whole generate run rather than becoming a status on
        // one table.
        if (StringUtils.isBlank(tableName)) {
            throw new IllegalStateException("Table is empty");
        }

        // Returns before OK is added, so such a table carries only the keyword status.
        if (isReservedDbmsName(tableName)) {
            table.putStatus(ValidationCode.RESERVED_DBMS_KEYWORD,
                    context.messages.getMessage("DbMappingGenerator.reservedTableName", tableName));
            return;
        }

        table.addStatus(ValidationCode.OK);

        if (!isUniqueTable(table)) {
            table.addStatus(ValidationCode.DUPLICATE_TABLE_NAME);
            return;
        }

        if (!isUniqueInBaseGroups(table)) {
            table.addStatus(ValidationCode.DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT);
            return;
        }

        // Stored on the table so addForeignKeys can use them after all tables are mapped.
        Set<ForeignKey> importedKeys = readImportedKeys(tableName);
        table.setImportedKeys(importedKeys);

        Pair<String, Set<String>> pk = schemaHelper.getPrimaryKeys(metaData, schemaName, dataSource, tableName);
        Set<String> pkSet = pk.second;
        table.getPrimaryKeys().addAll(pkSet);
        table.setPkName(pk.first);

        // Tables without exactly one key column: two key columns that are both foreign keys to
        // known tables become a join table and no entity; otherwise, up to platform 6.2, a
        // composite key without dependent tables is flagged for migration and gets a UUID id,
        // while one with dependent tables stops with COMPOSITE_PRIMARY_KEYS. A table with no key
        // gets a new UUID id; on newer platforms a composite key falls through and is mapped as an
        // embedded key.
        if (pkSet.size() != 1) {
            boolean isPlatformAbove62 = VersionUtils.isPlatformAboveSix2(model.getBaseProjectsGroup());
            if (pkSet.size() == 2 && tryMapJoinTable(table, importedKeys, pkSet)) {
                return;
            }

            if (pkSet.size() > 1 && table.getDependentTables().isEmpty() && !isPlatformAbove62) {
                table.addStatus(ValidationCode.MIGRATE_COMPOSITE_PRIMARY_KEY);
                addUuidPrimaryKey(table);
            } else if (pkSet.isEmpty()) {
                table.addStatus(ValidationCode.CREATE_NEW_PK);
                addUuidPrimaryKey(table);
            } else if (!isPlatformAbove62) {
                table.addStatus(ValidationCode.COMPOSITE_PRIMARY_KEYS);
                return;
            }
        }

        // Empty when there is not exactly one key column; blank column names are skipped in
        // mapColumns, so the empty name never matches, and with no key a column named id is caught
        // by its own test.
        String pkColName = pkSet.size() == 1 ? pkSet.iterator().next() : "";

        // Names are set before columns are mapped because composite key entities are named from
        // the table's class name.
        setEntityNames(table, tableName);

        // False means the table got a blocking status; system attributes and the name pattern are
        // then skipped.
        if (!mapColumns(table, pkSet, pkColName)) {
            return;
        }

        addSystemAttributes(table);

        // Called for its side effect of setting the name pattern from the first naming attribute
        // found.
        hasNamingAttribute(table);
    }

    /**
     * A name listed in the project's freeDbmsKeywords setting, compared ignoring case, is never
     * treated as reserved; any other name is checked by the dialect's SQL generator.
     */
    private boolean isReservedDbmsName(String name) {
        List<String> freeDbmsKeywords = model.getSettingValues("freeDbmsKeywords");
        for (String freeDbmsKeyword : freeDbmsKeywords) {
            if (freeDbmsKeyword.equalsIgnoreCase(name)) {
                return false;
            }
        }
        return typeMapper.getSqlGenerator().isReservedWord(name);
    }

    /**
     * Makes the table inherit a generated UUID id: the parent becomes BaseUuidEntity, and an
     * inherited id entry is recorded as new with the dialect's column type and the quoted UUID
     * label as its value. mapColumns rewrites this entry when an existing id column is found.
     */
    private void addUuidPrimaryKey(DbTable table) {
        ClassMetadata parent = EntityUtils2.findEntity(model, "com.telsaria.cuba.core.entity.BaseUuidEntity");

        setParentEntity(table, parent);

        SystemAttribute systemAttribute = new SystemAttribute(true,
                typeMapper.getColumnSqlType(table, EntityUtils2.getIdAttribute(table)),
                typeMapper.getQuotedName(DataType.UUID.getLabel()));
        table.getInheritanceSystemAttrInfoMap().put("id", systemAttribute);
    }

    /**
     * Candidate names are tried in fixed order and evaluation stops at the first match, so a table
     * with both title and description columns gets "%s|title" as its pattern.
     */
    private boolean hasNamingAttribute(DbTable table) {
        return trySetNamePattern(table, "name") || trySetNamePattern(table, "title")
                || trySetNamePattern(table, "caption") || trySetNamePattern(table, "label")
                || trySetNamePattern(table, "summary") || trySetNamePattern(table, "description");
    }

    /**
     * Looks the attribute up by name and sets the pattern to "%s|" followed by that attribute's
     * name; returns whether one was found.
     */
    private boolean trySetNamePattern(DbTable table, String propName) {
        MetaPropertyInfo prop = table.findAttribute(propName);
        if (prop != null) {
            table.setNamePattern("%s|" + prop.getName());
            return true;
        }
        return false;
    }

    /**
     * Walks the table's columns and sorts each into one case: the primary key (or a column named
     * id when there is no key), a member of a composite key, an id column that is not the key, or
     * an ordinary attribute. Returns false as soon as the table gets a blocking status; attributes
     * added up to then stay on the table. SQLException is rethrown unchecked through SneakyThrows.
     */
    @SneakyThrows
    private boolean mapColumns(DbTable table, Set<String> pkSet, String pkColName) {
        try (ResultSet columns = metaData.getColumns(null, schemaName,
                SchemaManager.normalizeAppIdentifier(dataSource, table.getTable()), "%")) {
            while (columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");
                if (StringUtils.isBlank(columnName)) {
                    continue;
                }

                // The key test compares names exactly while the id test ignores case; since &&
                // binds tighter than ||, the id fallback applies only when the table has no
                // primary key.
                if (pkColName.equals(columnName) || "id".equalsIgnoreCase(columnName) && pkSet.isEmpty()) {
                    if (isReservedDbmsName(columnName)) {
                        table.putStatus(ValidationCode.RESERVED_DBMS_KEYWORD,
                                context.messages.getMessage("DbMappingGenerator.reservedColumnName", columnName));
                        return false;
                    }

                    // An id column without a key constraint is adopted as the key: the
                    // CREATE_NEW_PK plan is dropped and the inherited id entry switches to the
                    // existing column's type with no generated value. The parent is cleared here
                    // and set again by addPrimaryKeyType from the column type.
                    if (pkSet.isEmpty()) {
                        table.addStatus(ValidationCode.ADD_PK_CONSTRAINT_TO_ID_COLUMN);
                        table.setParent(null);
                        table.removeStatus(ValidationCode.CREATE_NEW_PK);
                        SystemAttribute systemAttribute = table.getInheritanceSystemAttrInfoMap().get("id");
                        if (systemAttribute != null) {
                            systemAttribute.setNew(false);
                            systemAttribute.setValue(null);
                            systemAttribute.setSqlType(columns.getString("TYPE_NAME").toLowerCase());
                        }
                    }

                    // Must run before processPrimaryKeyColumn, which reads the parent this call
                    // sets.
                    addPrimaryKeyType(table, columnName, columns);

                    processPrimaryKeyColumn(table, columnName, columns);

                    // Stops mapping if key handling left the table with an error status.
                    if (table.hasErrors()) {
                        return false;
                    }
                } else if (pkSet.size() > 1 && pkSet.contains(columnName)) {
                    addCompositeKeyColumn(table, columns);
                } else if ("id".equalsIgnoreCase(columnName)) {
                    table.addStatus(ValidationCode.ID_COLUMN_IS_NOT_PK);
                    return false;
                } else {
                    // Columns of unsupported types are still added, carrying an unmappedColumn
                    // marker.
                    MetaPropertyInfo attribute = createColumnAttribute(table, columns);
                    if (attribute != null) {
                        table.getAttributes().add(attribute);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Moves one composite-key column into an embeddable key entity. When the table does not
     * already resolve to an embedded id, it gets BaseGenericIdEntity as parent, an id attribute of
     * EMBEDDED kind, and a new key class named after the table class plus CompKey in the package's
     * .key subpackage, e.g. OrderLine gives OrderLineCompKey. The lookup afterwards requires that
     * entity in compositeKeys; checkNotNull fails otherwise.
     */
    private void addCompositeKeyColumn(DbTable table, ResultSet columns) {
        String dbTableClassName = table.getClassName();
        String compKeyEntityName = dbTableClassName + "CompKey";
        if (IdEntities.resolveIdType(table) != IdType.EMBEDDED) {
            ClassMetadata parent = EntityUtils2.findEntity(model, "com.telsaria.cuba.core.entity.BaseGenericIdEntity");
            table.setParent(parent);

            DbTable compositeKeyEntity = new DbTable();
            compositeKeyEntity.setClassName(compKeyEntityName);
            compositeKeyEntity.setParent(EntityUtils2.findEmbeddableEntity(model));
            compositeKeyEntity.setEmbeddable(true);

            String className = packageName + ".key";

            compositeKeyEntity.setPackageName(className);
            compositeKeyEntity.setReference(QualifiedName.of(className, compKeyEntityName).toResourcePath(".java"));
            compositeKeyEntity.setModule(module);
            EntityUtils2.addEqualsAndHashCode(compositeKeyEntity);

            // The id attribute is system, mandatory and persistent, and flagged newColumn NO like
            // the other attributes read from the database.
            MetaPropertyInfo attribute = new MetaPropertyInfo("id", compositeKeyEntity, PropertyKind.EMBEDDED, "", null);
            attribute.setId(true);
            attribute.setSystem(true);
            attribute.setMandatory(true);
            attribute.setPersistent(true);
            attribute.getAdditionalProperties().put("newColumn", "NO");
            table.getAttributes().add(attribute);
            compositeKeys.put(compKeyEntityName, compositeKeyEntity);
        }

        ClassMetadata compositeKeyEntity = compositeKeys.get(compKeyEntityName);
        Preconditions.checkNotNull(compositeKeyEntity, "Composite key entity is null");
        MetaPropertyInfo attribute = createColumnAttribute(table, columns);
        if (attribute != null) {
            compositeKeyEntity.getAttributes().add(attribute);
        }
    }

    /**
     * Returns false when any base project entity uses the same table name; the comparison is
     * exact, so names differing only in case count as distinct.
     */
    private boolean isUniqueInBaseGroups(DbTable table) {
        for (BaseProject baseProject : model.getAllBaseProjects()) {
            for (NamedItem item : baseProject.getEntities()) {
                if (Objects.equals(item.getTable(), table.getTable())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same exact-name check against the entities of the project itself.
     */
    private boolean isUniqueTable(DbTable table) {
        for (ClassMetadata item : model.getEntities()) {
            if (Objects.equals(item.getTable(), table.getTable())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Oracle is always treated as not auto-increment; other databases use the JDBC
     * IS_AUTOINCREMENT column, where only the exact value YES counts.
     */
    private boolean isAutoIncrement(ResultSet columns) throws SQLException {
        return dbType != DbType.ORACLE
                && "YES".equals(columns.getString("IS_AUTOINCREMENT"));
    }

    /**
     * Flags identity keys on SQL Server up to platform 6.2. When the key column is not named id,
     * ignoring case, the inherited id attribute is mapped onto it through an attribute override,
     * e.g. ORDER_ID on a Long key gives id to ORDER_ID. String keys are skipped because
     * addPrimaryKeyType created an explicit attribute for the column, and no override is made
     * without a parent.
     */
    private void processPrimaryKeyColumn(DbTable table, String pkColName, ResultSet columns)
            throws SQLException {
        if ((dbType == DbType.MSSQL || dbType == DbType.MSSQL_2012)
                && !VersionUtils.isPlatformAboveSix2(model.getBaseProjectsGroup())
                && isAutoIncrement(columns)) {
            table.addStatus(ValidationCode.PK_IS_IDENTITY);
        }

        ClassMetadata parent = table.getParent();
        if (!pkColName.equalsIgnoreCase("id") && (parent != null
                && !parent.getFqn().equals("com.telsaria.cuba.core.entity.BaseStringIdEntity"))) {
            table.getAttributeOverrides().put("id", pkColName);
        }
    }

    /**
     * Up to platform 6.2, uuid (unless the parent is already BaseUuidEntity), createTs and
     * createdBy are recorded as inherited columns, marked new with a default when absent. On every
     * platform, matching columns then get the standard system names and the table's flags are set:
     * versioned, has uuid, creatable, updatable and soft delete, the last three only when both the
     * timestamp and the user column match.
     */
    private void addSystemAttributes(DbTable table) {
        if (!VersionUtils.isPlatformAboveSix2(model.getBaseProjectsGroup())) {
            if (!Objects.equals(table.getParent().getFqn(), "com.telsaria.cuba.core.entity.BaseUuidEntity")) {
                addSystemAttributeInfo("uuid", "UUID", DataType.UUID, table,
                        typeMapper.getQuotedName(DataType.UUID.getLabel()));
            }
            addSystemAttributeInfo("createTs", "CREATE_TS", DataType.Date, table,
                    context.getDateTimeSqlType());
            addSystemAttributeInfo("createdBy", "CREATED_BY", DataType.String, table, "'import'");
        }

        if (addSystemAttribute("version", "VERSION", DataType.Integer, table, "0")) {
            table.setVersioned(true);
        }
        if (addSystemAttribute("uuid", "UUID", DataType.UUID, table,
                typeMapper.getQuotedName(DataType.UUID.getLabel()))) {
            table.setHasUuid(true);
        }
        if (addPairedSystemAttributes("createTs", "CREATE_TS", "createdBy", "CREATED_BY", table)) {
            table.setCreatable(true);
        }
        if (addPairedSystemAttributes("updateTs", "UPDATE_TS", "updatedBy", "UPDATED_BY", table)) {
            table.setUpdatable(true);
        }

        if (addPairedSystemAttributes("deleteTs", "DELETE_TS", "deletedBy", "DELETED_BY", table)) {
            table.setSoftDelete(true);
        }
    }

    /**
     * Both columns must exist with the expected types, a Date timestamp and a String user, before
     * either is marked; e.g. UPDATE_TS without UPDATED_BY leaves UPDATE_TS a plain attribute and
     * the table not updatable.
     */
    private boolean addPairedSystemAttributes(String firstName, String firstColumn, String secondName,
                               String secondColumn, DbTable table) {
        MetaPropertyInfo ts = context.findSystemAttribute(firstName, firstColumn, DataType.Date, table);
        if (ts != null && SqlUtils.isSameType(ts, DataType.Date, null)) {
            MetaPropertyInfo user = context.findSystemAttribute(
                    secondName, secondColumn, DataType.String, table);
            if (user != null && SqlUtils.isSameType(user, DataType.String, null)) {
                configureSystemAttribute(firstName, ts);
                configureSystemAttribute(secondName, user);
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the attribute that context.findSystemAttribute finds for the name and column as a
     * system attribute if its type matches; returns false when none is found or its type differs,
     * leaving the attribute as it was.
     */
    private boolean addSystemAttribute(String name, String columnName, DataType type, DbTable table,
                                       String defaultValue) {
        MetaPropertyInfo attribute = context.findSystemAttribute(name, columnName, type, table);
        if (attribute != null && SqlUtils.isSameType(attribute, type, null)) {
            configureSystemAttribute(name, attribute);
            return true;
        }
        return false;
    }

    /**
     * Records a system column as inherited from the base class: an existing column of the right
     * type is removed from the entity's own attributes and kept with its SQL type as not new; one
     * of the wrong type gives INCORRECT_TYPE_SYSTEM_COLUMN; an absent one is recorded as new with
     * the default value and the SQL type of a same-named attribute, or "?" when there is none.
     */
    private void addSystemAttributeInfo(String name, String columnName, DataType type, DbTable table,
                                       String defaultValue) {
        MetaPropertyInfo attribute = context.findSystemAttribute(name, columnName, type, table);

        if (attribute != null && SqlUtils.isSameType(attribute, type, null)) {
            table.getAttributes().remove(attribute);
            table.getInheritanceSystemAttrInfoMap().put(name, new SystemAttribute(false,
                    (String) attribute.getAdditionalProperties().get("columnSqlType"), null));
        } else if (attribute != null) {
            table.addStatus(ValidationCode.INCORRECT_TYPE_SYSTEM_COLUMN);
        } else {
            MetaPropertyInfo attr = table.findAttribute(name);
            String colSqlType = attr == null ? "?" : typeMapper.getColumnSqlType(table, attr);
            SystemAttribute systemAttribute = new SystemAttribute(true, colSqlType, defaultValue);
            table.getInheritanceSystemAttrInfoMap().put(name, systemAttribute);
        }
    }

    /**
     * Restores the canonical name, e.g. if the attribute found for VERSION was named version1
     * because version was reserved, it is renamed version; it is also marked system and newColumn
     * NO.
     */
    private void configureSystemAttribute(String name, MetaPropertyInfo ts) {
        ts.setSystem(true);
        ts.setName(name);
        ts.getAdditionalProperties().put("newColumn", "NO");
    }

    /**
     * Decides whether a two-column-key table is a pure link table: its two key columns must be its
     * only two imported keys, and every other column must have a default, be auto-increment or
     * have a type listed by the dialect's getDefaultSchemas. If both referenced tables are known,
     * each gets a many-to-many List attribute pointing to the other through this table, and true
     * tells processTable to create no entity.
     */
    @SneakyThrows
    private boolean tryMapJoinTable(DbTable table, Set<ForeignKey> importedKeys, Set<String> pkSet) {
        int pkColumnCount = pkSet.size();
        // Requires exactly two key columns and exactly two imported-key entries, so a table with
        // an extra foreign key stays a regular entity.
        if (pkColumnCount != 2 || pkColumnCount != importedKeys.size()) {
            return false;
        }

        // Key columns are matched exactly against the primary-key names.
        for (ForeignKey importedKey : importedKeys) {
            if (!pkSet.contains(importedKey.fkColumn)) {
                return false;
            }
        }

        try (ResultSet columns = metaData.getColumns(null, schemaName,
                SchemaManager.normalizeAppIdentifier(dataSource, table.getTable()), "%")) {
            while (columns.next()) {
                String defaultValue = columns.getString("COLUMN_DEF");
                String colName = columns.getString("COLUMN_NAME");
                String typeName = columns.getString("TYPE_NAME").toLowerCase();

                // any other column without a default value that must be filled in makes it a regular table
                if (defaultValue == null && !containsColumn(importedKeys, colName)) {
                    if (!isAutoIncrement(columns)
                            && !typeMapper.getDefaultSchemas().contains(typeName)) {
                        return false;
                    }
                }
            }

            // The set holds exactly two keys here, so both next calls succeed; which one comes
            // first follows set order, and both sides are built the same way.
            Iterator<ForeignKey> iterator = importedKeys.iterator();
            ForeignKey firstKey = iterator.next();
            DbTable firstTableName = findTableByName(firstKey.pkTable);
            ForeignKey secondKey = iterator.next();
            DbTable secondTableName = findTableByName(secondKey.pkTable);
            if (firstTableName != null && secondTableName != null) {
                table.addStatus(ValidationCode.JOIN_TABLE);
                // Each side's join column is its own foreign-key column in this table and the
                // inverse column is the other side's, e.g. with ORDER_ID and PRODUCT_ID the order
                // side joins on ORDER_ID with inverse PRODUCT_ID.
                firstTableName.getAttributes().add(createJoinTableAttribute(table.getTable(), firstKey.fkColumn, secondKey.fkColumn, secondTableName));
                secondTableName.getAttributes().add(createJoinTableAttribute(table.getTable(), secondKey.fkColumn, firstKey.fkColumn, firstTableName));
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Case-insensitive test whether the column belongs to any imported key.
     */
    private boolean containsColumn(Set<ForeignKey> keys, String colName) {
        for (ForeignKey k : keys) {
            if (colName.equalsIgnoreCase(k.fkColumn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an owning many-to-many List attribute typed by the other table and named from that
     * table's name, not its class name, e.g. PRODUCT_ITEM gives productItem. Uniqueness is checked
     * against attributeNames as it stands while the join table is processed.
     */
    private MetaPropertyInfo createJoinTableAttribute(String tableName, String joinCol, String inversCol,
                                                  DbTable second) {
        MetaPropertyInfo attribute = new MetaPropertyInfo();
        attribute.setName(toEntityName(second.getTable(), false));
        attribute.setType(second);
        attribute.setMappingType(PropertyKind.ASSOCIATION);
        attribute.setCardinality(Cardinality.MANY_TO_MANY);
        attribute.setCollectionType(CollectionType.List);
        attribute.setOwner(true);
        JoinTable joinTableMapping = new JoinTable();
        joinTableMapping.setName(tableName);
        JoinColumn joinColumn = new JoinColumn();
        joinColumn.setName(joinCol);
        joinTableMapping.setJoinColumn(joinColumn);
        JoinColumn inverseJoinColumn = new JoinColumn();
        inverseJoinColumn.setName(inversCol);
        joinTableMapping.setInverseJoinColumn(inverseJoinColumn);
        attribute.setJoinTable(joinTableMapping);
        return attribute;
    }

    @Nullable
    private DbTable findTableByName(String pkTableName) {
        for (DbTable t : allTables) {
            if (pkTableName.equalsIgnoreCase(t.getTable())) {
                return t;
            }
        }

        return null;
    }

    /**
     * Reads the table's imported keys from JDBC; a multi-column key yields one entry per column,
     * all sharing FK_NAME, which addManyToOneAssociations later groups. Entries are kept in a
     * HashSet, so duplicates collapse according to ForeignKey equality.
     */
    @SneakyThrows
    private Set<ForeignKey> readImportedKeys(String tableName) {
        Set<ForeignKey> importedKeys = new HashSet<>();
        try (ResultSet keyResultSet = metaData.getImportedKeys(null, schemaName,
                SchemaManager.normalizeAppIdentifier(dataSource, tableName))) {
            while (keyResultSet.next()) {
                String referencedTableName = keyResultSet.getString("PKTABLE_NAME");
                String referencedColumnName = keyResultSet.getString("PKCOLUMN_NAME");
                String myColName = keyResultSet.getString("FKCOLUMN_NAME");
                String fkName = keyResultSet.getString("FK_NAME");
                // Argument order is referenced column, referenced table, local column, key name.
                importedKeys.add(new ForeignKey(referencedColumnName, referencedTableName, myColName, fkName));
            }
        }
        return importedKeys;
    }

    /**
     * Chooses the base entity from the key column's type. Only Integer, Long, String and UUID are
     * accepted; others get UNSUPPORTED_PK_TYPE and no parent is set. Above platform 6.2 an
     * auto-increment Integer or Long key uses BaseIdentityIdEntity, otherwise the type's own base
     * entity. A String key also gets an explicit id attribute named from the column, e.g. CODE
     * gives code, with the column size as its length.
     */
    private void addPrimaryKeyType(DbTable table, String columnName, ResultSet columns)
            throws SQLException {
        String typeName = columns.getString("TYPE_NAME").toLowerCase();
        int length = columns.getInt("COLUMN_SIZE");
        int scale = columns.getInt("DECIMAL_DIGITS");
        DataType type = typeMapper.findColumnInfo(typeName, length, scale);
        if (type == null || !simpleTypeNames.contains(type.getClassName())) {
            table.addStatus(ValidationCode.UNSUPPORTED_PK_TYPE);
            return;
        }

        ClassMetadata parent;
        if (VersionUtils.isPlatformAboveSix2(model.getBaseProjectsGroup()) && isAutoIncrement(columns)
                && (type == DataType.Integer || type == DataType.Long)) {
            parent = EntityUtils2.findEntity(model, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
        } else {
            parent = getBaseEntityFor(type);
        }

        if (type == DataType.String) {
            String attrName = toEntityName(columnName, false);
            MetaPropertyInfo attribute = new MetaPropertyInfo(attrName, DataType.String,
                    PropertyKind.DATATYPE, columnName, null, String.valueOf(length), false);
            attribute.setId(true);
            attribute.setSystem(true);
            attribute.setPersistent(true);
            attribute.setMandatory(true);
            attribute.setPersistent(true);
            attribute.getAdditionalProperties().put("columnSqlType", typeMapper.getColumnSqlType(table, attribute));
            attribute.getAdditionalProperties().put("newColumn", "NO");
            table.getAttributes().add(attribute);
        }
        setParentEntity(table, parent);
    }

    /**
     * Keeps parent, parent class name and parent package in step; a null parent clears all three.
     */
    private void setParentEntity(DbTable table, ClassMetadata parent) {
        table.setParent(parent);
        table.setParentClassName(parent != null ? parent.getClassName() : null);
        table.setParentPackage(parent != null ? parent.getPackageName() : null);
    }

    /**
     * Maps each accepted key type to its base entity; any other type gives null.
     */
    @Nullable
    private ClassMetadata getBaseEntityFor(DataType type) {
        switch (type) {
            case Long:
                return EntityUtils2.findEntity(model, "com.telsaria.cuba.core.entity.BaseLongIdEntity");
            case String:
                return EntityUtils2.findEntity(model, "com.telsaria.cuba.core.entity.BaseStringIdEntity");
            case Integer:
                return EntityUtils2.findEntity(model, "com.telsaria.cuba.core.entity.BaseIntegerIdEntity");
            case UUID:
                return EntityUtils2.findEntity(model, "com.telsaria.cuba.core.entity.BaseUuidEntity");
        }
        return null;
    }

    /**
     * Builds a persistent attribute from the current result-set row without advancing it. The
     * lower-cased SQL type is kept as columnSqlType; a known type sets precision and scale for
     * BigDecimal, a length for String, a temporal subtype for Date types, and mandatory from
     * IS_NULLABLE. An unknown type or a reserved column name marks the table UNMAPPED_COLUMNS and
     * the attribute unmappedColumn, but the attribute is still returned.
     */
    @Nullable
    @SneakyThrows
    private MetaPropertyInfo createColumnAttribute(DbTable table, ResultSet columns) {
        String columnName = columns.getString("COLUMN_NAME");
        if (StringUtils.isBlank(columnName)) {
            return null;
        }

        MetaPropertyInfo attribute = new MetaPropertyInfo();
        attribute.setPersistent(true);
        attribute.setColumn(columnName);
        attribute.setName(toEntityName(columnName, false));
        attribute.getAdditionalProperties().put("newColumn", "NO");
        String typeName = columns.getString("TYPE_NAME").toLowerCase();
        if (typeMapper.getDefaultSchemas().contains(typeName)) {
            attribute.setReadOnly(true);
        }

        attribute.getAdditionalProperties().put("columnSqlType", typeName);
        int length = columns.getInt("COLUMN_SIZE");
        int scale = columns.getInt("DECIMAL_DIGITS");
        DataType type = typeMapper.findColumnInfo(typeName, length, scale);
        if (type != null) {
            attribute.setType(type);
            attribute.setMappingType(PropertyKind.DATATYPE);
            if (type == DataType.BigDecimal) {
                attribute.setPrecision(length);
                attribute.setScale(scale);
            } else if (type == DataType.String) {
                // An empty length means the column is at or above the dialect's limit for the
                // type; e.g. if that limit were 4000, a 4000-wide column gets "" and a 100-wide
                // one "100".
                attribute.setLength(length >= typeMapper.getColumnLength(typeName) ? "" : String.valueOf(length));
            } else if (type.getClassName().equals("Date")) {
                TemporalType temporalType = typeMapper.findIndexInfo(typeName);
                if (temporalType != null) {
                    attribute.setTemporalType(temporalType);
                    attribute.setType(toJavaType(temporalType));
                }
            }
            // Only the exact value NO makes the attribute mandatory; YES or an empty string leave
            // it optional.
            attribute.setMandatory(columns.getString("IS_NULLABLE").equals("NO"));
        } else {
            table.addStatus(ValidationCode.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Unsupported SQL type");
        }


        // Checked only when the type mapped, so the type message is not overwritten by the keyword
        // message.
        if (attribute.getAdditionalProperties().get("unmappedColumn") == null && isReservedDbmsName(columnName)) {
            table.addStatus(ValidationCode.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn",
                    context.messages.getMessage("DbMappingGenerator.reservedColumnName", columnName));
        }

        return attribute;
    }

    /**
     * Maps the three temporal types to their data types; any other value gives null.
     */
    private DataType toJavaType(TemporalType temporalType) {
        switch (temporalType) {
            case DATE:
                return DataType.Date;
            case TIME:
                return DataType.Time;
            case TIMESTAMP:
                return DataType.DateTime;
        }
        return null;
    }

    @Nullable
    private ForeignKey findForeignKeyByColumn(Set<ForeignKey> importedKeys, String columnName) {
        for (ForeignKey fk : importedKeys) {
            if (Objects.equals(fk.fkColumn, columnName)) {
                return fk;
            }
        }
        return null;
    }

    /**
     * Turns a plain column attribute into a lazy many-to-one association typed by the referenced
     * table, keeping its column. A referenced table that is unknown or has errors marks the table
     * UNMAPPED_COLUMNS with a reason on the attribute, which then stays a plain column. Returns
     * whether the attribute was converted.
     */
    private boolean linkForeignKeyAttribute(DbTable table, MetaPropertyInfo attribute, Set<ForeignKey> importedKeys,
                                            String columnName) {
        ForeignKey fk = findForeignKeyByColumn(importedKeys, columnName);
        if (fk == null) {
            return false;
        }

        DbTable associationTable = findTableByName(fk.pkTable);
        if (associationTable == null) {
            table.addStatus(ValidationCode.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Referenced table (" +
                    fk.pkTable + ") not found");
            return false;
        }

        if (associationTable.hasErrors()) {
            table.addStatus(ValidationCode.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Referenced table (" +
                    fk.pkTable + ") is not mapped");
            return false;
        }

        attribute.setType(associationTable);
        // The length taken from the column size is dropped for the association.
        attribute.setLength(null);
        attribute.setMappingType(PropertyKind.ASSOCIATION);
        attribute.setCardinality(Cardinality.MANY_TO_ONE);
        attribute.setFetchType(FetchType.LAZY);

        return true;
    }

    /**
     * The class name is the table name in upper camel case, unique across the run, and the entity
     * name is the project namespace, a $ and that class, e.g. ORDER_LINE gives OrderLine and
     * namespace$OrderLine.
     */
    private void setEntityNames(DbTable table, String tableName) {
        String className = toEntityName(tableName, true);

        table.setClassName(className);
        table.setName(model.getNamespace() + "$" + className);
        table.setPackageName(packageName);
        table.setModule(module);
        table.setReference(QualifiedName.of(packageName, className).toResourcePath(".java"));
        table.setPersistentEntity(true);
    }

    /**
     * Converts a database name to a Java name. For ORDER_LINE_ID the trailing _ID is dropped,
     * giving ORDER_LINE; being all uppercase it becomes order_line; underscore parts are
     * capitalised to OrderLine; the first letter is then raised or lowered, giving OrderLine or
     * orderLine, before SqlUtils.toIdentifier. Mixed-case names without underscores keep their
     * casing apart from the first letter. Class names are made unique against entityClassNames and
     * attribute names against attributeNames.
     */
    private String toEntityName(String name, boolean uppercaseFirst) {
        // A blank name is returned unchanged, without a uniqueness check.
        if (StringUtils.isBlank(name)) {
            return name;
        }

        if (name.toUpperCase().endsWith("_ID")) {
            name = name.substring(0, name.length() - 3);
        }
        //Name contains all in uppercase
        if (name.equals(name.toUpperCase())) {
            //convert to lowercase
            name = name.toLowerCase();
        }

        StringBuilder propName = new StringBuilder();
        if (name.contains("_")) {
            for (String namePart : name.split("[_]")) {
                if (StringUtils.isNotBlank(namePart)) {
                    propName.append(Character.toUpperCase(namePart.charAt(0)))
                            .append(namePart.substring(1).toLowerCase());
                }
            }
        } else {
            propName.append(name);
        }
        char first = uppercaseFirst ? Character.toUpperCase(propName.charAt(0)) :
                Character.toLowerCase(propName.charAt(0));
        propName = new StringBuilder(first + propName.substring(1));
        String entityName = SqlUtils.toIdentifier(propName.toString());
        // id is exempt from uniqueness so it always stays id even though it is among the reserved
        // system names.
        if ("id".equalsIgnoreCase(entityName)) {
            return entityName;
        }
        return uniqueName(entityName, uppercaseFirst ? entityClassNames : attributeNames);
    }

    /**
     * Appends 1, 2 and so on to the original name until it is free, then records the result, e.g.
     * with customer and customer1 taken, customer becomes customer2.
     */
    private String uniqueName(String className, Set<String> namesSet) {
        String result = className;
        int i = 1;
        while (namesSet.contains(result)) {
            result = className + i;
            i++;
        }
        namesSet.add(result);
        return result;
    }

    /**
     * Returns a new list holding only the composite key entities created during generate, in
     * creation order; the mapped tables themselves are updated in place and not included.
     */
    public List<DbTable> getMappedTables() {
        return new ArrayList<>(compositeKeys.values());
    }
}
