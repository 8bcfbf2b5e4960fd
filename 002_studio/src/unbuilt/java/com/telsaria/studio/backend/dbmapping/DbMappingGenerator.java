/*
 * Turns JDBC metadata of existing database tables into entity descriptors for the project model.
 * generate() maps each main table first. mapTable screens the table, reads its foreign and primary
 * keys, picks an id strategy, turns columns into attributes and fits the system columns. Once
 * every table has a class name and a status, processForeignKeys turns foreign-key columns into
 * many-to-one associations. The generator keeps state across calls: class names stay unique across
 * the whole run, attribute names only within one table, and composite-key embeddables are gathered
 * for getCompositeKeyEntities. setPackageName must be called before generate.
 */
package com.telsaria.studio.backend.dbmapping;

import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.backend.schema.EntityDdlUtils;
import com.telsaria.studio.backend.editor.ddl.DbSchemaManager;
import com.telsaria.studio.backend.editor.ddl.DdlGenerator;
import com.telsaria.studio.backend.schema.IdTypeResolver;
import com.telsaria.studio.backend.schema.IdType;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.ResourceRef;
import com.telsaria.studio.common.SystemColumns;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.GlobalDependencies;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.InheritedAttributeInfo;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.EntityStatus;
import com.telsaria.studio.common.model.module.BaseProjectEntity;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.CollectionType;
import com.telsaria.studio.common.model.jpa.JoinColumnInfo;
import com.telsaria.studio.common.model.jpa.JoinTableDefinition;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

public class DbMappingGenerator {

    private final SchemaImporter context;
    private final DbType dbType;
    /**
     * Java class names that mapIdColumn accepts for a primary-key column; a key of any other type
     * marks the table UNSUPPORTED_PK_TYPE.
     */
    public static final List<String> supportedJavaTypes = Arrays.asList(DataType.Integer.getClassName(),
            DataType.Long.getClassName(), DataType.String.getClassName(), DataType.UUID.getClassName());

    private DatabaseMetaData metaData;
    private final String schemaName;
    /**
     * Tables that generate() maps into entities.
     */
    private List<DbTable> mainTables;
    /**
     * The main tables followed by the constructor's extra tables; findEntityByTable searches it in
     * this order, so a main table wins when a table name occurs twice.
     */
    private List<DbTable> allTables;
    /**
     * Package for generated entities and, with ".key" added, for composite-key classes; stays null
     * until setPackageName is called.
     */
    private String packageName;

    private final DbProperties connectionInfo;
    private final DbSchemaManager tableHelper;
    private final Project projectContext;
    private final DdlGenerator typeMapper;
    private final GlobalDependencies module;

    /**
     * Class names already in use, kept for the whole run so that makeUnique never hands two
     * entities the same class name.
     */
    private final Set<String> classNames = new HashSet<>();
    /**
     * Attribute names used in the table being mapped; generate() clears it and seeds it with the
     * system attribute names before each table.
     */
    private final Set<String> attributeNames = new HashSet<>();
    /**
     * Embeddable composite-key entities keyed by class name, in creation order, filled by
     * addCompositeKey.
     */
    private final Map<String,DbTable> compositeKeyEntities = new LinkedHashMap<>();

    public DbMappingGenerator(DatabaseMetaData metaData, SchemaImporter context, List<DbTable> mainTables, List<DbTable> allTables) {
        this.metaData = metaData;
        this.context = context;
        this.tableHelper = context.connections;
        this.projectContext = context.mainStore;
        this.typeMapper = context.scriptGenerator;

        this.connectionInfo = context.getDbProperties();

        this.mainTables = mainTables;
        // A fresh list is built so that appending the extra tables leaves the caller's mainTables
        // untouched.
        this.allTables = new ArrayList<>(mainTables);
        this.allTables.addAll(allTables);

        schemaName = DbSchemaManager.getSchemaName(connectionInfo);

        module = projectContext.getComponent(GlobalDependencies.class);

        for (ClassDescriptor entity : projectContext.getEntities()) {
            classNames.add(entity.getClassName());
        }
        // The parameter hides the field here, so only the extra tables' preset class names are
        // reserved, not the main tables'.
        for (DbTable table : allTables) {
            if (StringUtils.isNotBlank(table.getClassName())) {
                classNames.add(table.getClassName());
            }
        }

        dbType = connectionInfo.getType();
    }

    /**
     * Every main table has to be mapped before any foreign key is resolved, because
     * findEntityByTable and isNotMapped rely on the class names and statuses that mapTable sets.
     */
    public void generate() {
        for (DbTable dbTable : mainTables) {
            // Attribute names need only be unique inside one entity, so the set is reset per
            // table, and system names such as those of inherited columns stay reserved.
            attributeNames.clear();
            attributeNames.addAll(SystemColumns.ATTRIBUTE_NAMES);
            
            mapTable(dbTable);
        }
        processForeignKeys();
    }


    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * For each main table with imported keys, multi-column keys are first collapsed into single
     * associations, which removes their column attributes. The remaining attributes are then
     * matched column by column against single foreign keys.
     */
    private void processForeignKeys() {
        for (DbTable dbTable : mainTables) {
            Set<ForeignKey> foreignKeys = dbTable.getImportedKeys();
            if (foreignKeys.isEmpty()) {
                continue;
            }
            addAssociations(dbTable, foreignKeys);

            for (EntityAttribute attribute : dbTable.getAttributes()) {
                resolveAssociation(dbTable, attribute, foreignKeys, attribute.getClearDbColumn());
            }
        }
    }

