/*
 * Builds entity models from database tables read through JDBC DatabaseMetaData. generate maps each
 * table in turn: it checks reserved words and duplicate names, reads the primary and imported
 * foreign keys, picks a base entity from the key type, turns columns into attributes, and folds
 * audit columns into inherited system attributes. Two-column link tables become many-to-many
 * attributes on both referenced entities instead. A second pass then turns foreign key columns
 * into lazy many-to-one associations, so it runs only after every table has its status. Composite
 * keys in add-on projects yield embeddable key entities, returned by getEmbeddedKeyEntities.
 */
package com.telsaria.studio.backend.schema;

import com.telsaria.studio.backend.entity.db.DataSourceProvider;
import com.telsaria.studio.backend.entity.db.SqlDialect;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.IdTypeResolver;
import com.telsaria.studio.backend.entity.ColumnType;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.ClassNameUtils;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.FetchTypes;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.InheritedAttributeInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityStatus;
import com.telsaria.studio.common.model.ProjectResources;
import com.telsaria.studio.common.model.projects.BaseProject;
import com.telsaria.studio.common.model.DataType2;
import com.telsaria.studio.common.model.CollectionType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.mapping.JoinColumn;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.common.Preconditions;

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

public class DbMappingGenerator {
    private final EntityDdlGenerator context;
    private final DbType dbType;
    /**
     * mapPrimaryKey accepts a primary key only if the mapped data type's class name is one of
     * these four. Any other type marks the table UNSUPPORTED_PK_TYPE.
     */
    private static final List<String> supportedPkClassNames = Arrays.asList(
            DataType2.Integer.getClassName(),
            DataType2.Long.getClassName(),
            DataType2.String.getClassName(),
            DataType2.UUID.getClassName()
    );

    private final String schemaName;
    private final DbProperties sourceConfig;
    private DatabaseMetaData metaData;
    /**
     * tables are the ones this generator maps. allTables also holds entities imported earlier, so
     * foreign keys and join tables can resolve to either kind through findTable.
     */
    private List<Entity> tables;
    private List<Entity> allTables;
    /**
     * Read by initEntity and mapCompositeKey, so setPackageName must be called before generate.
     * Otherwise those methods build names and paths from a null package.
     */
    private String packageName;

    private final DataSourceProvider schemaResolver;
    private final Project project;
    private final SqlDialect typeMapper;
    private final ProjectResources module;

    /**
     * Class names collected across the whole run. They are seeded in the constructor with every
     * project entity and every named imported entity, so toJavaName never reuses one of them.
     */
    private final Set<String> usedClassNames = new HashSet<>();
    /**
     * Attribute names for the table currently being mapped. generate resets this set for each
     * table, so attribute names are unique only within one table.
     */
    private final Set<String> usedAttributeNames = new HashSet<>();
    /**
     * Keyed by composite key class name, such as OrderCompKey. Insertion order is kept, so
     * getEmbeddedKeyEntities returns key entities in the order they were created.
     */
    private final Map<String, Entity> embeddedKeyEntities = new LinkedHashMap<>();

    public DbMappingGenerator(DatabaseMetaData metaData, EntityDdlGenerator context,
                              List<Entity> reverseTables, List<Entity> allImportedEntities) {
        this.metaData = metaData;
        this.context = context;
        this.schemaResolver = context.dataSourceProvider;
        this.project = context.projectConfig;
        this.typeMapper = context.dialect;

        this.sourceConfig = context.getDbProperties();

        this.tables = reverseTables;
        // A separate list, so adding imported entities does not change the list of tables to map.
        this.allTables = new ArrayList<>(reverseTables);
        this.allTables.addAll(allImportedEntities);
        this.schemaName = DataSourceProvider.getSchemaName(sourceConfig);

        this.module = project.getModule(ProjectResources.class);

        // Seeding with existing class names makes a table that shares a name with an existing
        // entity get a numbered class name from makeUnique, for example Customer1.
        for (EntityDescriptor entityDescriptor : project.getEntities()) {
            usedClassNames.add(entityDescriptor.getClassName());
        }
        for (Entity entity : allImportedEntities) {
            if (StringUtils.isNotBlank(entity.getClassName())) {
                usedClassNames.add(entity.getClassName());
            }
        }
        // dbType drives database-specific rules later, such as Oracle never counting as
        // auto-increment and MSSQL identity keys.
        this.dbType = sourceConfig.getType();
    }

