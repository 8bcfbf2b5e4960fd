/*
 * Builds entity descriptions for a project from database tables read through JDBC metadata. For
 * each selected table it checks for reserved words and duplicate names, reads primary and foreign
 * keys, picks a base parent entity from the key type, maps columns to attributes and marks system
 * columns. build() runs this for every table first, then makes a second pass that turns foreign
 * key columns into many-to-one associations, because referenced tables need their class names and
 * status in place before they can be linked. Two-column link tables become many-to-many attributes
 * on the tables they join, and composite keys create extra embeddable key entities. packageName is
 * read throughout build, so setPackageName must be called before it.
 */
package com.telsaria.studio.backend.dbscript;

import com.telsaria.studio.backend.entity.EntityKind;
import com.telsaria.studio.backend.entity.EntityTypeResolver;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.db.DbObjectNames;
import com.telsaria.studio.backend.entity.db.DbTypeMapper;
import com.telsaria.studio.backend.project.ProjectUtils;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.PrimaryKeyInfo;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.StudioConstants;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.InterfaceFolder;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.InheritanceAttrInfo;
import com.telsaria.studio.common.model.EntityInfo;
import com.telsaria.studio.common.model.MappingStatus;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.ExistingEntityTable;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.CollectionType;
import com.telsaria.studio.common.model.ConnectionInfo;
import com.telsaria.studio.common.model.jpa.JoinColumn;
import com.telsaria.studio.common.model.jpa.JoinTable;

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

public class ScriptBuilder {

    private final SqlScriptGenerator generator;
    private final DbType dbType;

    /**
     * Class names of the data types accepted for a single-column primary key. addPrimaryKeyColumn
     * sets UNSUPPORTED_PK_TYPE for any other resolved type.
     */
    public static final List<String> ID_CLASS_NAMES = Arrays.asList(
            DataType.Integer.getClassName(),
            DataType.Long.getClassName(),
            DataType.String.getClassName(),
            DataType.UUID.getClassName());

    private final String schema;
    private final ConnectionInfo connectionInfo;
    /**
     * JDBC metadata is the only source of column, primary key and imported key information. Each
     * query opens a ResultSet that try-with-resources closes.
     */
    private DatabaseMetaData metaData;
    /**
     * tables holds the entries to be processed. allTables holds those entries followed by the
     * extra list and is the only list findTableInfo searches, so a reference can resolve to a
     * table that is not processed itself.
     */
    private List<EntityInfo> tables;
    private List<EntityInfo> allTables;
    private String packageName;

    private final DbObjectNames objectNames;
    private final Project project;
    private final DbTypeMapper typeMapper;
    private final InterfaceFolder folder;

    /**
     * Seeded in the constructor with the project's entity class names and any class names already
     * set on allTables. uniqueName adds to it, so a second table mapping to "Order" becomes
     * "Order1".
     */
    private final Set<String> usedClassNames = new HashSet<>();
    /**
     * Unlike class names, attribute names only need to be unique per table. build resets this set
     * to the reserved attribute names before each table.
     */
    private final Set<String> usedAttributeNames = new HashSet<>();
    /**
     * Keyed by "<ClassName>CompKey". Insertion order is kept, so getProcessedEntities returns the
     * key entities in creation order.
     */
    private final Map<String, EntityInfo> compositeKeyEntities = new LinkedHashMap<>();

    public ScriptBuilder(DatabaseMetaData metaData, SqlScriptGenerator generator,
                         List<EntityInfo> tables, List<EntityInfo> allTables) {

        this.metaData = metaData;
        this.generator = generator;
        objectNames = generator.connectionProvider;
        project = generator.dbContext;
        typeMapper = generator.dialect;
        connectionInfo = generator.getDbProperties();

        this.tables = tables;
        // The processed tables go first, and findTableInfo returns the first case-insensitive
        // match. A processed table therefore wins over a same-named entry from the extra list.
        this.allTables = new ArrayList<>(tables);
        this.allTables.addAll(allTables);
        schema = DbObjectNames.getSchema(connectionInfo);

        folder = project.getModule(InterfaceFolder.class);

        // Existing project classes are reserved so that generated classes never reuse their names.
        for (Entity entity : project.getEntities()) {
            usedClassNames.add(entity.getClassName());
        }

        for (EntityInfo info : allTables) {
            if (StringUtils.isNotBlank(info.getClassName())){
                usedClassNames.add(info.getClassName());
            }
        }

        dbType = connectionInfo.getType();
    }