    /**
     * Groups foreign-key rows by constraint name and handles only groups of two or more columns.
     * Example: constraint FK_LINE_ORDER with ORDER_ID and ORDER_NO pointing to ORDERS becomes one
     * lazy many-to-one attribute whose join columns map each local column to its referenced
     * column. Rows without a constraint name and constraints already handled are skipped.
     */
    private void addAssociations(DbTable dbTable, Set<ForeignKey> foreignKeys) {
        Set<String> addedFields = new HashSet<>();
        for (ForeignKey fk : foreignKeys) {
            if (fk.fkName == null || addedFields.contains(fk.fkName)) {
                continue;
            }
            addedFields.add(fk.fkName);
            Set<ForeignKey> group = foreignKeys.stream().filter(g -> Objects.equals(fk.fkName, g.fkName)).collect(Collectors.toSet());
            // Single-column keys are left for resolveAssociation.
            if (group.size() <= 1) {
                continue;
            }
            ClassDescriptor parent = findEntityByTable(group.iterator().next().pkTable);
            // A group whose referenced table is unknown, or was itself left unmapped, keeps its
            // plain column attributes.
            if (parent == null || (parent instanceof DbTable && ((DbTable) parent).isNotMapped())) {
                continue;
            }

            EntityAttribute attribute = new EntityAttribute();
            // The name comes from the referenced class, so class OrderHeader gives attribute
            // orderHeader, or orderHeader1 if that name is taken.
            attribute.setName(toJavaName(parent.getClassName(), false));
            attribute.setPersistent(true);
            attribute.setType(parent);
            attribute.setLength(null);
            attribute.setMappingType(MappingType.ASSOCIATION);
            attribute.setCardinality(Cardinality.MANY_TO_ONE);
            attribute.setFetchType(FetchType.LAZY);
            attribute.setJoinColumns(toJoinColumns(group));
            attribute.setColumn(null);
            dbTable.getAttributes().add(attribute);

            List<EntityAttribute> toRemove = new ArrayList<>();
            for (ForeignKey key : group) {
                for (EntityAttribute a : dbTable.getAttributes()) {
                    if (key.fkColumn != null && key.fkColumn.equalsIgnoreCase(a.getClearDbColumn())) {
                        // The association becomes mandatory when at least one of its columns is
                        // NOT NULL.
                        if (a.isMandatory()) attribute.setMandatory(true);
                        toRemove.add(a);
                    }
                }
            }

            // Column attributes are gathered first and removed after the loop, so the attribute
            // list is not changed while it is being iterated.
            dbTable.getAttributes().removeAll(toRemove);
        }
    }

    /**
     * Maps each local foreign-key column to the column it references, in the order the set returns
     * the rows.
     */
    private LinkedHashMap<String, String> toJoinColumns(Set<ForeignKey> group) {
        LinkedHashMap<String,String> joinColumns = new LinkedHashMap<>();
        for (ForeignKey f : group) {
            joinColumns.put(f.fkColumn, f.pkColumn);
        }
        return joinColumns;
    }

    /**
     * Runs the per-table pipeline. The name is screened against keywords and duplicates first,
     * then the keys are read and the id strategy is chosen. Columns are read last, then system
     * columns and post-processing. Each early return leaves the table with the status explaining
     * why it is not mapped further.
     */
    private void mapTable(DbTable dbTable) {
        String tableName = dbTable.getTable();
        if (StringUtils.isBlank(tableName)) {
            throw new IllegalStateException("Table is empty");
        }

        // Reserved names return before OK is added, so such a table carries only the keyword
        // status and its message.
        if (isReservedKeyword(tableName)) {
            dbTable.addStatusWithMessage(EntityStatus.RESERVED_DBMS_KEYWORD,
                    context.settings.getMessage("DbMappingGenerator.reservedTableName", tableName));
            return;
        }

        dbTable.addStatus(EntityStatus.OK);

        if (!isNotInProject(dbTable)) {
            dbTable.addStatus(EntityStatus.DUPLICATE_TABLE_NAME);
            return;
        }
        if (!isNotInBaseProject(dbTable)) {
            dbTable.addStatus(EntityStatus.DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT);
            return;
        }

        // Imported keys are stored on the table so that processForeignKeys can use them after
        // every table is mapped.
        Set<ForeignKey> foreignKeys = readForeignKeys(tableName);
        dbTable.setImportedKeys(foreignKeys);

        Credentials<String, Set<String>> primaryKeyInfo = tableHelper.readPrimaryKeys(metaData, schemaName, connectionInfo, tableName);

        Set<String> primaryKeys = primaryKeyInfo.second;
        // The metadata reports no primary key for views, so a view falls back to key columns
        // already set on the table.
        if (primaryKeys.isEmpty() && dbTable.isDbView() && !dbTable.getPrimaryKeys().isEmpty()) {
            primaryKeys = new LinkedHashSet<>(dbTable.getPrimaryKeys());
        }
        dbTable.getPrimaryKeys().addAll(primaryKeys);
        dbTable.setPkName(primaryKeyInfo.first);

        // Handles tables whose key is not exactly one column. A two-column key made only of
        // foreign keys becomes a many-to-many join table. A composite key with no dependent
        // tables, or a missing key, is replaced by a generated UUID id. A composite key with
        // dependents stops mapping unless isAfter62Snapshot holds, and then the table goes on to
        // an embedded composite key.
        if (primaryKeys.size() != 1) {
            boolean is62Base = VersionUtils.isAfter62Snapshot(projectContext.getBaseProjectsGroup());
            if (primaryKeys.size() == 2 && mapColumns(dbTable, foreignKeys, primaryKeys)) {
                return;
            }
            if (primaryKeys.size() > 1 && dbTable.getDependentTables().isEmpty() && !is62Base) {
                dbTable.addStatus(EntityStatus.MIGRATE_COMPOSITE_PRIMARY_KEY);
                applyUuidIdentity(dbTable);
            } else if (primaryKeys.isEmpty()) {
                // A view cannot get a new key column, so the user has to pick one, while a table
                // gets a new one.
                dbTable.addStatus(dbTable.isDbView() ? EntityStatus.CHOOSE_PK : EntityStatus.CREATE_NEW_PK);
                applyUuidIdentity(dbTable);
            } else if (!is62Base) {
                dbTable.addStatus(EntityStatus.COMPOSITE_PRIMARY_KEYS);
                return;
            }
        }

        // An empty string matches no column name, so with zero or several key columns only the
        // "id" rule or the composite path in readTableColumns can pick an id.
        String pkColumn = primaryKeys.size() == 1 ? primaryKeys.iterator().next() : "";
        initEntity(dbTable, tableName);
        if (!readTableColumns(dbTable, primaryKeys, pkColumn)) {
            return;
        }
        addSystemAttributes(dbTable);

        // Runs only after columns and system attributes are in place, since post-processing works
        // on the finished attribute list.
        EntityDdlUtils.postProcessEntity(dbTable);
    }