    public void generate() {
        // Each table is mapped fully before the next one. Foreign keys wait for mapForeignKeys,
        // because reference checks need the status of every target table.
        for (Entity table : tables) {
            usedAttributeNames.clear();
            // The reserved names go in first, so toJavaName gives no column attribute one of those
            // names; a clash gets a numeric suffix instead.
            usedAttributeNames.addAll(com.telsaria.studio.common.StudioConstants.RESERVED_ATTRIBUTE_NAMES);

            mapTable(table);
        }

        mapForeignKeys();
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    private void mapForeignKeys() {
        // Runs after every table has been mapped. findTable and refEntity.hasErrors can then see
        // final statuses, including tables later in the list.
        for (Entity table : tables) {
            Set<ForeignKeyInfo> fkList = table.getImportedKeys();
            if (fkList.isEmpty()) continue;

            // Composite keys are collapsed first. Their per-column attributes are removed, so the
            // loop below no longer sees them; only single-column keys and keys without a name are
            // left to turn into references.
            addManyToOneAttributes(table, fkList);

            // Each remaining attribute is matched by its column name. Attributes whose column
            // matches no foreign key are left unchanged by mapReferenceAttribute.
            for (EntityAttribute attribute : table.getAttributes()) {
                mapReferenceAttribute(table, attribute, fkList, attribute.getColumn());
            }
        }
    }

    /**
     * Collapses each multi-column foreign key, grouped by FK_NAME, into one many-to-one attribute
     * with join columns. It also removes the per-column attributes that attribute replaces.
     * Single-column keys are skipped here and handled by mapReferenceAttribute. Keys whose FK_NAME
     * is null are not grouped and are left to mapReferenceAttribute too.
     */
    private void addManyToOneAttributes(Entity table, Set<ForeignKeyInfo> allFkList) {
        // Each FK_NAME is processed once. Without this set, every column of a three-column key
        // would produce its own duplicate association.
        Set<String> groupedFKs = new HashSet<>();
        for (ForeignKeyInfo fk : allFkList) {
            if (fk.fkName == null || groupedFKs.contains(fk.fkName)) {
                continue;
            }

            groupedFKs.add(fk.fkName);
            Set<ForeignKeyInfo> compositeFks = allFkList.stream()
                    .filter(groupFk -> Objects.equals(fk.fkName, groupFk.fkName))
                    .collect(Collectors.toSet());
            // A single-column key is left for mapReferenceAttribute, which converts the existing
            // column attribute in place.
            if (compositeFks.size() <= 1) continue;

            // if a table has a FK with composite key, we should add only one attribute with many to one association
            Entity entity = findTable(compositeFks.iterator().next().pkTable);
            if (entity == null) {
                // referenced table is not among the mapped tables
                continue;
            }
            // A target with errors has no usable mapping, so the foreign key columns stay plain
            // attributes.
            if (entity.hasErrors()) {
                continue;
            }

            EntityAttribute attribute = new EntityAttribute();
            // The name comes from the referenced class name. For a target class OrderHeader this
            // gives orderHeader, or orderHeader1 if that name is already used in this table.
            attribute.setName(toJavaName(entity.getClassName(), false));
            attribute.setPersistent(true);
            attribute.setType(entity);
            attribute.setLength(null);
            attribute.setMappingType(MappingType.ASSOCIATION);
            attribute.setCardinality(Cardinality.MANY_TO_ONE);
            attribute.setFetchType(FetchTypes.LAZY);

            LinkedHashMap<String, String> joinColumns = toJoinColumns(compositeFks);
            attribute.setJoinColumns(joinColumns);
            attribute.setColumn(null);
            // The new attribute has a null column, so the scan below never matches it and it is
            // not removed along with the replaced columns.
            table.getAttributes().add(attribute);

            // Matching attributes are collected first and removed after the loop, because removing
            // them while iterating table.getAttributes() would break the iteration. Column names
            // match regardless of case.
            List<EntityAttribute> is = new ArrayList<>();
            for (ForeignKeyInfo fk1 : compositeFks) {
                for (EntityAttribute ta1 : table.getAttributes()) {
                    if (fk1.fkColumn != null &&
                            fk1.fkColumn.equalsIgnoreCase(ta1.getColumn())) {
                        // If any replaced column is NOT NULL, the association becomes mandatory.
                        if(ta1.isMandatory()){
                            attribute.setMandatory(true);
                        }
                        is.add(ta1);
                    }
                }
            }
            table.getAttributes().removeAll(is);
        }
    }

    /**
     * Maps each foreign key column to the primary key column it references. Entries follow the
     * iteration order of the set, which is not guaranteed to match the key's column order.
     */
    private LinkedHashMap<String, String> toJoinColumns(Set<ForeignKeyInfo> compositeFks) {
        LinkedHashMap<String, String> joinColumns = new LinkedHashMap<>();
        for (ForeignKeyInfo fk : compositeFks) {
            joinColumns.put(fk.fkColumn, fk.pkColumn);
        }
        return joinColumns;
    }

    private void mapTable(Entity table) {
        // Status checks come first. Any failing check returns before keys or columns are read, so
        // an invalid table keeps an error status and gets no class name.
        String tableName = table.getTable();
        if (StringUtils.isBlank(tableName)) {
            throw new IllegalStateException("Table is empty");
        }

        if (isReservedWord(tableName)) {
            // A reserved table name stops mapping at once. The entity gets no class name and no
            // attributes.
            String message = context.settings.getMessage("DbMappingGenerator.reservedTableName", tableName);
            table.addStatusWithMessage(EntityStatus.RESERVED_DBMS_KEYWORD, message);
            return;
        } else {
            // OK is added before the duplicate checks. Those checks add their own status on top of
            // it.
            table.addStatus(EntityStatus.OK);
        }

        if (!isUniqueInProject(table)) {
            table.addStatus(EntityStatus.DUPLICATE_TABLE_NAME);
            return;
        }

        if (!isUniqueInBaseProjects(table)) {
            table.addStatus(EntityStatus.DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT);
            return;
        }

        Set<ForeignKeyInfo> importedKeys = readImportedKeys(tableName);
        // Stored on the entity because mapForeignKeys reads them again in the second pass.
        table.setImportedKeys(importedKeys);

        com.telsaria.studio.common.Pair<String, Set<String>> pk =
                schemaResolver.readPrimaryKey(metaData, schemaName, sourceConfig, tableName);
        Set<String> columnKeys = pk.second;
        table.getPrimaryKeys().addAll(columnKeys);
        table.setPkName(pk.first);

        // Cases when the key is not a single column. Two columns try the join-table path first.
        // Otherwise a composite key in a non-add-on project with no dependent tables is replaced
        // by a new UUID id. No key at all also gets a new UUID id. A composite key with dependent
        // tables in a non-add-on project is left unmapped. In an add-on project a composite key
        // falls through, and mapColumns builds an embedded key for it.
        if (columnKeys.size() != 1) {
            boolean isAddonProject = ProjectGroupUtils.isAddon(project.getBaseProjectsGroup());
            if (columnKeys.size() == 2 && mapJoinTable(table, importedKeys, columnKeys)) { // many-to-many or many-to-many bidir tables
                return;
            } else if (columnKeys.size() > 1 && table.getDependentTables().isEmpty()
                    && !isAddonProject) {
                table.addStatus(EntityStatus.MIGRATE_COMPOSITE_PRIMARY_KEY);
                addDefaultIdAttribute(table);
            } else if (columnKeys.isEmpty()) {
                table.addStatus(EntityStatus.CREATE_NEW_PK);
                addDefaultIdAttribute(table);
            } else if (!isAddonProject) { // composite key
                table.addStatus(EntityStatus.COMPOSITE_PRIMARY_KEYS);
                return;
            }
        }

        // With zero or several key columns, pkColumn is empty. mapColumns then matches the primary
        // key only through a column named id.
        String pkColumn = columnKeys.size() == 1 ? columnKeys.iterator().next() : "";
        initEntity(table, tableName);

        // A false result means mapping stopped on an error status, so system attributes and the
        // name pattern are skipped.
        if (!mapColumns(table, columnKeys, pkColumn))
            return;

        addSystemAttributes(table);
        trySetDefaultNamePattern(table);
    }

    private boolean isReservedWord(String tableName) {
        // Words in the freeDbmsKeywords project property, compared regardless of case, are
        // accepted even when the dialect lists them as keywords.
        List<String> allowedDbms = project.getListProperty("freeDbmsKeywords");

        for (String allowedWord : allowedDbms) {
            if (allowedWord.equalsIgnoreCase(tableName))
                return false;
        }

        return typeMapper.getKeywords().isKeyword(tableName);
    }

    private void addDefaultIdAttribute(Entity table) {
        // The table becomes a child of the UUID base entity. The id is recorded as a new inherited
        // column, using the SQL type of the table's id attribute and the dialect's default value
        // for UUID.
        EntityDescriptor uuidEntityDescriptor = EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseUuidEntity");
        setParentEntity(table, uuidEntityDescriptor);

        InheritedAttributeInfo idAttrInfo = new InheritedAttributeInfo(
                true,
                typeMapper.getSqlType(table, EntityUtils.getIdAttribute(table)),
                typeMapper.getDefaultValueExpression(DataType2.UUID.getLabel()));
        table.getInheritanceSystemAttrInfoMap().put("id", idAttrInfo);
    }


    private boolean trySetDefaultNamePattern(Entity table) {
        // Candidates are tried in this order, and the || stops at the first one
        // table.findAttribute finds. A table with both title and description columns gets
        // %s|title.
        return trySetNamePattern(table, "name") ||
                trySetNamePattern(table, "title") ||
                trySetNamePattern(table, "caption") ||
                trySetNamePattern(table, "label") ||
                trySetNamePattern(table, "summary") ||
                trySetNamePattern(table, "description");
    }

    private boolean trySetNamePattern(Entity table, String propertyName) {
        EntityAttribute attribute = table.findAttribute(propertyName);
        if (attribute != null) {
            // The pattern is %s| followed by the attribute's Java name, which can differ from the
            // searched name, such as title1.
            String actualNamePattern = "%s|" + attribute.getName();
            table.setNamePattern(actualNamePattern);
            return true;
        }
        return false;
    }


    @SneakyThrows
    private boolean mapColumns(Entity table, Set<String> importedColumns, String pkColumn) {
        try (ResultSet rsColumns = metaData.getColumns(null, schemaName,
                DataSourceProvider.toDbTableName(sourceConfig, table.getTable()), "%")) {

            while (rsColumns.next()) {
                String columnName = rsColumns.getString("COLUMN_NAME");
                // Rows without a column name are skipped, so no attribute is made from them.
                if (StringUtils.isBlank(columnName)) {
                    continue;
                }
                // && binds tighter than ||. The branch is taken for the single primary key column,
                // or for a column named id (any case) when the table has no primary key at all.
                if (pkColumn.equals(columnName) ||
                        "id".equalsIgnoreCase(columnName) &&
                        importedColumns.isEmpty()) {

                    // A reserved key column name stops mapping for the whole table, because the id
                    // cannot be renamed the way other columns are marked unmapped.
                    if (isReservedWord(columnName)) {
                        String message = context.settings.getMessage("DbMappingGenerator.reservedColumnName", columnName);
                        table.addStatusWithMessage(EntityStatus.RESERVED_DBMS_KEYWORD, message);
                        return false;
                    }

                    // No primary key, but an id column: the existing column is reused instead of
                    // creating a new key. The parent that addDefaultIdAttribute set to UUID is
                    // cleared so mapPrimaryKey can choose one from the column's type, and the
                    // inherited id info now describes the existing column.
                    if (importedColumns.isEmpty()) {
                        table.addStatus(EntityStatus.ADD_PK_CONSTRAINT_TO_ID_COLUMN);
                        table.setParent(null);
                        table.removeStatus(EntityStatus.CREATE_NEW_PK);
                        InheritedAttributeInfo info = table.getInheritanceSystemAttrInfoMap().get("id");
                        if (info != null) {
                            info.setNew(false);
                            info.setValue(null);
                            info.setSqlType(rsColumns.getString("TYPE_NAME").toLowerCase());
                        }
                    }
                    mapPrimaryKey(table, columnName, rsColumns);
                    mapIdAttributeOverride(table, columnName, rsColumns);
                    // mapPrimaryKey may have set UNSUPPORTED_PK_TYPE, and the remaining columns
                    // are not read after any error.
                    if (table.hasErrors())
                        return false;

                } else {
                    // Only add-on projects whose composite key passed through mapTable reach this
                    // path. Each key column goes into the embedded key entity instead of the
                    // table. The contains check is case-sensitive.
                    if (importedColumns.size() > 1 && importedColumns.contains(columnName)
                            && ProjectGroupUtils.isAddon(project.getBaseProjectsGroup())) {
                        mapCompositeKey(table, rsColumns);
                    } else {
                        // An id column that is not the key would clash with the inherited id
                        // attribute, so the table is rejected.
                        if ("id".equalsIgnoreCase(columnName)) {
                            table.addStatus(EntityStatus.ID_COLUMN_IS_NOT_PK);
                            return false;
                        }
                        EntityAttribute columnAttribute = createColumnAttribute(table, rsColumns);
                        // A null result means the column had a blank name. Unmapped columns still
                        // come back non-null and are added, marked with unmappedColumn.
                        if (columnAttribute != null) {
                            table.getAttributes().add(columnAttribute);
                        }
                    }
                }
            }
        }

        return true;
    }

    private void mapCompositeKey(Entity table, ResultSet rsColumns) {
        // For example, class Order gets the key class OrderCompKey in the package plus .key.
        String compKeyName = table.getClassName() + "CompKey";
        // The key entity, and the embedded id attribute that points to it, are built only when
        // IdTypeResolver does not already report an embedded id for the table.
        if (IdTypeResolver.getIdType(table) != ColumnType.EMBEDDED) {
            EntityDescriptor baseIdEntity = EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseGenericIdEntity");
            table.setParent(baseIdEntity);

            Entity compositeKeyEntityDescriptor = new Entity();
            compositeKeyEntityDescriptor.setClassName(compKeyName);

            EntityDescriptor embeddableParent = EntityUtils.getEmbeddableParent(project);
            compositeKeyEntityDescriptor.setParent(embeddableParent);
            compositeKeyEntityDescriptor.setEmbeddable(true);


            String keyPackage = this.packageName + ".key";
            compositeKeyEntityDescriptor.setPackageName(keyPackage);
            compositeKeyEntityDescriptor.setReference(ClassNameUtils.toFilePath(keyPackage, compKeyName).withExtension(".java"));
            compositeKeyEntityDescriptor.setModule(module);
            // The entity name follows the same namespace$Class form that initEntity uses for
            // tables.
            compositeKeyEntityDescriptor.setName(project.getNamespace() + "$" + compKeyName);
            compositeKeyEntityDescriptor.setMetaClass(true);

            EntityUtils.prepareEntity(compositeKeyEntityDescriptor);

            EntityAttribute attribute = new EntityAttribute("id",
                    compositeKeyEntityDescriptor,
                    MappingType.EMBEDDED, "", null);
            attribute.setId(true);
            attribute.setSystem(true);
            attribute.setMandatory(true);
            attribute.setPersistent(true);
            // newColumn NO marks the attribute as backed by existing columns rather than a column
            // to create.
            attribute.getAdditionalProperties().put("newColumn", "NO");
            table.getAttributes().add(attribute);
            embeddedKeyEntities.put(compKeyName, compositeKeyEntityDescriptor);
        }
        // The entity comes from the map, not the branch above, so the check fails when no key
        // entity was ever stored under this name.
        EntityDescriptor compositeKeyEntity = embeddedKeyEntities.get(compKeyName);
        Preconditions.checkNotNull(compositeKeyEntity, "Composite key entity is null");

        EntityAttribute columnAttribute = createColumnAttribute(table, rsColumns);

        if (columnAttribute != null) {
            // Key columns are added to the embeddable as optional, whatever their IS_NULLABLE
            // value.
            columnAttribute.setMandatory(false);
            compositeKeyEntity.getAttributes().add(columnAttribute);
        }
    }


    private boolean isUniqueInBaseProjects(Entity table) {
        // Table names are compared exactly, including case, against entities that base projects
        // declare for the same data store name.
        for (BaseProject baseProject : project.getBaseProjects()) {
            List<com.telsaria.studio.common.model.base.BaseProjectEntity> baseProjectTables =
                    baseProject.getEntitiesByStore(context.getDataStore().getName());
            for (com.telsaria.studio.common.model.base.BaseProjectEntity baseProjectTable : baseProjectTables) {
                if (Objects.equals(baseProjectTable.getTable(), table.getTable())) {
                    return false; // error
                }
            }
        }

        return true;
    }


    private boolean isUniqueInProject(Entity table) {
        // Exact, case-sensitive comparison with entities already in this project's data store.
        List<EntityDescriptor> usedInProject = project.getStoreEntities(context.getDataStore());
        for (EntityDescriptor desc : usedInProject) {
            if (Objects.equals(desc.getTable(), table.getTable())) {
                return false; // error
            }
        }
        return true;
    }

    private boolean isAutoIncrement(ResultSet rsColumns) throws SQLException {
        // Oracle columns never count as auto-increment. Elsewhere the JDBC IS_AUTOINCREMENT value
        // must be exactly YES; NO or an empty string means false.
        return dbType != DbType.ORACLE &&
                "YES".equals(rsColumns.getString("IS_AUTOINCREMENT"));
    }

    private void mapIdAttributeOverride(Entity table, String columnName, ResultSet rsColumns) throws SQLException {
        // An MSSQL identity key in a non-add-on project is flagged with PK_IS_IDENTITY.
        if ((dbType == DbType.MSSQL || dbType == DbType.MSSQL_2012)
                && !ProjectGroupUtils.isAddon(project.getBaseProjectsGroup()) && isAutoIncrement(rsColumns)) {
            table.addStatus(EntityStatus.PK_IS_IDENTITY);
        }
        EntityDescriptor parent = table.getParent();
        // When the key column is not named id, the inherited id is overridden to that column, for
        // example id to ORDER_NO. String keys under BaseStringIdEntity are skipped, because
        // mapPrimaryKey gives them their own attribute.
        if (!columnName.equalsIgnoreCase("id") && parent != null
                && !parent.getFqn().equals("com.telsaria.cuba.core.entity.BaseStringIdEntity")) {
            table.getAttributeOverrides().put("id", columnName);
        }
    }

    private void addSystemAttributes(Entity table) {
        EntityDescriptor parentEntity = table.getParent();
        // Outside add-on projects, uuid, createTs and createdBy are always set as inherited
        // attributes: a matching column is reused, or a new column is planned. uuid is skipped
        // when the parent already is the UUID base entity.
        if (!ProjectGroupUtils.isAddon(project.getBaseProjectsGroup())) {
            if (!Objects.equals(parentEntity.getFqn(), "com.telsaria.cuba.core.entity.BaseUuidEntity")) {
                processSystemColumn("uuid", "UUID",
                        DataType2.UUID, table, typeMapper.getDefaultValueExpression(DataType2.UUID.getLabel()));
            }
            processSystemColumn("createTs", "CREATE_TS",
                    DataType2.Date, table, context.getDateTimeLiteral());
            processSystemColumn("createdBy", "CREATED_BY",
                    DataType2.String, table, "'import'");
        }

        // The flags below are set only when a matching column exists with the right type. Those
        // columns become system attributes but stay on the table.
        if (mapSystemAttribute("version", "VERSION", DataType2.Integer, table, "0")) {
            table.setVersioned(true);
        }

        if (mapSystemAttribute("uuid", "UUID", DataType2.UUID, table,
                typeMapper.getDefaultValueExpression(DataType2.UUID.getLabel()))) {
            table.setHasUuid(true);
        }

        // Audit flags need both columns of a pair. A timestamp without its user column, or the
        // other way round, sets nothing, and both stay ordinary attributes.
        if (mapAuditPair("createTs", "CREATE_TS",
                "createdBy", "CREATED_BY", table)) {
            table.setCreatable(true);
        }

        if (mapAuditPair("updateTs", "UPDATE_TS",
                "updatedBy", "UPDATED_BY", table)) {
            table.setUpdatable(true);
        }

        if (mapAuditPair("deleteTs", "DELETE_TS",
                "deletedBy", "DELETED_BY", table)) {
            table.setSoftDelete(true);
        }
    }

    private boolean mapAuditPair(String attrNameTS, String columnNameTs, String attrBy,
                                 String by, Entity table) {
        // The timestamp is looked up first, and the user column is looked up only when the
        // timestamp exists with a Date type.
        EntityAttribute timeStampSystemAttr = context.findSystemAttribute(attrNameTS, columnNameTs,
                DataType2.Date, table);
        if (timeStampSystemAttr != null && SqlHelper.hasType(timeStampSystemAttr, DataType2.Date, null)) {
            EntityAttribute createdBySystemAttr = context.findSystemAttribute(attrBy, by,
                    DataType2.String, table);
            if (createdBySystemAttr != null && SqlHelper.hasType(createdBySystemAttr, DataType2.String, null)) {
                markAsSystemAttribute(attrNameTS, timeStampSystemAttr);
                markAsSystemAttribute(attrBy, createdBySystemAttr);
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Returns true only when the column exists with the expected type. The column is then renamed
     * to attrName and flagged as system, keeping its column.
     */
    private boolean mapSystemAttribute(String attrName, String attrColumn,
                                       DataType2 attrType, Entity table, String defaultValue) {
        EntityAttribute systemAttribute = context.findSystemAttribute(attrName, attrColumn,
                attrType, table);
        if (systemAttribute != null && SqlHelper.hasType(systemAttribute, attrType, null)) {
            markAsSystemAttribute(attrName, systemAttribute);
            return true;
        }

        return false;
    }

    /**
     * Three outcomes. A column of the right type moves from the table's attributes into inherited
     * info, keeping its SQL type and marked as existing. A column of the wrong type sets
     * INCORRECT_TYPE_SYSTEM_COLUMN. No column at all plans a new inherited column with
     * defaultValue.
     */
    private void processSystemColumn(String attrName, String attrColumn,
                                     DataType2 attrType, Entity table, String defaultValue) {
        EntityAttribute systemAttribute = context.findSystemAttribute(attrName, attrColumn,
                attrType, table);
        if (systemAttribute != null && SqlHelper.hasType(systemAttribute, attrType, null)) {
            table.getAttributes().remove(systemAttribute);

            InheritedAttributeInfo idAttrInfo = new InheritedAttributeInfo(
                    false, (String) systemAttribute.getAdditionalProperties().get("columnSqlType"),
                    null);
            table.getInheritanceSystemAttrInfoMap().put(attrName, idAttrInfo);
        } else if (systemAttribute != null) {
            table.addStatus(EntityStatus.INCORRECT_TYPE_SYSTEM_COLUMN);
        } else {
            EntityAttribute defaultIdAttribute = table.findAttribute(attrName);
            // ? stands as the SQL type when no attribute of that name is found.
            String sqlType = defaultIdAttribute == null ? "?" :
                    typeMapper.getSqlType(table, defaultIdAttribute);
            InheritedAttributeInfo idAttrInfo = new InheritedAttributeInfo(
                    true, sqlType, defaultValue);
            table.getInheritanceSystemAttrInfoMap().put(attrName, idAttrInfo);
        }
    }

    private void markAsSystemAttribute(String attrName, EntityAttribute systemAttribute) {
        systemAttribute.setSystem(true);
        // The attribute takes the standard system name, so a column CREATE_TS mapped as createTs1
        // is renamed back to createTs.
        systemAttribute.setName(attrName);
        systemAttribute.getAdditionalProperties().put("newColumn", "NO");
    }

    @SneakyThrows
    private boolean mapJoinTable(Entity table, Set<ForeignKeyInfo> importedKeys,
                                 Set<String> columnKeys) {

        int keyLength = columnKeys.size();
        // Requiring exactly two imported keys rules out a link table that also has foreign keys on
        // other columns.
        if (keyLength == 2 && keyLength == importedKeys.size()) {
            // check if keys all columns are keys
            for (ForeignKeyInfo importedKey : importedKeys)
                if (!columnKeys.contains(importedKey.fkColumn)) {
                    return false;
                }
            // check other columns
            try (ResultSet rsColumns = metaData.getColumns(null, schemaName,
                    DataSourceProvider.toDbTableName(sourceConfig, table.getTable()), "%")) {
                while (rsColumns.next()) {
                    String columnDef = rsColumns.getString("COLUMN_DEF");
                    String columnName = rsColumns.getString("COLUMN_NAME");
                    String sqlType = rsColumns.getString("TYPE_NAME").toLowerCase();
                    // Besides the two key columns, a column is allowed only if it has a default,
                    // is a foreign key column, is auto-increment, or has a read-only type. Any
                    // other column holds data and makes this an ordinary entity.
                    if (columnDef != null || containsColumn(importedKeys, columnName) ||
                            isAutoIncrement(rsColumns) || typeMapper.getReadOnlyTypes().contains(sqlType)) {
                        continue;
                    }
                    // additional column without a default value
                    return false;
                }
            }

            // The set has exactly two elements here, so two next calls are enough. Which key comes
            // first depends on set order, but the two attributes built below mirror each other.
            Iterator<ForeignKeyInfo> iterator = importedKeys.iterator();
            ForeignKeyInfo key1 = iterator.next();
            Entity table1 = findTable(key1.pkTable);

            ForeignKeyInfo key2 = iterator.next();
            Entity table2 = findTable(key2.pkTable);

            if (table1 == null || table2 == null) {
                return false;
            }

            table.addStatus(EntityStatus.JOIN_TABLE);

            // Example: USER_ROLE with keys USER_ID to USER and ROLE_ID to ROLE. USER gets a role
            // attribute over USER_ROLE with join column USER_ID and inverse column ROLE_ID, and
            // ROLE gets the mirror attribute.
            EntityAttribute attribute1 = createManyToManyAttribute(table.getTable(),
                    key1.fkColumn, key2.fkColumn, table2);
            table1.getAttributes().add(attribute1);

            EntityAttribute attribute2 = createManyToManyAttribute(table.getTable(),
                    key2.fkColumn, key1.fkColumn, table1);
            table2.getAttributes().add(attribute2);

            return true;
        }
        return false;
    }

    private boolean containsColumn(Set<ForeignKeyInfo> importedKeys, String columnName) {
        // Case-insensitive, unlike the contains check on the primary key columns above.
        for (ForeignKeyInfo importedKey : importedKeys) {
            if (columnName.equalsIgnoreCase(importedKey.fkColumn)) {
                return true;
            }
        }

        return false;
    }

    private EntityAttribute createManyToManyAttribute(String joinTable, String joinColumn, String inverseColumn, Entity targetEntity) {
        EntityAttribute attribute = new EntityAttribute();
        // The name comes from the target table name and is made unique against the attribute names
        // of the join table now being mapped, not the target's.
        attribute.setName(toJavaName(targetEntity.getTable(), false));
        attribute.setType(targetEntity);
        attribute.setMappingType(MappingType.ASSOCIATION);
        attribute.setCardinality(Cardinality.MANY_TO_MANY);
        attribute.setCollectionType(CollectionType.List);
        // Both sides are created as owners, each with its own join table description.
        attribute.setOwner(true);

        JoinTable joinTableEntity = new JoinTable();
        joinTableEntity.setName(joinTable);

        JoinColumn joinColumnEntity = new JoinColumn();
        joinColumnEntity.setName(joinColumn);
        joinTableEntity.setJoinColumn(joinColumnEntity);

        JoinColumn inverseJoinColumnEntity = new JoinColumn();
        inverseJoinColumnEntity.setName(inverseColumn);
        joinTableEntity.setInverseJoinColumn(inverseJoinColumnEntity);

        attribute.setJoinTable(joinTableEntity);
        return attribute;
    }

    @javax.annotation.Nullable
    private Entity findTable(String tableName) {
        // Case-insensitive match on the table name. It returns the first match, and tables being
        // mapped come before imported entities in allTables.
        for (Entity table : allTables) {
            if (tableName.equalsIgnoreCase(table.getTable())) {
                return table;
            }
        }
        return null;
    }

    @SneakyThrows
    private Set<ForeignKeyInfo> readImportedKeys(String table) {
        Set<ForeignKeyInfo> fkSet = new HashSet<>();

        // Each JDBC row is one column of a foreign key. A composite key gives several rows with
        // the same FK_NAME, which addManyToOneAttributes groups later.
        try (ResultSet rsKeys = metaData.getImportedKeys(null, schemaName,
                DataSourceProvider.toDbTableName(sourceConfig, table))) {
            while (rsKeys.next()) {
                String pkTable = rsKeys.getString("PKTABLE_NAME");
                String pkColumn = rsKeys.getString("PKCOLUMN_NAME");
                String fkColumn = rsKeys.getString("FKCOLUMN_NAME");
                String fkName = rsKeys.getString("FK_NAME");

                fkSet.add(new ForeignKeyInfo(pkColumn, pkTable, fkColumn, fkName));
            }
        }
        return fkSet;
    }

    private void mapPrimaryKey(Entity table, String columnName, ResultSet rsColumns) throws SQLException {
        EntityAttribute pkAttribute;

        String sqlType = rsColumns.getString("TYPE_NAME").toLowerCase();
        int size = rsColumns.getInt("COLUMN_SIZE");
        int digits = rsColumns.getInt("DECIMAL_DIGITS");
        // Unlike ordinary columns, the last argument is true for every key column.
        DataType2 dataType = typeMapper.getDataType(sqlType, size, digits, true);

        if (dataType == null || !supportedPkClassNames.contains(dataType.getClassName())) {
            table.addStatus(EntityStatus.UNSUPPORTED_PK_TYPE);
            return;
        }

        EntityDescriptor parent;
        // In add-on projects an auto-increment Integer or Long key maps to the identity base
        // entity. Every other key type picks a base entity from its data type.
        if (ProjectGroupUtils.isAddon(project.getBaseProjectsGroup()) &&
                isAutoIncrement(rsColumns) &&
                (dataType == DataType2.Integer || dataType == DataType2.Long)) {
            parent = EntityUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
        } else {
            parent = resolveBaseEntity(dataType);
        }

        // Only string keys get an explicit id attribute with the column's length. Other types
        // inherit id from the base entity and are renamed through mapIdAttributeOverride.
        if (dataType == DataType2.String) {
            String name = toJavaName(columnName, false);
            pkAttribute = new EntityAttribute(name, DataType2.String, MappingType.DATATYPE,
                    columnName, null, String.valueOf(size), false);

            pkAttribute.setId(true);
            pkAttribute.setSystem(true);
            pkAttribute.setPersistent(true);
            pkAttribute.setMandatory(true);
            pkAttribute.setPersistent(true);
            pkAttribute.getAdditionalProperties().put("columnSqlType",
                    typeMapper.getSqlType(table, pkAttribute));
            pkAttribute.getAdditionalProperties().put("newColumn", "NO");
            table.getAttributes().add(pkAttribute);
        }

        // resolveBaseEntity or findEntity may return null, and setParentEntity then clears the
        // parent fields.
        setParentEntity(table, parent);
    }

    private void setParentEntity(Entity table, EntityDescriptor parent) {
        // A null parent also clears the parent class name and package, so no stale base class
        // remains from an earlier step such as addDefaultIdAttribute.
        if (parent != null) {
            table.setParent(parent);
            table.setParentClassName(parent.getClassName());
            table.setParentPackage(parent.getPackageName());
        } else {
            table.setParent(parent);
            table.setParentClassName(null);
            table.setParentPackage(null);
        }
    }

    @Nullable
    private EntityDescriptor resolveBaseEntity(DataType2 dataType) {
        // Each supported key type maps to one base entity. Any other type gets no parent, although
        // mapPrimaryKey has already rejected types outside these four.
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

    @Nullable
    @SneakyThrows
    private EntityAttribute createColumnAttribute(Entity table, ResultSet rsColumns) {
        String compColumnName = rsColumns.getString("COLUMN_NAME");
        if (StringUtils.isBlank(compColumnName)) {
            return null;
        }

        EntityAttribute columnAttribute = new EntityAttribute();

        columnAttribute.setPersistent(true);
        columnAttribute.setColumn(compColumnName);
        columnAttribute.setName(toJavaName(compColumnName, false));
        columnAttribute.getAdditionalProperties().put("newColumn", "NO");

        String columnTypeName = rsColumns.getString("TYPE_NAME").toLowerCase();
        // Read-only SQL types stay mapped but are flagged, so they are not written.
        if (typeMapper.getReadOnlyTypes().contains(columnTypeName)) {
            columnAttribute.setReadOnly(true);
        }
        columnAttribute.getAdditionalProperties().put("columnSqlType", columnTypeName);

        int size = rsColumns.getInt("COLUMN_SIZE");
        int digits = rsColumns.getInt("DECIMAL_DIGITS");
        // The column name uuid, in any case, is passed as the last flag to the dialect's type
        // mapping.
        DataType2 dataType = typeMapper.getDataType(columnTypeName, size, digits,
                "uuid".equalsIgnoreCase(compColumnName));
        if (dataType != null) {
            columnAttribute.setType(dataType);
            columnAttribute.setMappingType(MappingType.DATATYPE);

            // Numeric columns keep size as precision and DECIMAL_DIGITS as scale, for example
            // NUMERIC(10,2) gives precision 10 and scale 2.
            if (dataType == DataType2.BigDecimal) { // decimal
                columnAttribute.setPrecision(size);
                columnAttribute.setScale(digits);
            } else if (dataType == DataType2.String) {
                int maxLength = typeMapper.getMaxLength(columnTypeName);
                // A size at or above the dialect maximum gives an empty length instead of a
                // number. For example, size 255 with a maximum of 4000 gives 255.
                columnAttribute.setLength(size >= maxLength ? "" : String.valueOf(size));
            } else if (dataType.getClassName().equals("Date")) {
                // Date types are narrowed by temporal type to DateTime, Date or Time. When the
                // dialect has no temporal type, the type stays as mapped.
                TemporalType temporalType = typeMapper.getTemporalType(columnTypeName);
                if (temporalType != null) {
                    columnAttribute.setTemporalType(temporalType);
                    columnAttribute.setType(toDataType(temporalType));
                }
            }
            // Only the exact JDBC value NO makes the attribute mandatory. YES or an empty, unknown
            // value leaves it optional.
            columnAttribute.setMandatory(rsColumns.getString("IS_NULLABLE").equals("NO"));
        } else {
            String errorMessage = "Unsupported SQL type";
            table.addStatus(EntityStatus.UNMAPPED_COLUMNS);
            columnAttribute.getAdditionalProperties().put("unmappedColumn", errorMessage);
        }

        // Name checks run only for columns whose type mapped, so an unsupported type keeps its own
        // error message.
        if (columnAttribute.getAdditionalProperties().get("unmappedColumn") == null) {
            if (isReservedWord(compColumnName)) {
                String errorMessage = context.settings.getMessage("DbMappingGenerator.reservedColumnName", compColumnName);
                table.addStatus(EntityStatus.UNMAPPED_COLUMNS);
                columnAttribute.getAdditionalProperties().put("unmappedColumn", errorMessage);
            } else if (context.namingHelper.getExcludeMappingColumns()
                    .stream()
                    .filter(s -> StringUtils.equalsIgnoreCase(s, compColumnName))
                    .findFirst()
                    .isPresent()) {
                table.addStatus(EntityStatus.UNMAPPED_COLUMNS);
                columnAttribute.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
            }
        }

        return columnAttribute;
    }

    private DataType2 toDataType(TemporalType temporalType) {
        // Any temporal type not listed here falls through and gives null.
        switch (temporalType) {
            case TIMESTAMP:
                return DataType2.DateTime;
            case DATE:
                return DataType2.Date;
            case TIME:
                return DataType2.Time;
        }
        return null;
    }

    @Nullable
    private ForeignKeyInfo findForeignKeyByColumn(Set<ForeignKeyInfo> fkList, String columnName) {
        for (ForeignKeyInfo importedKey : fkList) {
            // Exact, case-sensitive match, and the first key found in set order wins.
            if (Objects.equals(importedKey.fkColumn, columnName)) {
                return importedKey;
            }
        }
        return null;
    }

    /**
     * Converts an existing column attribute in place into a lazy many-to-one association, keeping
     * its name and column. A missing or failed target leaves it a plain attribute, marked unmapped
     * with the reason.
     */
    private boolean mapReferenceAttribute(Entity table, EntityAttribute attribute,
                                          Set<ForeignKeyInfo> fkList, String column) {
        ForeignKeyInfo foreignKey = findForeignKeyByColumn(fkList, column);
        if (foreignKey == null) {
            return false;
        }

        Entity refEntity = findTable(foreignKey.pkTable);
        if (refEntity == null) {
            String errorMessage = "Referenced table (" + foreignKey.pkTable + ") not found";
            table.addStatus(EntityStatus.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", errorMessage);
            return false;
        }

        if (refEntity.hasErrors()) {
            String errorMessage = "Referenced table (" + foreignKey.pkTable + ") is not mapped";
            table.addStatus(EntityStatus.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", errorMessage);
            return false;
        }

        attribute.setType(refEntity);
        // The length copied from the column no longer applies once the attribute holds a
        // reference.
        attribute.setLength(null);
        attribute.setMappingType(MappingType.ASSOCIATION);
        attribute.setCardinality(Cardinality.MANY_TO_ONE);
        attribute.setFetchType(FetchTypes.LAZY);
        return true;
    }

    private void initEntity(Entity table, String tableName) {
        // The class name is unique across the run. The entity name is namespace$Class and the
        // reference is the .java path of the class in packageName.
        String className = toJavaName(tableName, true);
        table.setClassName(className);
        table.setName(project.getNamespace() + "$" + className);
        table.setPackageName(packageName);
        table.setModule(module);
        table.setReference(ClassNameUtils.toFilePath(packageName, className).withExtension(".java"));
        table.setPersistentEntity(true);
    }

    private String toJavaName(String tableName, boolean isClass) {
        // A blank name is returned as-is and is not registered as used.
        if (StringUtils.isBlank(tableName)) {
            return tableName;
        }
        // Example: ORDER_LINE_ID as an attribute loses _ID, becomes lower case because it was all
        // upper case, joins its parts as OrderLine, then takes a lower-case first letter:
        // orderLine. The result is then passed through SqlHelper.toValidJavaName and made unique.
        if (tableName.toUpperCase().endsWith("_ID")) {
            tableName = tableName.substring(0, tableName.length() - 3);
        }
        // Only all-upper-case names are lowered first. Mixed-case names without underscores keep
        // their inner capitals, such as orderDate.
        if (tableName.equals(tableName.toUpperCase())) {
            tableName = tableName.toLowerCase();
        }
        StringBuilder nameBuilder = new StringBuilder();
        if (tableName.contains("_")) {
            String[] parts = tableName.split("[_]");
            for (String part : parts) {
                if (StringUtils.isNotBlank(part)) {
                    nameBuilder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase());
                }
            }
        } else {
            nameBuilder.append(tableName);
        }

        char firstChar = isClass ? Character.toUpperCase(nameBuilder.charAt(0)) : Character.toLowerCase(nameBuilder.charAt(0));
        String className = SqlHelper.toValidJavaName(firstChar + nameBuilder.substring(1));

        // The result id is returned without a uniqueness check and is not recorded as used.
        if ("id".equalsIgnoreCase(className)) {
            return className;
        }

        Set<String> usedNames = isClass ? usedClassNames : usedAttributeNames;
        return makeUnique(className, usedNames);
    }

    /**
     * Appends 1, 2, and so on until the name is free. If name and name1 are taken, name2 is
     * returned and recorded.
     */
    private String makeUnique(String className, Set<String> usedNames) {
        String finalName = className;
        int i = 1;
        while (usedNames.contains(finalName)) {
            finalName = className + i;
            i++;
        }
        usedNames.add(finalName);
        return finalName;
    }

    /**
     * Returns a new list of the key entities created by mapCompositeKey, in creation order.
     */
    public List<Entity> getEmbeddedKeyEntities() {
        return new ArrayList<>(embeddedKeyEntities.values());
    }

}