    /**
     * Each table is processed completely before any foreign key is resolved. Reordering these
     * steps would link columns to tables that have no class name or status yet.
     */
    public void build(){
        for (EntityInfo table : tables) {
            usedAttributeNames.clear();
            usedAttributeNames.addAll(StudioConstants.RESERVED_ATTRIBUTE_NAMES);
            processTable(table);
        }

        // Run after every table is processed, so reference.hasError() reflects each target's final
        // status and a link to a rejected table becomes an unmapped column.
        resolveForeignKeys();
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Multi-column constraints are handled first and remove their column attributes. The
     * per-attribute loop then converts the remaining single foreign key columns in place.
     */
    private void resolveForeignKeys(){
        for (EntityInfo table : tables) {
            Set<ForeignKeyInfo2> importedKeys = table.getImportedKeys();
            if (importedKeys.isEmpty()){
                continue;
            }
            addSharedKeyAssociations(table, importedKeys);
            for (Attribute attribute : table.getAttributes()) {
                String clearDbColumn = attribute.getClearDbColumn();
                resolveReference(table, attribute, importedKeys, clearDbColumn);
            }
        }
    }

    /**
     * Groups imported key rows by constraint name and turns each multi-column constraint into one
     * many-to-one attribute with a join-column map. For example, a constraint over ORDER_NO and
     * ORDER_LINE becomes one attribute typed by the referenced entity, with join columns
     * ORDER_NO→NO and ORDER_LINE→LINE, and the two plain column attributes are dropped.
     */
    private void addSharedKeyAssociations(EntityInfo table, Set<ForeignKeyInfo2> importedKeys){
        Set<String> used = new HashSet<>();

        for (ForeignKeyInfo2 fk : importedKeys) {
            // The outer loop visits every row of a constraint, and this set makes sure each name
            // is handled once. Rows with a null FK_NAME form a single group because Objects.equals
            // treats two nulls as equal.
            if (used.contains(fk.fkName)){
                continue;
            }
            used.add(fk.fkName);

            Set<ForeignKeyInfo2> sharedFkSet = importedKeys.stream()
                    .filter(f -> Objects.equals(fk.fkName, f.fkName))
                    .collect(Collectors.toSet());

            // A single-column constraint is left for resolveReference.
            if (sharedFkSet.size() <= 1){
                continue;
            }

            // The set has no defined order, so the referenced table is taken from whichever row
            // comes first.
            ForeignKeyInfo2 firstFk = sharedFkSet.iterator().next();
            EntityInfo reference = findTableInfo(firstFk.referenceTable);
            if (reference == null || reference.hasError()) {
                continue;
            }

            Attribute newAttr = new Attribute();
            newAttr.setName(toJavaName(reference.getClassName(), false));
            newAttr.setPersistent(true);
            newAttr.setType(reference);
            newAttr.setLength(null);
            newAttr.setMappingType(MappingType.ASSOCIATION);
            newAttr.setCardinality(Cardinality.MANY_TO_ONE);
            newAttr.setFetchType(FetchType.LAZY);
            newAttr.setJoinColumns(toJoinColumns(sharedFkSet));
            newAttr.setColumn(null);

            table.getAttributes().add(newAttr);

            // Matches are collected and removed afterwards so the attribute list is not changed
            // while it is iterated. Column names are compared case-insensitively.
            List<Attribute> attributesToRemove = new ArrayList<>();
            for (ForeignKeyInfo2 f : sharedFkSet) {
                for (Attribute a : table.getAttributes()) {
                    if (f.column != null && f.column.equalsIgnoreCase(a.getClearDbColumn())){
                        // The association is mandatory if any of the columns it replaces was
                        // mandatory.
                        if (a.isMandatory()) {
                            newAttr.setMandatory(true);
                        }
                        attributesToRemove.add(a);
                    }
                }
            }
            table.getAttributes().removeAll(attributesToRemove);
        }
    }

    /**
     * Maps each foreign key column to its referenced column in the set's iteration order. A
     * repeated column keeps only its last referenced column.
     */
    private LinkedHashMap<String, String> toJoinColumns(Set<ForeignKeyInfo2> fkSet){
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (ForeignKeyInfo2 fk : fkSet) {
            map.put(fk.column, fk.referenceColumn);
        }
        return map;
    }

    /**
     * Checks run in a fixed order: a blank name throws, a reserved name or a duplicate table in
     * the project or a base project stops with a status. Only a table that passes these has its
     * keys read, entity set up, columns mapped, system columns marked and the entity finished.
     */
    private void processTable(EntityInfo table) {
        String tableName = table.getTable();
        if (StringUtils.isBlank(tableName)) {
            throw new IllegalStateException("Table is empty");
        }

        if (isReservedKeyword(tableName)) {
            table.setStatusWithMessage(MappingStatus.RESERVED_DBMS_KEYWORD,
                    generator.resources.getMessage("DbMappingGenerator.reservedTableName", tableName));
            return;
        }

        table.setStatus(MappingStatus.OK);

        if (!isUniqueInProject(table)) {
            table.setStatus(MappingStatus.DUPLICATE_TABLE_NAME);
            return;
        }
        if (!isUniqueInBaseProjects(table)) {
            table.setStatus(MappingStatus.DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT);
            return;
        }

        Set<ForeignKeyInfo2> fkSet = loadForeignKeys(tableName);
        table.setImportedKeys(fkSet);

        PrimaryKeyInfo primaryKeyInfo = objectNames.getPrimaryKeys(metaData, schema, connectionInfo, tableName);
        Set<String> primaryKeys = (Set<String>) primaryKeyInfo.columns;

        // A view whose metadata reports no primary key keeps the key columns already stored on its
        // EntityInfo.
        if (primaryKeys.isEmpty() && table.isViewType() && !table.getPrimaryKeys().isEmpty()) {
            primaryKeys = new LinkedHashSet<>(table.getPrimaryKeys());
        }
        table.getPrimaryKeys().addAll(primaryKeys);
        table.setPkName((String) primaryKeyInfo.name);
        // When there is not exactly one key column: exactly two that match the two foreign keys
        // make a link table and stop. A composite key with no dependent tables and no generic-id
        // support gets MIGRATE_COMPOSITE_PRIMARY_KEY and a UUID parent. No key gives CHOOSE_PK for
        // a view or CREATE_NEW_PK otherwise, plus a UUID parent. Any other composite key stops
        // with COMPOSITE_PRIMARY_KEYS unless generic ids are supported. In that case mapping
        // continues and addCompositeKey builds an embeddable key.
        if (primaryKeys.size() != 1) {
            boolean hasBaseProjects = ProjectUtils.isGenericIdSupported(project.getBaseProjectsGroup());
            if (primaryKeys.size() == 2 && buildJoinTable(table, fkSet, primaryKeys)){
                return;
            }
            if (primaryKeys.size() > 1 && table.getDependentTables().isEmpty() && !hasBaseProjects) {
                table.setStatus(MappingStatus.MIGRATE_COMPOSITE_PRIMARY_KEY);
                addUuidParent(table);
            } else if (primaryKeys.isEmpty()) {
                table.setStatus(table.isViewType() ? MappingStatus.CHOOSE_PK : MappingStatus.CREATE_NEW_PK);
                addUuidParent(table);
            } else if (!hasBaseProjects) {
                table.setStatus(MappingStatus.COMPOSITE_PRIMARY_KEYS);
                return;
            }
        }

        // Empty unless there is exactly one key column. Blank column names are skipped in
        // mapColumns, so the empty value never matches a real column.
        String primaryKeyName = primaryKeys.size() == 1 ? primaryKeys.iterator().next() : "";

        setupEntity(table, tableName);
        // A false result means mapping stopped with a status, so system columns and finishing are
        // skipped.
        if (!mapColumns(table, primaryKeys, primaryKeyName)) return;
        addSystemColumns(table);

        EntityUtils.finishEntity(table);
    }

    /**
     * Names on the project's "freeDbmsKeywords" list are never treated as reserved, whatever the
     * dialect's keyword list says. The comparison ignores case.
     */
    private boolean isReservedKeyword(String name) {
        for (String freeDbmsKeyword : project.getStringList("freeDbmsKeywords") ) {
            if (freeDbmsKeyword.equalsIgnoreCase(name)) {
                return false;
            }
        }
        return typeMapper.getKeywords().isReserved(name);
    }

    /**
     * Gives the table the BaseUuidEntity parent and records the inherited "id" as a new column,
     * with the dialect's SQL type and UUID default. mapColumns may later switch this record to an
     * existing ID column.
     */
    private void addUuidParent(EntityInfo table){
        setParentEntity(table, EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseUuidEntity"));
        InheritanceAttrInfo params = new InheritanceAttrInfo(true,
                typeMapper.getSqlType(table, EntityUtils.getIdAttribute(table)),
                typeMapper.getDefaultValue(DataType.UUID.getLabel()));
        table.getInheritanceSystemAttrInfoMap().put("id", params);
    }

    @SneakyThrows
    private boolean mapColumns(EntityInfo table, Set<String> primaryKeys, String primaryKeyName) {
        try (ResultSet columns = metaData.getColumns(null, schema,
                DbObjectNames.toDbName(connectionInfo, table.getTable()), "%")) {
            while (columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");
                if (StringUtils.isBlank(columnName)) {
                    continue;
                }

                if (!primaryKeyName.equals(columnName) && !("id".equalsIgnoreCase(columnName) && primaryKeys.isEmpty() && !table.isViewType())) {
                    if (primaryKeys.size() > 1 && primaryKeys.contains(columnName)) {
                        addCompositeKey(table, columns);
                    } else if ("id".equalsIgnoreCase(columnName) && !table.isViewType()){
                        table.setStatus(MappingStatus.ID_COLUMN_IS_NOT_PK);
                        return false;
                    } else {
                        Attribute columnAttribute = createColumnAttribute(table, columns);
                        if (columnAttribute != null) {
                            table.getAttributes().add(columnAttribute);
                        }
                    }
                } else {
                    if (isReservedKeyword(columnName)) {
                        table.setStatusWithMessage(MappingStatus.RESERVED_DBMS_KEYWORD,
                                generator.resources.getMessage("DbMappingGenerator.reservedColumnName", columnName));
                        return false;
                    }
                    // Example: a table with an ID column but no key constraint got CREATE_NEW_PK
                    // and a UUID parent earlier. It now changes to ADD_PK_CONSTRAINT_TO_ID_COLUMN,
                    // loses that parent, and the inherited id record is rewritten to describe the
                    // existing column's lowercased type.
                    if (primaryKeys.isEmpty()) {
                        table.setStatus(MappingStatus.ADD_PK_CONSTRAINT_TO_ID_COLUMN);
                        table.setParent(null);
                        table.removeStatus(MappingStatus.CREATE_NEW_PK);
                        //inheritance parameters of id attribute need to update
                        InheritanceAttrInfo inheritanceAttrInfo = table.getInheritanceSystemAttrInfoMap().get("id");
                        if (inheritanceAttrInfo != null) {
                            inheritanceAttrInfo.setNew(false);
                            inheritanceAttrInfo.setValue(null);
                            inheritanceAttrInfo.setSqlType(columns.getString("TYPE_NAME").toLowerCase());
                        }
                    }
                    addPrimaryKeyColumn(table, columnName, columns);
                    addPrimaryKeyOverride(table, columnName, columns);

                    // Stops when handling the key column left an error status, such as an
                    // unsupported key type.
                    if (table.hasError()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Called once per composite key column. The key entity is created only when EntityTypeResolver
     * does not report the table as EMBEDDED. In that case it gets the BaseGenericIdEntity parent,
     * and an embeddable "<Class>CompKey" in "<package>.key" is created and added as the "id"
     * attribute. For example, OrderLine in app.entity gets app.entity.key.OrderLineCompKey.
     */
    private void addCompositeKey(EntityInfo table, ResultSet columns){
        String embEntityName = table.getClassName() + "CompKey";
        if (EntityTypeResolver.resolve(table) != EntityKind.EMBEDDED) {
            table.setParent(EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseGenericIdEntity"));

            EntityInfo embeddedInfo = new EntityInfo();
            embeddedInfo.setClassName(embEntityName);
            embeddedInfo.setParent(EntityUtils.getEmbeddableEntity(project));
            embeddedInfo.setEmbeddable(true);
            String embPackage = packageName + ".key";
            embeddedInfo.setPackageName(embPackage);
            embeddedInfo.setReference(ClassName.of(embPackage, embEntityName).toFilePath(".java"));
            embeddedInfo.setModule(folder);
            embeddedInfo.setName(project.getNamespace() + "$" + embEntityName);
            embeddedInfo.setMetaClass(true);
            EntityUtils.initEntity(embeddedInfo);

            Attribute embeddedAttribute = new Attribute("id", embeddedInfo, MappingType.EMBEDDED, "", null);
            embeddedAttribute.setId(true);
            embeddedAttribute.setSystem(true);
            embeddedAttribute.setMandatory(true);
            embeddedAttribute.setPersistent(true);
            embeddedAttribute.getAdditionalProperties().put("newColumn", "NO");

            table.getAttributes().add(embeddedAttribute);
            compositeKeyEntities.put(embEntityName, embeddedInfo);
        }

        // Each column is added to the key entity found by name in compositeKeyEntities.
        // checkNotNull fails if that entity was never created for this table.
        Entity embEntity = compositeKeyEntities.get(embEntityName);
        Preconditions.checkNotNull(embEntity, "Composite key entity is null");
        Attribute embAttribute = createColumnAttribute(table, columns);
        if (embAttribute != null) {
            embEntity.getAttributes().add(embAttribute);
        }
    }

    /**
     * Compares table names exactly against the tables listed for the current data store's name in
     * every base project.
     */
    private boolean isUniqueInBaseProjects(EntityInfo table) {
        for (BaseProject baseProject : project.getBaseProjects()) {
            for (ExistingEntityTable existingTable : baseProject.getEntityTables(generator.getDataStore().getName())) {
                if (Objects.equals(existingTable.getTable(), table.getTable())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares table names exactly against the project's entities in the same data store.
     */
    private boolean isUniqueInProject(EntityInfo table) {
        for (Entity entity : project.getDataStoreEntities(generator.getDataStore())) {
            if (Objects.equals(entity.getTable(), table.getTable())) return false;
        }
        return true;
    }

    private boolean isAutoIncrement(ResultSet columns) throws SQLException {
        // Oracle columns never count as auto-increment. Elsewhere IS_AUTOINCREMENT must be exactly
        // "YES".
        return dbType != DbType.ORACLE && "YES".equals(columns.getString("IS_AUTOINCREMENT"));
    }

    /**
     * MSSQL identity keys without generic-id support are flagged PK_IS_IDENTITY. A key column not
     * named "id" gets an "id" override onto the real column, unless the parent is
     * BaseStringIdEntity, which already received its own key attribute. For example, ORDER_ID maps
     * id→ORDER_ID.
     */
    private void addPrimaryKeyOverride(EntityInfo table, String columnName, ResultSet columns) throws SQLException {
        if ((dbType == DbType.MSSQL || dbType == DbType.MSSQL_2012) &&
                !ProjectUtils.isGenericIdSupported(project.getBaseProjectsGroup()) && isAutoIncrement(columns)) {
            table.setStatus(MappingStatus.PK_IS_IDENTITY);
        }

        Entity parent = table.getParent();
        if (!columnName.equalsIgnoreCase("id") && parent != null &&
                !parent.getFqn().equals("com.telsaria.cuba.core.entity.BaseStringIdEntity")) {
            table.getAttributeOverrides().put("id", columnName);
        }
    }

    private void addSystemColumns(EntityInfo table) {
        // Without generic-id support, uuid (unless the parent already supplies it), createTs and
        // createdBy are handled by configureSystemColumn as inherited columns. The later steps
        // mark matching existing columns as system attributes and set the table flags.
        if (!ProjectUtils.isGenericIdSupported(project.getBaseProjectsGroup())) {
            if (!Objects.equals(table.getParent().getFqn(), "com.telsaria.cuba.core.entity.BaseUuidEntity")) {
                configureSystemColumn("uuid", "UUID", DataType.UUID, table,
                        typeMapper.getDefaultValue(DataType.UUID.getLabel()));
            }

            configureSystemColumn("createTs", "CREATE_TS", DataType.Date, table,
                    generator.getDateTimeType());
            configureSystemColumn("createdBy", "CREATED_BY", DataType.String, table,
                    "'import'");
        }

        if (addSystemColumn("version", "VERSION", DataType.Integer, table, "0")) {
            table.setVersioned(true);
        }

        if (addSystemColumn("uuid", "UUID", DataType.UUID, table,
                typeMapper.getDefaultValue(DataType.UUID.getLabel()))) {
            table.setHasUuid(true);
        }

        // A date/user pair counts only when both columns exist and are compatible. For example,
        // UPDATE_TS without UPDATED_BY leaves both as ordinary attributes and the table not
        // updatable.
        if (addDateAndUserColumns("createTs", "CREATE_TS",
                "createdBy", "CREATED_BY", table)) {
            table.setCreatable(true);
        }

        if (addDateAndUserColumns("updateTs", "UPDATE_TS",
                "updatedBy", "UPDATED_BY", table)) {
            table.setUpdatable(true);
        }

        if (addDateAndUserColumns("deleteTs", "DELETE_TS",
                "deletedBy", "DELETED_BY", table)) {
            table.setSoftDelete(true);
        }
    }

    /**
     * The user column is looked up only after the date column passes. Nothing is marked unless
     * both pass, so a half pair is never partly converted.
     */
    private boolean addDateAndUserColumns(String dateAttributeName,
                                          String dateColumnName,
                                          String userAttributeName,
                                          String userColumnName,
                                          EntityInfo table) {
        Attribute dateAttribute = generator.findSystemAttribute(dateAttributeName, dateColumnName, DataType.Date, table);
        if (dateAttribute == null || !ColumnUtils.isCompatible(dateAttribute, DataType.Date, null)) {
            return false;
        }

        Attribute userAttribute = generator.findSystemAttribute(userAttributeName, userColumnName, DataType.String, table);
        if (userAttribute == null || !ColumnUtils.isCompatible(userAttribute, DataType.String, null)) {
            return false;
        }

        markAsSystem(dateAttributeName, dateAttribute);
        markAsSystem(userAttributeName, userAttribute);

        return true;
    }

    private boolean addSystemColumn(String attributeName, String columnName, DataType dataType, EntityInfo table, String defaultValue) {
        Attribute attribute = generator.findSystemAttribute(attributeName, columnName, dataType, table);
        if (attribute != null && ColumnUtils.isCompatible(attribute, dataType, null)) {
            markAsSystem(attributeName, attribute);
            return true;
        }
        return false;
    }

    /**
     * There are three outcomes. A compatible existing column is removed from the attributes and
     * recorded as an existing inherited column with its SQL type. An incompatible one flags
     * INCORRECT_TYPE_SYSTEM_COLUMN. A missing one is recorded as a new column with the given
     * default, and its SQL type is "?" when the table has no attribute of that name.
     */
    private void configureSystemColumn(String attributeName, String columnName, DataType dataType, EntityInfo table, String defaultValue) {
        Attribute attribute = generator.findSystemAttribute(attributeName, columnName, dataType, table);
        if (attribute != null && ColumnUtils.isCompatible(attribute, dataType, null)) {
            table.getAttributes().remove(attribute);

            InheritanceAttrInfo inheritanceAttrInfo = new InheritanceAttrInfo(
                    false,
                    (String) attribute.getAdditionalProperties().get("columnSqlType"),
                    null
            );
            table.getInheritanceSystemAttrInfoMap().put(attributeName, inheritanceAttrInfo);
        } else {
            if (attribute != null) {
                table.setStatus(MappingStatus.INCORRECT_TYPE_SYSTEM_COLUMN);
            } else {
                Attribute attr = table.getAttribute(attributeName);
                String sqlType = attr == null ? "?" : typeMapper.getSqlType(table, attr);
                InheritanceAttrInfo inheritanceAttrInfo = new InheritanceAttrInfo(true, sqlType, defaultValue);
                table.getInheritanceSystemAttrInfoMap().put(attributeName, inheritanceAttrInfo);
            }
        }
    }

    /**
     * Renames the attribute to the standard system name, whatever toJavaName produced for the
     * column, and flags it as an existing column.
     */
    private void markAsSystem(String attributeName, Attribute attribute) {
        attribute.setSystem(true);
        attribute.setName(attributeName);
        attribute.getAdditionalProperties().put("newColumn", "NO");
    }

    @SneakyThrows
    private boolean buildJoinTable(EntityInfo table, Set<ForeignKeyInfo2> fkSet, Set<String> primaryKeys) {
        int pkSize = primaryKeys.size();
        if (pkSize != 2 || pkSize != fkSet.size()) {
            return false;
        }
        for (ForeignKeyInfo2 fk : fkSet) {
            if (!primaryKeys.contains(fk.column)){
                return false;
            }
        }

        try (ResultSet columns = metaData.getColumns(null, schema,
                DbObjectNames.toDbName(connectionInfo, table.getTable()), "%")) {
            while (columns.next()) {
                String columnDef = columns.getString("COLUMN_DEF");
                String columnName = columns.getString("COLUMN_NAME");
                String columnType = columns.getString("TYPE_NAME").toLowerCase();
                if (columnDef != null || containsColumn(fkSet, columnName) ||
                        isAutoIncrement(columns) || typeMapper.getReadOnlyTypes().contains(columnType)) {
                    continue;
                }
                return false;
            }
        }


        // The set has no defined order, but both directions are added, so the result does not
        // depend on which row comes first.
        Iterator<ForeignKeyInfo2> iterator = fkSet.iterator();
        ForeignKeyInfo2 fk1 = iterator.next();
        EntityInfo reference1 = findTableInfo(fk1.referenceTable);
        ForeignKeyInfo2 fk2 = iterator.next();
        EntityInfo reference2 = findTableInfo(fk2.referenceTable);

        // Example: USER_ROLE(USER_ID, ROLE_ID) gives the USER entity a list attribute typed ROLE
        // through join column USER_ID and inverse ROLE_ID, and the mirror on ROLE. If either
        // target is not found, false lets processTable continue with its other key handling.
        if (reference1 != null && reference2 != null) {
            reference1.getAttributes().add(newJoinAttribute(table.getTable(), fk1.column, fk2.column, reference2));
            reference2.getAttributes().add(newJoinAttribute(table.getTable(), fk2.column, fk1.column, reference1));
            table.setStatus(MappingStatus.JOIN_TABLE);
            return true;
        }

        return false;
    }

    /**
     * Matches ignore case, unlike the key-membership check in buildJoinTable.
     */
    private boolean containsColumn(Set<ForeignKeyInfo2> fkSet, String columnName){
        for (ForeignKeyInfo2 fk : fkSet) {
            if (columnName.equalsIgnoreCase(fk.column)){
                return true;
            }
        }
        return false;
    }

    /**
     * The attribute is named from the target table name, made unique among the current attribute
     * names. The join table and both join columns are filled from the arguments.
     */
    private Attribute newJoinAttribute(String joinTable, String joinColumnName,
                                       String inverseColumnName, EntityInfo reference){
        Attribute attribute = new Attribute();
        attribute.setName(toJavaName(reference.getTable(), false));
        attribute.setType(reference);
        attribute.setMappingType(MappingType.ASSOCIATION);
        attribute.setCardinality(Cardinality.MANY_TO_MANY);
        attribute.setCollectionType(CollectionType.List);
        attribute.setOwner(true);

        JoinTable jTable = new JoinTable();
        jTable.setName(joinTable);

        JoinColumn jColumn = new JoinColumn();
        jColumn.setName(joinColumnName);
        jTable.setJoinColumn(jColumn);

        JoinColumn inverseJColumn = new JoinColumn();
        inverseJColumn.setName(inverseColumnName);
        jTable.setInverseJoinColumn(inverseJColumn);

        attribute.setJoinTable(jTable);
        return attribute;
    }

    @Nullable
    private EntityInfo findTableInfo(String name) {
        for (EntityInfo table : allTables) {
            if (name.equalsIgnoreCase(table.getTable())) {
                return table;
            }
        }
        return null;
    }

    @SneakyThrows
    private Set<ForeignKeyInfo2> loadForeignKeys(String tableName) {
        Set<ForeignKeyInfo2> fkSet = new HashSet<>();
        try (ResultSet resultSet = metaData.getImportedKeys(null, schema, DbObjectNames.toDbName(connectionInfo, tableName))) {
            while (resultSet.next()) {
                String referenceTable = resultSet.getString("PKTABLE_NAME");
                String referenceColumn = resultSet.getString("PKCOLUMN_NAME");
                String column = resultSet.getString("FKCOLUMN_NAME");
                String fkName = resultSet.getString("FK_NAME");

                fkSet.add(new ForeignKeyInfo2(referenceColumn, referenceTable, column, fkName));
            }
        }
        return fkSet;
    }

    /**
     * The type is resolved with the key flag set, and an unsupported type returns without setting
     * a parent. An auto-increment Integer or Long key gets an identity parent when the base
     * projects support one. Otherwise baseEntityFor picks the parent by type, including for
     * auto-increment String or UUID keys. For example, a plain non-auto integer key gets
     * BaseIntegerIdEntity.
     */
    private void addPrimaryKeyColumn(EntityInfo table, String columnName, ResultSet columns) throws SQLException {
        String columnType = columns.getString("TYPE_NAME").toLowerCase();
        int size = columns.getInt("COLUMN_SIZE");
        int scale = columns.getInt("DECIMAL_DIGITS");

        DataType dataType = typeMapper.resolveDataType(columnType, size, scale, true);
        if (dataType == null || !ID_CLASS_NAMES.contains(dataType.getClassName())) {
            table.setStatus(MappingStatus.UNSUPPORTED_PK_TYPE);
            return;
        }

        Entity baseEntity = null;
        if (isAutoIncrement(columns)) {
            if (ProjectUtils.isIntIdentityIdSupported(project.getBaseProjectsGroup())) {
                if (dataType == DataType.Integer) {
                    baseEntity = EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity");
                } else if (dataType == DataType.Long) {
                    baseEntity = EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
                }
            } else if (ProjectUtils.isGenericIdSupported(project.getBaseProjectsGroup()) &&
                    (dataType == DataType.Integer || dataType == DataType.Long)) {
                baseEntity = EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
            }
        }

        if (baseEntity == null) {
            baseEntity = baseEntityFor(dataType);
        }

        // String keys get an explicit id attribute whose length is the column size, and the
        // override step skips them.
        if (dataType == DataType.String) {
            String attrName = toJavaName(columnName, false);
            Attribute attribute = new Attribute(attrName, DataType.String, MappingType.DATATYPE, columnName, null,
                    String.valueOf(size), false);
            attribute.setId(true);
            attribute.setSystem(true);
            attribute.setPersistent(true);
            attribute.setMandatory(true);
            attribute.setPersistent(true);

            attribute.getAdditionalProperties().put("columnSqlType", typeMapper.getSqlType(table, attribute));
            attribute.getAdditionalProperties().put("newColumn", "NO");
            table.getAttributes().add(attribute);
        }

        setParentEntity(table, baseEntity);
    }

    /**
     * Keeps the parent, its class name and its package in step. A null parent clears all three.
     */
    private void setParentEntity(EntityInfo table, Entity baseEntity) {
        table.setParent(baseEntity);
        table.setParentClassName(baseEntity != null ? baseEntity.getClassName() : null);
        table.setParentPackage(baseEntity != null ? baseEntity.getPackageName() : null);
    }

    @Nullable
    private Entity baseEntityFor(DataType type) {
        switch (type) {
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

    @Nullable
    @SneakyThrows
    private Attribute createColumnAttribute(EntityInfo table, ResultSet columns) {
        String columnName = columns.getString("COLUMN_NAME");
        if (StringUtils.isBlank(columnName)) {
            return null;
        }

        Attribute attribute = new Attribute();
        attribute.setPersistent(true);
        // The quoted form wraps the name in backslash-escaped double quotes as literal text.
        attribute.setColumn(EntityUtils.needsQuoting(columnName) ? "\\\"" + columnName + "\\\"" : columnName);
        attribute.setName(toJavaName(columnName, false));

        attribute.getAdditionalProperties().put("newColumn", "NO");
        String columnType = columns.getString("TYPE_NAME").toLowerCase();
        if (typeMapper.getReadOnlyTypes().contains(columnType)) {
            attribute.setReadOnly(true);
        }

        attribute.getAdditionalProperties().put("columnSqlType", columnType);

        int size = columns.getInt("COLUMN_SIZE");
        int scale = columns.getInt("DECIMAL_DIGITS");
        // Only a column named "uuid" is resolved as a key type.
        boolean isKey = "uuid".equalsIgnoreCase(columnName);
        DataType dataType = typeMapper.resolveDataType(columnType, size, scale, isKey);
        if (dataType != null) {
            attribute.setType(dataType);
            attribute.setMappingType(MappingType.DATATYPE);
            // Example: VARCHAR(255) gets length "255", while a size at or above the dialect's
            // maximum for that type gets an empty length. BigDecimal takes its precision from
            // COLUMN_SIZE and its scale from DECIMAL_DIGITS.
            if (dataType == DataType.BigDecimal) {
                attribute.setPrecision(size);
                attribute.setScale(scale);
            } else if (dataType == DataType.String) {
                Integer maxColumnLength = typeMapper.getMaxLength(columnType);
                attribute.setLength(size >= maxColumnLength ? "" : String.valueOf(size));
            } else if (dataType.getClassName().equals("Date")) {
                TemporalType temporalType = typeMapper.getTemporalType(columnType);
                if (temporalType != null) {
                    attribute.setTemporalType(temporalType);
                    attribute.setType(toDataType(temporalType));
                }
            }

            attribute.setMandatory(columns.getString("IS_NULLABLE").equals("NO"));
        } else {
            table.setStatus(MappingStatus.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Unsupported SQL type");
        }

        // The reserved-word and excluded-column checks apply only to supported types. A reserved
        // name takes precedence over exclusion.
        if (attribute.getAdditionalProperties().get("unmappedColumn") == null) {
            if (isReservedKeyword(columnName)) {
                table.setStatus(MappingStatus.UNMAPPED_COLUMNS);
                attribute.getAdditionalProperties().put("unmappedColumn",
                        generator.resources.getMessage("DbMappingGenerator.reservedColumnName", columnName));
            } else if (generator.naming.getExcludeMappingColumns().stream()
                    .filter(s -> StringUtils.equalsIgnoreCase(s, columnName)).findFirst().isPresent()) {
                table.setStatus(MappingStatus.UNMAPPED_COLUMNS);
                attribute.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
            }
        }
        return attribute;
    }

    private DataType toDataType(TemporalType temporalType){
        // Returns null for any temporal type not listed.
        switch (temporalType){
            case TIMESTAMP:
                return DataType.DateTime;
            case DATE:
                return DataType.Date;
            case TIME:
                return DataType.Time;
        }
        return null;
    }

    @Nullable
    private ForeignKeyInfo2 findForeignKey(Set<ForeignKeyInfo2> fkSet, String column) {
        for (ForeignKeyInfo2 fk: fkSet) {
            if (Objects.equals(fk.column, column)) return fk;
        }
        return null;
    }

    /**
     * Returns false without changes when the column has no foreign key. When the target is missing
     * or in error, it flags the column as unmapped. Otherwise it converts the attribute in place
     * into a lazy many-to-one association typed by the target.
     */
    private boolean resolveReference(EntityInfo table, Attribute attribute, Set<ForeignKeyInfo2> fkSet, String clearDbColumn) {
        ForeignKeyInfo2 fk = findForeignKey(fkSet, clearDbColumn);
        if (fk == null) return false;
        EntityInfo reference = findTableInfo(fk.referenceTable);
        if (reference == null) {
            table.setStatus(MappingStatus.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Referenced table (" + fk.referenceTable + ") not found");
            return false;
        }
        if (reference.hasError()) {
            table.setStatus(MappingStatus.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Referenced table (" + fk.referenceTable + ") is not mapped");
            return false;
        }
        attribute.setType(reference);
        attribute.setLength(null);
        attribute.setMappingType(MappingType.ASSOCIATION);
        attribute.setCardinality(Cardinality.MANY_TO_ONE);
        attribute.setFetchType(FetchType.LAZY);
        return true;
    }

    /**
     * The class name is derived from the table name and made unique among used class names. The
     * entity name is "<namespace>$<Class>", and the file reference comes from the package and
     * class.
     */
    private void setupEntity(EntityInfo table, String tableName) {
        String className = toJavaName(tableName, true);
        table.setClassName(className);
        table.setName(project.getNamespace() + "$" + className);
        table.setPackageName(this.packageName);
        table.setModule(folder);
        table.setReference(ClassName.of(this.packageName, className).toFilePath(".java"));
        table.setPersistentEntity(true);
    }

    /**
     * Example: "ORDER_ITEM_ID" with isEntity false loses "_ID", is lowercased because it is all
     * caps, becomes "OrderItem" from its underscore parts, and then "orderItem". "CUSTOMER" as an
     * entity becomes "Customer". Mixed-case names without underscores such as "OrderLine" keep
     * their case.
     */
    private String toJavaName(String name, boolean isEntity) {
        if (StringUtils.isBlank(name)) return name;

        // 1. remove _id from name
        if (name.toUpperCase().endsWith("_ID")) {
            name = name.substring(0, name.length() - 3);
        }

        // 2. to_lower_case
        if (name.equals(name.toUpperCase())) {
            name = name.toLowerCase();
        }

        // 3. to_camel_case
        StringBuilder sbName = new StringBuilder();
        if (name.contains("_")) {
            for (String tmp : name.split("[_]")) {
                if (StringUtils.isNotBlank(tmp)) {
                    sbName.append(Character.toUpperCase(tmp.charAt(0))).append(tmp.substring(1).toLowerCase());
                }
            }
        } else {
            sbName.append(name);
        }

        name = isEntity ? Character.toUpperCase(sbName.charAt(0)) + sbName.substring(1)
                : Character.toLowerCase(sbName.charAt(0)) + sbName.substring(1);
        name = ColumnUtils.toValidIdentifier(name);

        // 4. case id
        if ("id".equalsIgnoreCase(name)) {
            return name;
        }

        return uniqueName(name, isEntity ? usedClassNames : usedAttributeNames);
    }

    /**
     * Tries the name, then name1, name2 and so on until it finds an unused one, and records the
     * chosen name.
     */
    private String uniqueName(String name, Set<String> usedNames) {
        String newName = name;
        int index = 1;
        while (usedNames.contains(newName)) {
            newName = name + index;
            index++;
        }
        usedNames.add(newName);
        return newName;
    }

    /**
     * A copy of the composite key entities created during build, in creation order.
     */
    public List<EntityInfo> getProcessedEntities(){
        return new ArrayList<>(compositeKeyEntities.values());
    }
}