    /**
     * Names in the project's "freeDbmsKeywords" list, compared case-insensitively, override the
     * dialect and are never reserved.
     */
    private boolean isReservedKeyword(String tableName) {
        Set<String> freeKeywords = projectContext.getStringSet("freeDbmsKeywords");
        for (String f : freeKeywords) {
            if (f.equalsIgnoreCase(tableName)) {
                return false;
            }
        }

        return typeMapper.getDbDialect().isKeyword(tableName);
    }

    /**
     * Makes the entity inherit a UUID id from the base UUID entity. The "id" column is recorded as
     * new, with the mapped SQL type and the dialect's UUID default. readTableColumns may later
     * replace it with an existing id column.
     */
    private void applyUuidIdentity(DbTable dbTable) {
        ClassDescriptor uuidEntity = EntityDdlUtils.findEntity(projectContext, "com.telsaria.cuba.core.entity.BaseUuidEntity");
        setParentEntity(dbTable, uuidEntity);

        InheritedAttributeInfo inheritedSystemAttrInfo = new InheritedAttributeInfo(true,
                typeMapper.getMappedType(dbTable, EntityDdlUtils.getIdAttribute(dbTable)),
                typeMapper.getDefaultValue(DataType.UUID.getLabel()));

        dbTable.getInheritanceSystemAttrInfoMap().put("id", inheritedSystemAttrInfo);
    }

    /**
     * Walks every column of the table and routes it to one of three places: the id path, the
     * composite-key embeddable, or a plain attribute. Returns false when mapping cannot go on,
     * which is a reserved id name or an id column that leaves the table not mapped; mapTable then
     * skips system columns.
     */
    @SneakyThrows
    private boolean readTableColumns(DbTable dbTable, Set<String> primaryKeys, String pkColumn) {
        try (ResultSet resultSet =
                     metaData.getColumns(null, schemaName, DbSchemaManager.getTableName(connectionInfo, dbTable.getTable()), "%")) {
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                if (StringUtils.isBlank(columnName)) {
                    continue;
                }

                // The primary-key match is case-sensitive. A column called "id" counts as the key
                // only for a table with no declared key, and never for a view.
                if (pkColumn.equals(columnName) ||
                        ("id".equalsIgnoreCase(columnName) && primaryKeys.isEmpty() && !dbTable.isDbView())) {
                    if (isReservedKeyword(columnName)) {
                        dbTable.addStatusWithMessage(EntityStatus.RESERVED_DBMS_KEYWORD,
                                context.settings.getMessage("DbMappingGenerator.reservedColumnName", columnName));
                        return false;
                    }
                    // A table without a key constraint still has an existing "id" column. Instead
                    // of a new UUID id, that column is reused: the plan to create a key is
                    // dropped, the table is flagged to get a constraint on it, and the inherited
                    // "id" info is switched to the existing column's SQL type with no default.
                    if (primaryKeys.isEmpty()) {
                        dbTable.addStatus(EntityStatus.ADD_PK_CONSTRAINT_TO_ID_COLUMN);
                        // The parent is cleared here because mapIdColumn picks it again from the
                        // column's actual type.
                        dbTable.setParent(null);
                        dbTable.removeStatus(EntityStatus.CREATE_NEW_PK);

                        InheritedAttributeInfo inheritedSystemAttrInfo = dbTable.getInheritanceSystemAttrInfoMap().get("id");
                        if (inheritedSystemAttrInfo != null) {
                            inheritedSystemAttrInfo.setNew(false);
                            inheritedSystemAttrInfo.setValue(null);
                            inheritedSystemAttrInfo.setSqlType(resultSet.getString("TYPE_NAME").toLowerCase());
                        }
                    }
                    mapIdColumn(dbTable, columnName, resultSet);
                    applyIdColumn(dbTable, columnName, resultSet);
                    // mapIdColumn may have flagged the table, for example with an unsupported key
                    // type, and then no further columns are read.
                    if (dbTable.isNotMapped()) {
                        return false; // cannot continue
                    }
                    continue;
                }

                // Columns that belong to a composite key are matched with isSameColumn and go into
                // the embeddable key class, not the entity.
                if (primaryKeys.size() > 1 && primaryKeys.stream()
                        .anyMatch(pkName -> EntityAttribute.isSameColumn(pkName, columnName))) {
                    addCompositeKey(dbTable, resultSet);
                    continue;
                }

                EntityAttribute attribute = readColumnAttribute(dbTable, resultSet);
                if (attribute != null) {
                    dbTable.getAttributes().add(attribute);
                }
            }
            return true;
        }
    }

    /**
     * The first composite-key column of a table creates the embeddable class "<ClassName>CompKey"
     * in packageName + ".key", named namespace$<ClassName>CompKey. It also reparents the table to
     * the generic-id base entity and adds the embedded "id" attribute. Later columns are expected
     * to see the EMBEDDED id type and reuse the stored embeddable; if none is stored, the
     * assertion fails.
     */
    private void addCompositeKey(DbTable dbTable, ResultSet resultSet) {
        String compKeyClassName = dbTable.getClassName()
                + "CompKey";
        if (IdTypeResolver.getIdType(dbTable) != IdType.EMBEDDED) {
            ClassDescriptor mainParent = EntityDdlUtils.findEntity(projectContext, "com.telsaria.cuba.core.entity.BaseGenericIdEntity");
            dbTable.setParent(mainParent);

            DbTable compositeKeyTable = new DbTable();
            compositeKeyTable.setClassName(compKeyClassName);
            compositeKeyTable.setParent(EntityDdlUtils.getEmbeddableParent(projectContext));
            compositeKeyTable.setEmbeddable(true);

            String compKeyPackage = packageName + ".key";
            compositeKeyTable.setPackageName(compKeyPackage);
            compositeKeyTable.setReference(ResourceRef.of(compKeyPackage, compKeyClassName).withExtension(".java"));
            compositeKeyTable.setModule(module);
            compositeKeyTable.setName(projectContext.getNamespace() + "$" + compKeyClassName);
            compositeKeyTable.setMetaClass(true);
            EntityDdlUtils.initEmbeddable(compositeKeyTable);

            // The embedded id points at the existing key columns, so "newColumn" is NO and no DDL
            // is generated for it.
            EntityAttribute embeddedIdAttribute = new EntityAttribute("id", compositeKeyTable, MappingType.EMBEDDED, "", null);
            embeddedIdAttribute.setId(true);
            embeddedIdAttribute.setSystem(true);
            embeddedIdAttribute.setMandatory(true);
            embeddedIdAttribute.setPersistent(true);
            embeddedIdAttribute.getAdditionalProperties().put("newColumn", "NO");

            dbTable.getAttributes().add(embeddedIdAttribute);

            compositeKeyEntities.put(compKeyClassName, compositeKeyTable);
        }

        ClassDescriptor compKeyTable = compositeKeyEntities.get(compKeyClassName);
        Assert.notNull(compKeyTable, "Composite key entity is null");

        // The key column's own attribute goes into the embeddable, not into the table.
        EntityAttribute compKeyAttr = readColumnAttribute(dbTable, resultSet);
        if (compKeyAttr != null) {
            compKeyTable.getAttributes().add(compKeyAttr);
        }
    }

    /**
     * Table names are compared case-sensitively with the entities that each app module declares
     * for the current store.
     */
    private boolean isNotInBaseProject(DbTable dbTable) {
        for (AppModule module : projectContext.getAppModules()) {
            List<BaseProjectEntity> baseProjectEntities = module.getEntitiesForStore(context.getCurrentStore().getName());
            for (BaseProjectEntity baseProjectEntity : baseProjectEntities) {
                if (Objects.equals(baseProjectEntity.getTable(), dbTable.getTable())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Table names are compared case-sensitively with the current store's existing entities.
     */
    private boolean isNotInProject(DbTable dbTable) {
        for (ClassDescriptor entity : projectContext.getStoreEntities(context.getCurrentStore())) {
            if (Objects.equals(entity.getTable(), dbTable.getTable())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Relies on the JDBC IS_AUTOINCREMENT value "YES"; a database of type WITHOUT_AUTOINCREMENT
     * never reports an auto-increment column.
     */
    private boolean isAutoIncrement(ResultSet resultSet) throws SQLException {
        return dbType != DbType.WITHOUT_AUTOINCREMENT &&
                "YES".equals(resultSet.getString("IS_AUTOINCREMENT"));
    }

    /**
     * Flags MSSQL identity keys when isAfter62Snapshot does not hold. When the key column is not
     * named "id", the inherited "id" attribute is overridden to that column, except under the
     * string-id base, where mapIdColumn already added an explicit id attribute with the column
     * name.
     */
    private void applyIdColumn(DbTable dbTable, String columnName, ResultSet resultSet) throws SQLException {
        if (dbType != null && dbType.isMssql()
                && !VersionUtils.isAfter62Snapshot(projectContext.getBaseProjectsGroup()) && isAutoIncrement(resultSet)) {
            dbTable.addStatus(EntityStatus.PK_IS_IDENTITY);
        }

        ClassDescriptor parent = dbTable.getParent();
        if (!columnName.equalsIgnoreCase("id") && parent != null
                && !parent.getFqn().equals("com.telsaria.cuba.core.entity.BaseStringIdEntity")) {

            dbTable.getAttributeOverrides().put("id", columnName);
        }
    }

    /**
     * When isAfter62Snapshot does not hold, uuid, createTs and createdBy are inherited from the
     * base entity. Matching columns are removed as attributes, and missing ones are recorded as
     * new columns with defaults, such as 'import' for createdBy. Matching columns of the right
     * type are then marked as system attributes, and the entity traits are set to match.
     */
    private void addSystemAttributes(DbTable dbTable) {
        if (!VersionUtils.isAfter62Snapshot(projectContext.getBaseProjectsGroup())) {
            // A UUID-based parent already supplies uuid, so it is not inherited a second time.
            if (!Objects.equals(dbTable.getParent().getFqn(), "com.telsaria.cuba.core.entity.BaseUuidEntity")) {
                inheritSystemColumn("uuid", "UUID", DataType.UUID, dbTable, typeMapper.getDefaultValue(DataType.UUID.getLabel()));
            }
            inheritSystemColumn("createTs", "CREATE_TS", DataType.Date, dbTable, context.getCurrentTimestampDefault());
            inheritSystemColumn("createdBy", "CREATED_BY", DataType.String, dbTable, "'import'");
        }

        if (mapSystemColumn("version", "VERSION", DataType.Integer, dbTable, "0")) {
            dbTable.setVersioned(true);
        }
        if (mapSystemColumn("uuid", "UUID", DataType.UUID, dbTable, typeMapper.getDefaultValue(DataType.UUID.getLabel()))) {
            dbTable.setHasUuid(true);
        }
        if (mapSystemColumnPair("createTs", "CREATE_TS", "createdBy", "CREATED_BY", dbTable)) {
            dbTable.setCreatable(true);
        }
        if (mapSystemColumnPair("updateTs", "UPDATE_TS", "updatedBy", "UPDATED_BY", dbTable)) {
            dbTable.setUpdatable(true);
        }
        if (mapSystemColumnPair("deleteTs", "DELETE_TS", "deletedBy", "DELETED_BY", dbTable)) {
            dbTable.setSoftDelete(true);
        }
    }

    /**
     * Both columns of a pair must exist with the right types, a Date timestamp and a String user,
     * or neither is marked. For example, UPDATE_TS with no UPDATED_BY leaves the table not
     * updatable.
     */
    private boolean mapSystemColumnPair(String attrName, String columnName,
                                        String secondAttrName, String secondColumn, DbTable dbTable) {
        EntityAttribute attr = context.findSystemAttribute(attrName, columnName, DataType.Date, dbTable);
        if (attr != null && MappingUtils.hasType(attr, DataType.Date, null)) {
            EntityAttribute attr2 = context.findSystemAttribute(secondAttrName, secondColumn, DataType.String, dbTable);
            if (attr2 != null && MappingUtils.hasType(attr2, DataType.String, null)) {
                markSystemColumn(attrName, attr);
                markSystemColumn(secondAttrName, attr2);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Marks one column as a system attribute when findSystemAttribute locates it with the expected
     * type.
     */
    private boolean mapSystemColumn(String attributeName, String columnName, DataType type, DbTable dbTable, String defaultValue) {
        EntityAttribute attribute = context.findSystemAttribute(attributeName, columnName, type, dbTable);
        if (attribute != null && MappingUtils.hasType(attribute, type, null)) {
            markSystemColumn(attributeName, attribute);
            return true;
        }
        return false;
    }

    /**
     * Handles three cases. A column of the right type is removed from the attributes and kept as
     * inherited with its existing SQL type. A column of the wrong type only flags the table. No
     * column at all records a new inherited column, whose SQL type comes from the entity's own
     * attribute, or "?" when there is none.
     */
    private void inheritSystemColumn(String attributeName, String columnName, DataType type,
                                     DbTable dbTable, String defaultValue) {
        EntityAttribute attribute = context.findSystemAttribute(attributeName, columnName, type, dbTable);
        if (attribute != null && MappingUtils.hasType(attribute, type, null)) {
            dbTable.getAttributes().remove(attribute);
            dbTable.getInheritanceSystemAttrInfoMap().put(attributeName,
                    new InheritedAttributeInfo(false,
                            (String) attribute.getAdditionalProperties().get("columnSqlType"), null));
        } else if (attribute != null) {
            // incorrect system column
            dbTable.addStatus(EntityStatus.INCORRECT_TYPE_SYSTEM_COLUMN);
        } else {
            EntityAttribute ddlAttribute = dbTable.findAttribute(attributeName);
            String sqlType = ddlAttribute == null ? "?" : typeMapper.getMappedType(dbTable, ddlAttribute);
            dbTable.getInheritanceSystemAttrInfoMap().put(attributeName, new InheritedAttributeInfo(true, sqlType, defaultValue));
        }
    }

    /**
     * The canonical name replaces the one derived from the column, and the column is flagged as
     * already existing so no DDL is produced for it.
     */
    private void markSystemColumn(String attrName, EntityAttribute attribute) {
        attribute.setSystem(true);
        attribute.setName(attrName);
        attribute.getAdditionalProperties().put("newColumn", "NO");
    }

    @SneakyThrows
    private boolean mapColumns(DbTable dbTable, Set<ForeignKey> foreignKeys, Set<String> pks) {
        int keySize = pks.size();
        if (keySize != 2 || keySize != foreignKeys.size()) {
            return false;
        }

        for (ForeignKey fk : foreignKeys) {
            // Key membership is checked case-sensitively here, while containsColumn below ignores
            // case.
            if (!pks.contains(fk.fkColumn)) {
                return false;
            }
        }
        try (ResultSet resultSet =
                     metaData.getColumns(null, schemaName, DbSchemaManager.getTableName(connectionInfo, dbTable.getTable()), "%")) {
            while (resultSet.next()) {
                String columnDef = resultSet.getString("COLUMN_DEF");
                String columnName = resultSet.getString("COLUMN_NAME");
                String dbColumnType = resultSet.getString("TYPE_NAME").toLowerCase();
                // A column that the application would have to fill makes the table more than a
                // link, so it stays an entity.
                if (columnDef == null && !containsColumn(foreignKeys, columnName) && !isAutoIncrement(resultSet)
                        && !typeMapper.getAutomaticallyGeneratedTypes().contains(dbColumnType)) {
                    return false;
                }
            }
        }

        Iterator<ForeignKey> fkIndex = foreignKeys.iterator();
        ForeignKey fk1 = fkIndex.next();
        ClassDescriptor entity1 = findEntityByTable(fk1.pkTable);

        ForeignKey fk2 = fkIndex.next();
        ClassDescriptor entity2 = findEntityByTable(fk2.pkTable);

        if (entity1 == null || entity2 == null) {
            return false;
        }

        dbTable.addStatus(EntityStatus.JOIN_TABLE);

        // Each side owns its own list, and its join column is the foreign key that points back to
        // that side.
        entity1.getAttributes().add(createManyToManyAttribute(dbTable.getTable(), fk1.fkColumn, fk2.fkColumn, entity2));
        entity2.getAttributes().add(createManyToManyAttribute(dbTable.getTable(), fk2.fkColumn, fk1.fkColumn, entity1));

        return true;
    }

    private boolean containsColumn(Set<ForeignKey> foreignKeys, String columnName) {
        for (ForeignKey fk : foreignKeys) {
            if (columnName.equalsIgnoreCase(fk.fkColumn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an owning many-to-many list attribute named after the target table, for example ROLES
     * gives "roles". Its join table has joinColumn pointing to the owner and inverseJoinColumn
     * pointing to the target.
     */
    private EntityAttribute createManyToManyAttribute(String joinTableName, String joinColumn, String inverseJoinColumn, ClassDescriptor type) {
        EntityAttribute attr1 = new EntityAttribute();
        attr1.setName(toJavaName(type.getTable(), false));
        attr1.setType(type);
        attr1.setMappingType(MappingType.ASSOCIATION);
        attr1.setCardinality(Cardinality.MANY_TO_MANY);
        attr1.setCollectionType(CollectionType.List);
        attr1.setOwner(true);

        JoinTableDefinition joinTable = new JoinTableDefinition();
        joinTable.setName(joinTableName);
        JoinColumnInfo joinCol = new JoinColumnInfo();
        joinCol.setName(joinColumn);
        joinTable.setJoinColumn(joinCol);

        JoinColumnInfo inverseJoinCol = new JoinColumnInfo();
        inverseJoinCol.setName(inverseJoinColumn);
        joinTable.setInverseJoinColumn(inverseJoinCol);

        attr1.setJoinTable(joinTable);
        return attr1;
    }

    /**
     * Looks a table name up case-insensitively, first among the imported tables and then among the
     * current store's entities. Returns the first match, or null.
     */
    @Nullable
    private ClassDescriptor findEntityByTable(String parentTable) {
        for (DbTable table : allTables) {
            if (parentTable.equalsIgnoreCase(table.getTable())) {
                return table;
            }
        }

        for (ClassDescriptor value : projectContext.getStoreEntities(context.getCurrentStore())) {
            if (parentTable.equalsIgnoreCase(value.getTable())) {
                return value;
            }
        }
        return null;
    }

    @SneakyThrows
    private Set<ForeignKey> readForeignKeys(String tableName) {
        Set<ForeignKey> foreignKeys = new HashSet<>();
        try (ResultSet resultSet =
                     metaData.getImportedKeys(null, schemaName, DbSchemaManager.getTableName(connectionInfo, tableName))) {
            while (resultSet.next()) {
                String pkTable = resultSet.getString("PKTABLE_NAME");
                String pkColumn = resultSet.getString("PKCOLUMN_NAME");
                // Despite its name this variable holds the local foreign-key column.
                String foreignKeyName = resultSet.getString("FKCOLUMN_NAME");
                String fkName = resultSet.getString("FK_NAME");

                foreignKeys.add(new ForeignKey(pkColumn, pkTable, foreignKeyName, fkName));
            }
        }
        return foreignKeys;
    }

    /**
     * Picks the entity's id base class from the key column's SQL type and auto-increment flag.
     * String keys also get an explicit id attribute, since that base does not map the column
     * itself. Unsupported types flag the table and leave its parent unchanged.
     */
    private void mapIdColumn(DbTable dbTable, String columnName, ResultSet resultSet) throws SQLException {
        String dbColumnType = resultSet.getString("TYPE_NAME").toLowerCase();
        int columnSize = resultSet.getInt("COLUMN_SIZE");
        int decimalDigits = resultSet.getInt("DECIMAL_DIGITS");

        DataType type = typeMapper.getJavaType(dbColumnType, columnSize, decimalDigits, true);
        // decimals without fraction digits become Integer or Long
        if (type == DataType.BigDecimal && decimalDigits == 0) {
            // Example: NUMBER(8,0) becomes Integer and NUMBER(12,0) becomes Long. Any 9-digit
            // value fits in an int, whose maximum has 10 digits.
            type = columnSize < 10 ? DataType.Integer : DataType.Long;
        }

        if (type == null || !supportedJavaTypes.contains(type.getClassName())) {
            dbTable.addStatus(EntityStatus.UNSUPPORTED_PK_TYPE);
            return;
        }

        ClassDescriptor idEntity = null;
        boolean autoIncrement = isAutoIncrement(resultSet);
        // Identity bases are used only for auto-increment Integer or Long keys, under the
        // base-project checks below; otherwise resolveBaseEntity picks a plain id base.
        if (autoIncrement) {
            if (VersionUtils.supportsIntIdentityId(projectContext.getBaseProjectsGroup())) {
                if (type == DataType.Integer) {
                    idEntity = EntityDdlUtils.findEntity(projectContext, "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity");
                } else if (type == DataType.Long) {
                    idEntity = EntityDdlUtils.findEntity(projectContext, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
                }
            } else if (VersionUtils.isAfter62Snapshot(projectContext.getBaseProjectsGroup())) {
                if (type == DataType.Integer || type == DataType.Long) {
                    idEntity = EntityDdlUtils.findEntity(projectContext, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
                }
            }
        }

        if (idEntity == null) {
            idEntity = resolveBaseEntity(type);
        }

        if (type == DataType.String) {
            String attrName = toJavaName(columnName, false);
            EntityAttribute attribute = new EntityAttribute(attrName, DataType.String, MappingType.DATATYPE,
                    columnName, null, String.valueOf(columnSize), false);

            attribute.setId(true);
            attribute.setSystem(true);
            attribute.setPersistent(true);
            attribute.setMandatory(true);
            attribute.setPersistent(true);
            // The SQL type is mapped from the finished attribute, so it reflects the column size
            // set above.
            attribute.getAdditionalProperties().put("columnSqlType", typeMapper.getMappedType(dbTable, attribute));
            attribute.getAdditionalProperties().put("newColumn", "NO");
            dbTable.getAttributes().add(attribute);
        }

        setParentEntity(dbTable, idEntity);
    }

    /**
     * Parent, parent class name and parent package are kept in sync; a null entity clears all
     * three.
     */
    private void setParentEntity(DbTable dbTable, ClassDescriptor idEntity) {
        dbTable.setParent(idEntity);
        dbTable.setParentClassName(idEntity != null ? idEntity.getClassName() : null);
        dbTable.setParentPackage(idEntity != null ? idEntity.getPackageName() : null);
    }

    /**
     * Gives the id base entity for UUID, String, Long or Integer, and null for any other type.
     */
    @Nullable
    private ClassDescriptor resolveBaseEntity(DataType type) {
        ClassDescriptor idEntity;
        switch (type) {
            case UUID:
                idEntity = EntityDdlUtils.findEntity(projectContext, "com.telsaria.cuba.core.entity.BaseUuidEntity");
                break;
            case String:
                idEntity = EntityDdlUtils.findEntity(projectContext, "com.telsaria.cuba.core.entity.BaseStringIdEntity");
                break;
            case Long:
                idEntity = EntityDdlUtils.findEntity(projectContext, "com.telsaria.cuba.core.entity.BaseLongIdEntity");
                break;
            case Integer:
                idEntity = EntityDdlUtils.findEntity(projectContext, "com.telsaria.cuba.core.entity.BaseIntegerIdEntity");
                break;
            default:
                return null;
        }
        return idEntity;
    }

    /**
     * Turns one column row into an attribute. Unsupported SQL types and user-excluded columns are
     * still returned, with an "unmappedColumn" reason and the table flagged UNMAPPED_COLUMNS. null
     * is returned only for a blank column name.
     */
    @Nullable
    @SneakyThrows
    private EntityAttribute readColumnAttribute(DbTable dbTable,
                                                ResultSet resultSet) {
        String columnName = resultSet.getString("COLUMN_NAME");
        if (StringUtils.isBlank(columnName)) {
            return null;
        }

        EntityAttribute attribute = new EntityAttribute();
        attribute.setPersistent(true);

        String column = columnName;
        // Names that need quoting or are keywords are wrapped in the dialect's quote character,
        // while the attribute name still comes from the bare name.
        if (EntityDdlUtils.needsQuoting(columnName) || isReservedKeyword(columnName)) {
            String wrapQuote = typeMapper.getWrapQuote(true);
            column = wrapQuote + columnName + wrapQuote;
        }

        attribute.setColumn(column);

        String attributeName = toJavaName(columnName, false);
        attribute.setName(attributeName);

        attribute.getAdditionalProperties().put("newColumn", "NO");

        String dbColumnType = resultSet.getString("TYPE_NAME").toLowerCase();
        // Values of these types are produced by the database, so the attribute is read-only.
        if (typeMapper.getAutomaticallyGeneratedTypes().contains(dbColumnType)) {
            attribute.setReadOnly(true);
        }

        attribute.getAdditionalProperties().put("columnSqlType", dbColumnType);

        int columnSize = resultSet.getInt("COLUMN_SIZE");
        int decimalDigits = resultSet.getInt("DECIMAL_DIGITS");

        // The last argument lets a column named "uuid" map to a UUID type.
        DataType type = typeMapper.getJavaType(dbColumnType, columnSize, decimalDigits, "uuid".equalsIgnoreCase(columnName));
        if (type != null) {
            attribute.setType(type);
            attribute.setMappingType(MappingType.DATATYPE);

            if (type == DataType.BigDecimal) {
                attribute.setPrecision(columnSize);
                attribute.setScale(decimalDigits);
            } else if (type == DataType.String) {
                // A length at or above the dialect's maximum varchar length is written as empty;
                // other lengths are kept, for example VARCHAR(50) gives "50".
                attribute.setLength(columnSize >= typeMapper.getMaxVarcharLength(dbColumnType) ? "" : String.valueOf(columnSize));
            } else if (type.getClassName().equals("Date")) {
                TemporalType temporalType = typeMapper.getTemporalType(dbColumnType);
                if (temporalType != null) {
                    attribute.setTemporalType(temporalType);
                    // A generic date becomes DateTime, Date or Time to match the column's temporal
                    // type.
                    type = toJavaType(temporalType);
                    attribute.setType(type);
                }
            }
            attribute.setMandatory(resultSet.getString("IS_NULLABLE").equals("NO"));
        } else {
            dbTable.addStatus(EntityStatus.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Unsupported SQL type");
        }

        // The exclusion list is checked only for columns that are otherwise mapped. Entries are
        // compared whole and case-insensitively against the column name, not as patterns.
        if (attribute.getAdditionalProperties().get("unmappedColumn") == null) {
            boolean contains = context.naming.getExcludeMappingColumns()
                    .stream().anyMatch(pattern -> StringUtils.equalsIgnoreCase(pattern, columnName));

            if (contains) {
                dbTable.addStatus(EntityStatus.UNMAPPED_COLUMNS);
                attribute.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
            }
        }

        return attribute;
    }

    /**
     * Maps each temporal type to the matching date data type.
     */
    private DataType toJavaType(TemporalType temporalType) {
        switch (temporalType) {
            case TIMESTAMP:
                return DataType.DateTime;
            case DATE:
                return DataType.Date;
            case TIME:
                return DataType.Time;
            default:
                return null;
        }
    }

    @Nullable
    private ForeignKey findForeignKeyByColumn(Set<ForeignKey> foreignKeys, String columnName) {
        for (ForeignKey fk : foreignKeys) {
            if (Objects.equals(fk.fkColumn, columnName)) {
                return fk;
            }
        }
        return null;
    }

    /**
     * Turns a plain column attribute into a lazy many-to-one association to the referenced entity,
     * keeping its column. If the referenced table is unknown or unmapped, the column is flagged
     * with the reason and stays a plain attribute.
     */
    private boolean resolveAssociation(DbTable dbTable, EntityAttribute attribute, Set<ForeignKey> foreignKeys,
                                       String column) {
        ForeignKey fk = findForeignKeyByColumn(foreignKeys, column);
        if (fk == null) {
            return false;
        }

        ClassDescriptor parent = findEntityByTable(fk.pkTable);
        if (parent == null) {
            dbTable.addStatus(EntityStatus.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Referenced table (" + fk.pkTable
                    + ") not found");
            return false;
        }
        if (parent instanceof DbTable && ((DbTable) parent).isNotMapped()) {
            dbTable.addStatus(EntityStatus.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Referenced table (" + fk.pkTable
                    + ") is not mapped");
            return false;
        }

        attribute.setType(parent);
        attribute.setLength(null);
        attribute.setMappingType(MappingType.ASSOCIATION);
        attribute.setCardinality(Cardinality.MANY_TO_ONE);
        attribute.setFetchType(FetchType.LAZY);
        return true;
    }

    /**
     * Derives a unique class name from the table name, for example SALES_ORDER gives SalesOrder.
     * It then sets the entity name to namespace$SalesOrder and points the entity at
     * packageName/SalesOrder.java.
     */
    private void initEntity(DbTable dbTable, String tableName) {
        String className = toJavaName(tableName, true);
        dbTable.setClassName(className);
        dbTable.setName(projectContext.getNamespace() + "$" + className);

        dbTable.setPackageName(packageName);
        dbTable.setModule(module);
        dbTable.setReference(ResourceRef.of(packageName, className).withExtension(".java"));

        dbTable.setPersistentEntity(true);
    }

    /**
     * Derives a Java name. A trailing "_ID" is stripped, an all-uppercase name is lowercased, and
     * underscore parts are capitalised, with the first character raised for classes and lowered
     * for attributes. Examples: CUSTOMER_ID gives attribute "customer", and ORDER_LINE gives class
     * "OrderLine". A name without underscores keeps its inner case. The result is made unique in
     * the class or attribute name set.
     */
    private String toJavaName(String name, boolean upperFirstCharacter) {
        if (StringUtils.isBlank(name)) {
            return name;
        }
        if (name.toUpperCase().endsWith("_ID")) {
            name = name.substring(0, name.length() - "_ID".length());
        }

        if (name.equals(name.toUpperCase())) { // all names in upper case
            name = name.toLowerCase();
        }
        StringBuilder sb = new StringBuilder();

        if (name.contains("_")) {
            String[] parts = name.split("[_]");
            for (String part : parts) {
                if (StringUtils.isNotBlank(part)) {
                    // Inner capitals inside a part are lowered, so Order_LineItem gives
                    // "OrderLineitem".
                    sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase());
                }
            }
        } else { // simple case - one word
            sb.append(name);
        }
        // first character in upper case for class names, in lower case otherwise
        char firstCharacter = upperFirstCharacter ? Character.toUpperCase(sb.charAt(0)) : Character.toLowerCase(sb.charAt(0));
        // toValidJavaName runs after the case change, so it sees the final casing.
        String javaName = MappingUtils.toValidJavaName(firstCharacter + sb.substring(1));

        // "id" gets a trailing underscore
        if ("id".equalsIgnoreCase(javaName)) {
            // The id attribute comes from the base entity, so a column named ID becomes "id_".
            javaName = javaName + "_";
        }

        return makeUnique(javaName, upperFirstCharacter ? classNames : attributeNames);
    }

    /**
     * Appends 1, 2, … until the name is free, for example customer, customer1, customer2. The
     * result is added to the set, so a later call cannot return it again.
     */
    private String makeUnique(String javaName,
                              Set<String> uniqueNames) {
        String uniqueName = javaName;
        int i = 1;
        while (uniqueNames.contains(uniqueName)) {
            uniqueName = javaName + i;
            i++;
        }
        uniqueNames.add(uniqueName);
        return uniqueName;
    }

    /**
     * Returns a copy of the composite-key embeddables in creation order, so callers cannot change
     * the generator's map.
     */
    public List<DbTable> getCompositeKeyEntities() {
        return new ArrayList<>(compositeKeyEntities.values());
    }

}
