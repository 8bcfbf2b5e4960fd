/*
 * Builds entity models from database tables that are read through JDBC DatabaseMetaData. For each
 * MappingEntity, mapEntities names the class, reads its primary and imported keys, records
 * statuses, turns the table's columns into attributes and moves system columns into inherited
 * attributes. After every entity is mapped, resolveForeignKeys turns foreign key columns into
 * MANY_TO_ONE associations, because that step needs the final statuses and attributes of the
 * referenced entities. Two-column key tables built from foreign keys become MANY_TO_MANY
 * attributes on both referenced entities instead, and composite keys produce embeddable key
 * entities that getCompositeKeyEntities returns. setPackageName must be called before mapEntities,
 * because class references and key packages are built from packageName.
 */
package com.telsaria.studio.backend.dbmapping;

import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.SchemaNames;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.ReservedNames;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Datatypes.CollectionDatatype;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute.FetchType;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.common.model.EntityAttribute.TemporalType;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.InheritedAttrInfo;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MappingEntity.Status;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ColumnNames;
import com.telsaria.studio.common.model.mapping.JoinColumn;
import com.telsaria.studio.common.model.a.JoinTable;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectEntity;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("Duplicates")
public class DbMappingBuilder {
    private Logger logger = LoggerFactory.getLogger(DbMappingBuilder.class);
    private final DatabaseSchemaImporter context;
    private final DatabaseType dbType;
    /**
     * Class names of the basic types a primary key column may map to; mapPrimaryKeyColumn flags
     * any other type with UNSUPPORTED_PK_TYPE. Arrays.asList gives a fixed-size list, so calling
     * add or remove on it throws.
     */
    public static final List<String> supportedIdTypes = Arrays.asList(BasicDatatype.Integer.getClassName(), BasicDatatype.Long.getClassName(), BasicDatatype.String.getClassName(), BasicDatatype.UUID.getClassName());

    private final String schema;
    private final DbProperties project;
    private DatabaseMetaData metaData;

    /**
     * Entities this builder maps and resolves; allEntities also holds the extra entities passed
     * in, which are searched by findEntityByTable but never mapped here.
     */
    private List<MappingEntity> entities;
    private List<MappingEntity> allEntities;
    private String packageName;
    private final SchemaNames reader;
    private final Project model;
    private final DdlGenerator ddlGenerator;
    private final GlobalModule module;

    /**
     * Class names already taken, shared across all entities and never cleared, so two tables whose
     * names normalize alike get, for example, "Order" and "Order1".
     */
    private final Set<String> entityClassNames = new HashSet<>();
    /**
     * Attribute names taken inside the entity currently being processed; resetAttributeNames
     * rebuilds it before each entity is named or extended.
     */
    private final Set<String> attributeNames = new HashSet<>();
    /**
     * Embeddable key entities keyed by "<ClassName>CompKey"; the LinkedHashMap keeps them in
     * creation order for getCompositeKeyEntities.
     */
    private final Map<String, MappingEntity> compositeKeyEntities = new LinkedHashMap<>();

    public DbMappingBuilder(DatabaseMetaData metaData, DatabaseSchemaImporter context, List<MappingEntity> entities, List<MappingEntity> allEntities) {
        this.metaData = metaData;
        this.context = context;
        this.reader = context.connectionProvider;
        this.model = context.dataStoreProvider;
        this.ddlGenerator = context.ddlGenerator;

        this.project = context.getDbProperties();
        this.entities = entities;
        // The entities to map are placed first, so findEntityByTable matches them before the
        // additional entities with the same table.
        this.allEntities = new ArrayList<>(entities);
        this.allEntities.addAll(allEntities);

        this.schema = SchemaNames.getSchema(project);
        module = model.getModule(GlobalModule.class);

        // Seeds the taken class names with the model's entities and the additional mapping
        // entities, so generated classes do not clash with them.
        for (Entity generatedEntity : model.getEntities()) {
            entityClassNames.add(generatedEntity.getClassName());
        }

        // Iterates the constructor parameter, not the merged field; entities with a blank class
        // name are skipped.
        for (MappingEntity entity : allEntities) {
            if (StringUtils.isNotBlank(entity.getClassName())) {
                entityClassNames.add(entity.getClassName());
            }
        }

        this.dbType = project.getType();
    }

    /**
     * Two passes: each table is mapped on its own first, then foreign keys are resolved once every
     * possible target has its attributes and status.
     */
    public void mapEntities() {
        for (MappingEntity entity : entities) {
            // Resets the name set so that attribute names generated for this entity are unique
            // only among its own attributes and the reserved names.
            resetAttributeNames(entity);

            mapEntity(entity);
        }

        resolveForeignKeys();
    }

    /**
     * Starts from ReservedNames.ATTRIBUTE_NAMES and adds every existing attribute name, so
     * uniqueName never reuses one of them.
     */
    private void resetAttributeNames(Entity entity) {
        attributeNames.clear();
        attributeNames.addAll(ReservedNames.ATTRIBUTE_NAMES);
        for (EntityAttribute attribute : entity.getAttributes()) {
            attributeNames.add(attribute.getName());
        }
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    private void resolveForeignKeys() {
        // Entities without imported keys are skipped. Multi-column keys become associations first,
        // then single-column keys are handled per attribute.
        for (MappingEntity entity : entities) {
            Set<ImportedKey> importedKeys = entity.getImportedKeys();
            if (importedKeys.isEmpty()) {
                continue;
            }

            // Rebuilt here because createAssociations generates new attribute names that must not
            // collide with the columns already mapped.
            resetAttributeNames(entity);
            createAssociations(entity, importedKeys);

            // Uses each attribute's column to find a single-column key; columns of multi-column
            // keys were already removed by createAssociations.
            for (EntityAttribute attribute : entity.getAttributes()) {
                mapForeignKeyAttribute(entity, attribute, importedKeys, attribute.getClearDbColumn());
            }
        }
    }

    /**
     * Groups the imported key rows by constraint name and builds one MANY_TO_ONE association per
     * multi-column foreign key, replacing the plain column attributes. For example, FK_ORDER_CUST
     * over CUST_A and CUST_B referencing CUSTOMER(A, B) gives an attribute "customer" with join
     * columns CUST_A→A and CUST_B→B, and drops the two plain attributes.
     */
    private void createAssociations(MappingEntity entity, Set<ImportedKey> importedKeys) {
        Set<String> processed = new HashSet<>();
        for (ImportedKey importedKey : importedKeys) {
            // Every row of a multi-column key shares its fkName, so each constraint is handled
            // once.
            if (processed.contains(importedKey.fkName)) {
                continue;
            }
            processed.add(importedKey.fkName);

            Set<ImportedKey> sameKeys = importedKeys.stream()
                    .filter(it -> Objects.equals(importedKey.fkName, it.fkName))
                    .collect(Collectors.toSet());
            // Single-column keys are left for mapForeignKeyAttribute, which converts the existing
            // attribute in place.
            if (sameKeys.size() <= 1) {
                continue;
            }

            // All rows of one constraint reference the same table, so any row gives the target.
            Entity targetEntity = findEntityByTable(sameKeys.iterator().next().pkTableName);
            if (targetEntity == null || targetEntity instanceof MappingEntity && ((MappingEntity) targetEntity).hasErrors()) {
                // referenced entity is missing or not mapped; the columns stay plain attributes
                continue;
            }
            EntityAttribute entityAttribute = new EntityAttribute();
            // Named after the target class: "Customer" has no underscore and is not all upper
            // case, so it becomes "customer", or "customer1" if that is taken.
            entityAttribute.setName(toAttributeName(targetEntity.getClassName()));
            entityAttribute.setPersistent(true);
            entityAttribute.setType(targetEntity);
            entityAttribute.setLength(null);
            entityAttribute.setMappingType(MappingType.ASSOCIATION);
            entityAttribute.setCardinality(Cardinality.MANY_TO_ONE);
            entityAttribute.setFetchType(FetchType.LAZY);
            entityAttribute.setJoinColumns(joinColumnsOf(sameKeys));
            entityAttribute.setColumn(null);

            entity.getAttributes().add(entityAttribute);

            List<EntityAttribute> duplicates = new ArrayList<>();

            // The association becomes mandatory if any of its source columns was mandatory. A row
            // with a null column name matches no attribute.
            for (ImportedKey sameKey : sameKeys) {
                for (EntityAttribute attribute : entity.getAttributes()) {
                    if (sameKey.fkColumnName == null) {
                        continue;
                    }
                    if (sameKey.fkColumnName.equalsIgnoreCase(attribute.getClearDbColumn())) {
                        if (attribute.isMandatory()) {
                            entityAttribute.setMandatory(true);
                        }
                        duplicates.add(attribute);
                    }
                }
            }
            // Removal happens after the loops, because removing from the list while iterating over
            // it would throw ConcurrentModificationException.
            entity.getAttributes().removeAll(duplicates);
        }
    }

    /**
     * Maps each foreign key column to the referenced column. The order follows the iteration of
     * the given set, and a repeated column keeps the last value.
     */
    private LinkedHashMap<String, String> joinColumnsOf(Set<ImportedKey> importedKeys) {
        LinkedHashMap<String, String> columnMap = new LinkedHashMap<>();
        for (ImportedKey importedKey : importedKeys) {
            columnMap.put(importedKey.fkColumnName, importedKey.pkColumnName);
        }
        return columnMap;
    }

    /**
     * Order matters: reserved-name and uniqueness checks stop early, keys are read before columns,
     * and names are set before mapTableColumns because addCompositeKey reads the class name.
     */
    private void mapEntity(MappingEntity entity) {
        final String clearTable = entity.getClearTable();
        if (StringUtils.isBlank(clearTable)) {
            // A blank table name is a precondition failure rather than a status, so the whole
            // mapEntities run stops.
            throw new IllegalStateException("Table is empty");
        }

        // A table named like a dialect keyword gets RESERVED_DBMS_KEYWORD with a message and is
        // not mapped at all.
        if (isReservedWord(clearTable)) {
            entity.addStatus(Status.RESERVED_DBMS_KEYWORD, context.messages.getMessage(
                  "DbMappingGenerator.reservedTableName",
                  clearTable));
            return;
        }

        entity.addStatusOnly(Status.OK);

        // A table already used by an entity of the main data store, or by a base project, is
        // marked as a duplicate and left unmapped.
        if (!isUnique(entity)) {
            entity.addStatusOnly(Status.DUPLICATE_TABLE_NAME);
            return;
        }
        if (!isUniqueInBaseProjects(entity)) {
            entity.addStatusOnly(Status.DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT);
            return;
        }

        // Stored on the entity because resolveForeignKeys reads them later, after all entities are
        // mapped.
        Set<ImportedKey> importedKeys = readImportedKeys(clearTable);
        entity.setImportedKeys(importedKeys);

        Credentials key = reader.readPrimaryKeys(metaData, schema, project, clearTable);
        // As used here, key.second holds the primary key column names and key.first the constraint
        // name.
        Set<String> keyColumns = (Set<String>) key.second;

        // If the database reports no primary key but the entity already lists key columns, those
        // are used instead.
        if (keyColumns.isEmpty() && !entity.getPrimaryKeys().isEmpty()) {
            keyColumns = new LinkedHashSet<>(entity.getPrimaryKeys());
        }

        entity.getPrimaryKeys().addAll(keyColumns);
        entity.setPkName((String) key.first);

        // Single-column keys skip this block. Two columns may form a join table, which ends
        // mapping. Otherwise, several columns with no dependent tables in a non-empty project get
        // MIGRATE_COMPOSITE_PRIMARY_KEY and a UUID parent, and no columns gets CHOOSE_PK; both
        // keep mapping. Several columns with dependents in a non-empty project stop with
        // COMPOSITE_PRIMARY_KEYS, while in an empty project they continue into addCompositeKey.
        if (keyColumns.size() != 1) {
            boolean emptyProject = ProjectUtils.isEmptyProject(model.getBaseProjectsGroup());

            if (keyColumns.size() == 2 && tryMapJoinTable(entity, importedKeys, keyColumns)) {
                return;
            } else if (keyColumns.size() > 1 && entity.getDependentTables().isEmpty() && !emptyProject) {
                entity.addStatusOnly(Status.MIGRATE_COMPOSITE_PRIMARY_KEY);
                context.addUuidParent(entity);
            } else if (keyColumns.isEmpty()) {
                entity.addStatusOnly(Status.CHOOSE_PK);
            } else if (!emptyProject) {
                entity.addStatusOnly(Status.COMPOSITE_PRIMARY_KEYS);
                return;
            }
        }

        // An empty name when there is not exactly one key column, so the single-key branch in
        // mapTableColumns is not meant to apply.
        String pkColumnName = keyColumns.size() == 1 ? keyColumns.iterator().next() : "";

        initEntityNames(entity, clearTable);

        // False means the primary key column left the entity with errors, so system attributes are
        // not added.
        if (!mapTableColumns(entity, keyColumns, pkColumnName)) {
            return;
        }

        addSystemAttributes(entity);
        EntitySchemaHelper.hasInstanceNameAttribute(entity);
    }

    /**
     * A keyword listed in the "freeDbmsKeywords" setting is never treated as reserved, even if the
     * dialect reserves it; the comparison ignores case.
     */
    private boolean isReservedWord(String word) {
        for (String keyword : model.getSettingValues("freeDbmsKeywords")) {
            if (keyword.equalsIgnoreCase(word)) {
                return false;
            }
        }
        return ddlGenerator.getDbDialect().isReservedWord(word);
    }

    @SneakyThrows
    private boolean mapTableColumns(MappingEntity entity, Set<String> keyColumns, String pkColumnName) {
        // The pattern "%" returns every column of the table, and a null catalog does not narrow
        // the search. SQLException is rethrown unchecked through @SneakyThrows.
        try (ResultSet resultSet = metaData.getColumns(null, schema,
                SchemaNames.toDbTableName(project, entity.getClearTable()), "%")) {
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                if (StringUtils.isBlank(columnName)) {
                    continue;
                }

                // The single primary key column sets the entity's parent and id mapping instead of
                // becoming an ordinary attribute.
                if (ColumnNames.sameName(pkColumnName, columnName)) {
                    mapPrimaryKeyColumn(entity, columnName, resultSet);

                    processIdColumn(entity, columnName, resultSet);
                    if (entity.hasErrors()) {
                        return false;
                    }
                } else if (keyColumns.size() <= 1 || keyColumns.stream().noneMatch(it -> ColumnNames.sameName(it, columnName))) {
                    EntityAttribute attribute = createColumnAttribute(entity, resultSet);
                    if (attribute != null) {
                        entity.getAttributes().add(attribute);
                    }
                } else {
                    // The columns of a composite key go into the embeddable key entity instead of
                    // this entity.
                    addCompositeKey(entity, resultSet);
                }
            }

        }
        return true;
    }

    /**
     * Collects the columns of a composite key into an embeddable entity named "<ClassName>CompKey"
     * in packageName + ".key". The first key column creates it, sets the owner's parent to
     * BaseGenericIdEntity and adds an embedded "id" attribute. Later columns reach it through
     * compositeKeyEntities when IdTypeHelper reports EMBEDDED.
     */
    private void addCompositeKey(MappingEntity entity, ResultSet resultSet) {
        String compKeyClassName = entity.getClassName() + "CompKey";

        if (IdTypeHelper.getIdType(entity) != IdType.EMBEDDED) {
            // set parent to BaseGenericIdEntity
            entity.setParent(EntitySchemaHelper.findEntityByFqn(model, "com.telsaria.cuba.core.entity.BaseGenericIdEntity"));

            MappingEntity compKeyEntity = new MappingEntity();
            compKeyEntity.setClassName(compKeyClassName);
            compKeyEntity.setParent(EntitySchemaHelper.findEmbeddableEntity(model));
            compKeyEntity.setEmbeddable(true);
            String packageName = this.packageName + ".key";
            compKeyEntity.setPackageName(packageName);
            compKeyEntity.setReference(ClassNames.fqnPath(packageName, compKeyClassName).withSuffix(".java"));
            compKeyEntity.setModule(module);
            // The entity name is the model namespace, "$", and the class name, the same scheme
            // initEntityNames uses.
            compKeyEntity.setName(model.getNamespace() + "$" + compKeyClassName);
            compKeyEntity.setMetaClass(true);
            EntitySchemaHelper.addEqualsAndHashCode(compKeyEntity);

            EntityAttribute id = new EntityAttribute("id", compKeyEntity, EntityAttribute.MappingType.EMBEDDED, "", null);
            id.setId(true);
            id.setSystem(true);
            id.setMandatory(true);
            id.setPersistent(true);
            id.getAdditionalProperties().put("newColumn", "NO");

            entity.getAttributes().add(id);

            compositeKeyEntities.put(compKeyClassName, compKeyEntity);
        }

        // If no key entity was registered under this class name, Assert.notNull stops mapping with
        // "Composite key entity is null".
        Entity compKeyEntity = compositeKeyEntities.get(compKeyClassName);
        Assert.notNull(compKeyEntity, "Composite key entity is null");

        // The column attribute is built against the owning entity, so any unmapped-column status
        // lands on the owner, but the attribute itself goes to the key entity.
        EntityAttribute attribute = createColumnAttribute(entity, resultSet);
        if (attribute != null) {
            compKeyEntity.getAttributes().add(attribute);
        }
    }

    /**
     * Returns false on the first base project entity of the main data store whose table matches; a
     * table matching none passes.
     */
    private boolean isUniqueInBaseProjects(MappingEntity entity) {
        for (BaseProject systemProject : model.getAllProjects()) {
            for (BaseProjectEntity baseProjectEntity : systemProject.getEntitiesByDataStore(context.getMainDataStore().getName())) {
                if (ColumnNames.sameName(baseProjectEntity.getTable(), entity.getTable())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compares with entities already in the model for the main data store, not with other tables
     * in this import.
     */
    private boolean isUnique(MappingEntity entity) {
        for (Entity newEntity : model.getEntitiesByDataStore(context.getMainDataStore())) {
            if (ColumnNames.sameName(newEntity.getTable(), entity.getTable())) {
                return false;
            }
        }

        return true;
    }

    /**
     * IS_AUTOINCREMENT is the standard JDBC column with "YES", "NO" or an empty value for unknown.
     * Only "YES" counts, and SQL Server is never treated as auto-increment here.
     */
    private boolean isAutoIncrement(ResultSet resultSet) throws SQLException {
        return dbType != DatabaseType.sqlServer && "YES".equals(resultSet.getString("IS_AUTOINCREMENT"));
    }

    /**
     * Must run after mapPrimaryKeyColumn, because the parent it reads is set there through
     * context.setParentEntity.
     */
    private void processIdColumn(MappingEntity entity, String columnName, ResultSet resultSet) throws SQLException {
        if (dbType != null && dbType.isMssql() && !ProjectUtils.isEmptyProject(model.getBaseProjectsGroup())) {
            if (isAutoIncrement(resultSet)) {
                entity.addStatusOnly(Status.PK_IS_IDENTITY);
            }
        }

        Entity parent = entity.getParent();
        // An inherited id column that is not named "id" and whose parent is not BaseStringIdEntity
        // gets an override. For example, CUSTOMER_NO maps "id" to CUSTOMER_NO, and a reserved or
        // irregular name is wrapped in the dialect's quote. String ids skip this because they get
        // their own attribute.
        if (!columnName.equalsIgnoreCase("id") && parent != null
              && !parent.getFqn().equals("com.telsaria.cuba.core.entity.BaseStringIdEntity")
        ) {
            String wrapQuote;
            String idColumnName = columnName;
            if (ColumnNames.requiresQuoting(idColumnName) || isReservedWord(idColumnName)) {
                wrapQuote = ddlGenerator.getWrapQuote(true);

                idColumnName = wrapQuote + idColumnName + wrapQuote;
            }
            entity.getAttributeOverrides().put("id", idColumnName);
        }
    }

    /**
     * Turns recognised audit and version columns into system attributes and sets the matching
     * flags on the entity.
     */
    private void addSystemAttributes(MappingEntity entity) {
        boolean emptyProject = ProjectUtils.isEmptyProject(model.getBaseProjectsGroup());

        // In a non-empty project, uuid (unless the parent is already BaseUuidEntity), createTs and
        // createdBy are expected to come from the parent, so they are registered as inherited
        // columns.
        if (!emptyProject) {
            if (!Objects.equals(entity.getParent().getFqn(), "com.telsaria.cuba.core.entity.BaseUuidEntity")) {
                registerSystemAttribute("uuid", "UUID", BasicDatatype.UUID, entity, ddlGenerator.getDefaultValue(BasicDatatype.UUID.getLabel()));
            }

            registerSystemAttribute("createTs", "CREATE_TS", BasicDatatype.Date, entity, context.getDefaultDateTimeValue());
            registerSystemAttribute("createdBy", "CREATED_BY", BasicDatatype.String, entity, "'import'");
        }

        // A VERSION column of Integer type makes the entity versioned; a missing column or a wrong
        // type leaves the flag unset.
        if (addSystemAttribute("version", "VERSION", BasicDatatype.Integer, entity, "0")) {
            entity.setVersioned(true);
        }
        if (addSystemAttribute("uuid", "UUID", BasicDatatype.UUID, entity, ddlGenerator.getDefaultValue(BasicDatatype.UUID.getLabel()))) {
            entity.setHasUuid(true);
        }

        // Each pair counts only when both columns exist with Date and String types, for example
        // CREATE_TS with CREATED_BY.
        if (addSystemAttributePair("createTs", "CREATE_TS", "createdBy", "CREATED_BY", entity)) {
            entity.setCreatable(true);
        }
        if (addSystemAttributePair("updateTs", "UPDATE_TS", "updatedBy", "UPDATED_BY", entity)) {
            entity.setUpdatable(true);
        }
        if (addSystemAttributePair("deleteTs", "DELETE_TS", "deletedBy", "DELETED_BY", entity)) {
            entity.setSoftDelete(true);
        }
    }

    /**
     * Configures both attributes or neither, so a timestamp without its user column stays a plain
     * attribute.
     */
    private boolean addSystemAttributePair(String attribute1, String column1, String attribute2, String column2,
                                           MappingEntity entity) {
        EntityAttribute attribute = context.findSystemAttribute(attribute1, column1, BasicDatatype.Date, entity);
        if (attribute != null && DbMappingUtils.isOfType(attribute, BasicDatatype.Date, null)) {
            EntityAttribute attribute2a = context.findSystemAttribute(attribute2, column2, BasicDatatype.String, entity);
            if (attribute2a != null && DbMappingUtils.isOfType(attribute2a, BasicDatatype.String, null)) {
                configureSystemAttribute(attribute1, attribute);

                configureSystemAttribute(attribute2, attribute2a);
                return true;
            }
        }
        return false;
    }

    private boolean addSystemAttribute(String attribute, String column, BasicDatatype type, MappingEntity entity,
                                       String defaultValue) {
        EntityAttribute systemAttribute = context.findSystemAttribute(attribute, column, type, entity);
        if (systemAttribute != null && DbMappingUtils.isOfType(systemAttribute, type, null)) {
            configureSystemAttribute(attribute, systemAttribute);
            return true;
        }
        return false;
    }

    /**
     * Three outcomes. A matching column is removed from the attributes and recorded as inherited
     * with its SQL type. A column of the wrong type sets INCORRECT_TYPE_SYSTEM_COLUMN. No column
     * records an entry flagged true with the mapped type of an attribute of that name, or "?",
     * plus the default value.
     */
    private void registerSystemAttribute(String attributeName, String columnName, BasicDatatype type,
                                         MappingEntity entity, String defaultValue) {
        EntityAttribute attribute = context.findSystemAttribute(attributeName, columnName, type, entity);
        if (attribute != null && DbMappingUtils.isOfType(attribute, type, null)) {
            entity.getAttributes().remove(attribute);
            entity.getInheritanceSystemAttrInfoMap().put(attributeName, new InheritedAttrInfo(false,
                  (String) attribute.getAdditionalProperties().get("columnSqlType"), null));
        } else if (attribute != null) {
            entity.addStatusOnly(Status.INCORRECT_TYPE_SYSTEM_COLUMN);
        } else {
            EntityAttribute originalAttribute = entity.findAttribute(attributeName);
            String type1 = originalAttribute == null ? "?" : ddlGenerator.getMappedType(entity, originalAttribute);
            entity.getInheritanceSystemAttrInfoMap().put(attributeName, new InheritedAttrInfo(true, type1, defaultValue));
        }
    }

    private void configureSystemAttribute(String attributeName, EntityAttribute attribute) {
        attribute.setSystem(true);
        // Renames the attribute to its canonical name, such as "createTs", whatever name was
        // generated from the column.
        attribute.setName(attributeName);
        attribute.getAdditionalProperties().put("newColumn", "NO");
    }

    @SneakyThrows
    private boolean tryMapJoinTable(MappingEntity entity, Set<ImportedKey> importedKeys, Set<String> keyColumns) {
        int parentTableCount = keyColumns.size();
        // Requires exactly two imported key rows, so a table with a third foreign key, or a
        // foreign key outside the key, is not a join table.
        if (parentTableCount != 2 || parentTableCount != importedKeys.size()) {
            return false;
        }

        // every imported key column must be a primary key column
        for (ImportedKey importedKey : importedKeys) {
            // Exact, case-sensitive comparison with the primary key names as reported.
            if (!keyColumns.contains(importedKey.fkColumnName)) {
                return false;
            }
        }

        // other columns must have a default value or be generated automatically
        try (ResultSet resultSet = metaData.getColumns(null, schema,
                SchemaNames.toDbTableName(project, entity.getClearTable()), "%")) {
            // A column blocks the mapping only if it has no default, is not a foreign key column,
            // is not auto-increment and its type is not one the dialect generates itself. For
            // example, an extra CREATED column with a default passes, and a nullable NOTE column
            // without one fails.
            while (resultSet.next()) {
                String defaultValue = resultSet.getString("COLUMN_DEF");
                String column = resultSet.getString("COLUMN_NAME");
                String columnType = resultSet.getString("TYPE_NAME").toLowerCase();

                if (defaultValue == null && !containsColumn(importedKeys, column) &&
                      !isAutoIncrement(resultSet) && !ddlGenerator.getAutomaticallyGeneratedTypes().contains(columnType)) {
                    return false;
                }
            }
        }

        // Which key comes first depends on set iteration, but both directions are built, so the
        // result is symmetric.
        Iterator<ImportedKey> iterator = importedKeys.iterator();

        ImportedKey importedKey1 = iterator.next();
        Entity targetEntity1 = findEntityByTable(importedKey1.pkTableName);

        ImportedKey importedKey2 = iterator.next();
        Entity targetEntity2 = findEntityByTable(importedKey2.pkTableName);

        if (targetEntity1 == null || targetEntity2 == null) {
            return false;
        }

        entity.addStatusOnly(Status.JOIN_TABLE);

        String joinTableName = entity.getClearTable();
        // Names are made unique within each target entity, so that entity's attribute names are
        // reloaded before each new attribute.
        resetAttributeNames(targetEntity1);
        // The join column is this side's key column and the inverse column is the other side's key
        // column.
        EntityAttribute entityAttribute = createJoinTableAttribute(joinTableName, importedKey1.fkColumnName, importedKey2.fkColumnName, targetEntity2);
        targetEntity1.getAttributes().add(entityAttribute);

        resetAttributeNames(targetEntity2);
        entityAttribute = createJoinTableAttribute(joinTableName, importedKey2.fkColumnName, importedKey1.fkColumnName, targetEntity1);
        targetEntity2.getAttributes().add(entityAttribute);

        return true;
    }

    /**
     * Case-insensitive, unlike the exact match in the key column check above.
     */
    private boolean containsColumn(Set<ImportedKey> importedKeys, String column) {
        for (ImportedKey importedKey : importedKeys) {
            if (column.equalsIgnoreCase(importedKey.fkColumnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Named after the target's table, for example ORDER_ITEM gives "orderItem". Both sides mark
     * themselves as owner.
     */
    private EntityAttribute createJoinTableAttribute(String joinTableName, String joinTableColumn, String joinTableColumn2, Entity targetEntity) {
        EntityAttribute entityAttribute = new EntityAttribute();
        entityAttribute.setName(toAttributeName(targetEntity.getClearValidTable()));
        entityAttribute.setType(targetEntity);
        entityAttribute.setMappingType(MappingType.ASSOCIATION);
        entityAttribute.setCardinality(Cardinality.MANY_TO_MANY);
        entityAttribute.setCollectionType(CollectionDatatype.List);
        entityAttribute.setOwner(true);

        // set join table
        JoinTable jt = new JoinTable();
        jt.setName(joinTableName);
        JoinColumn joinColumn = new JoinColumn();
        joinColumn.setName(joinTableColumn);
        jt.setJoinColumn(joinColumn);
        JoinColumn inverseJoinColumn = new JoinColumn();
        inverseJoinColumn.setName(joinTableColumn2);
        jt.setInverseJoinColumn(inverseJoinColumn);

        entityAttribute.setJoinTable(jt);
        return entityAttribute;
    }

    /**
     * Looks through the entities being imported first, then the model's entities of the main data
     * store; the first table match wins and null means none matched.
     */
    @Nullable
    private Entity findEntityByTable(String table) {
        // check in the list of entities to be imported
        for (MappingEntity entity : allEntities) {
            if (ColumnNames.sameName(table, entity.getTable())) {
                return entity;
            }
        }

        // check existing entities of the model
        for (Entity entity : model.getEntitiesByDataStore(context.getMainDataStore())) {
            if (ColumnNames.sameName(table, entity.getTable())) {
                return entity;
            }
        }

        return null;
    }

    @SneakyThrows
    private Set<ImportedKey> readImportedKeys(String table) {
        Set<ImportedKey> importedKeys = new HashSet<>();

        try (ResultSet resultSet = metaData.getImportedKeys(null, schema,
                SchemaNames.toDbTableName(project, table))) {
            while (resultSet.next()) {
                String pkTableName = resultSet.getString("PKTABLE_NAME");
                String pkColumnName = resultSet.getString("PKCOLUMN_NAME");
                String fkColumnName = resultSet.getString("FKCOLUMN_NAME");
                String fkName = resultSet.getString("FK_NAME");

                importedKeys.add(new ImportedKey(pkColumnName, pkTableName, fkColumnName, fkName));
            }
        }

        return importedKeys;
    }

    /**
     * Chooses the id type and base parent entity from the key column's SQL type, and adds an
     * explicit id attribute only for String keys.
     */
    private void mapPrimaryKeyColumn(MappingEntity entity, String columnName,
                                     ResultSet resultSet) throws SQLException {
        String columnType = resultSet.getString("TYPE_NAME").toLowerCase();
        int length = resultSet.getInt("COLUMN_SIZE");
        int decimalDigits = resultSet.getInt("DECIMAL_DIGITS");
        BasicDatatype type = ddlGenerator.getJavaType(columnType, length, decimalDigits, true);

        // A numeric key without decimals becomes an integer type by size, for example NUMERIC(9,0)
        // gives Integer and NUMERIC(10,0) gives Long.
        if (type == BasicDatatype.BigDecimal && decimalDigits == 0) {
            type = length < 10 ? BasicDatatype.Integer : BasicDatatype.Long;
        }

        // Only Integer, Long, String and UUID keys are accepted; anything else stops here without
        // setting a parent.
        if (type == null || !supportedIdTypes.contains(type.getClassName())) {
            entity.addStatusOnly(Status.UNSUPPORTED_PK_TYPE);
            return;
        }

        Entity parentEntity = null;

        // Identity columns pick an identity parent when the base projects support it. A type with
        // no identity parent falls back to idEntityFor below.
        if (isAutoIncrement(resultSet)) {
            if (ProjectUtils.isIntIdentitySupported(model.getBaseProjectsGroup())) {
                if (type == BasicDatatype.Integer) {
                    parentEntity = EntitySchemaHelper.findEntityByFqn(model, "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity");
                } else if (type == BasicDatatype.Long) {
                    parentEntity = EntitySchemaHelper.findEntityByFqn(model, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
                }
            } else if (ProjectUtils.isEmptyProject(model.getBaseProjectsGroup())) {
                if (type == BasicDatatype.Integer) {
                    parentEntity = EntitySchemaHelper.findEntityByFqn(model, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
                } else if (type == BasicDatatype.Long) {
                    parentEntity = EntitySchemaHelper.findEntityByFqn(model, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
                }
            }
        }

        if (parentEntity == null) {
            parentEntity = idEntityFor(type);
        }

        // String keys get their own id attribute named from the column and sized by COLUMN_SIZE,
        // since a plain id override is not used for them in processIdColumn.
        if (type == BasicDatatype.String) {
            String attributeName = toJavaName(columnName, false, true);

            String idColumn = columnName;
            if (ColumnNames.requiresQuoting(columnName) || isReservedWord(columnName)) {
                String wrapQuote = ddlGenerator.getWrapQuote(true);

                idColumn = wrapQuote + columnName + wrapQuote;
            }
            EntityAttribute attribute = new EntityAttribute(
                  attributeName, BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, idColumn,
                  null, String.valueOf(length), false);
            attribute.setId(true);
            attribute.setSystem(true);
            attribute.setPersistent(true);
            attribute.setMandatory(true);
            attribute.setPersistent(true);
            attribute.getAdditionalProperties().put("columnSqlType", ddlGenerator.getMappedType(entity, attribute));
            attribute.getAdditionalProperties().put("newColumn", "NO");

            entity.getAttributes().add(attribute);
        }
        // Runs last so the parent is in place for processIdColumn and addSystemAttributes.
        context.setParentEntity(entity, parentEntity);
    }

    @Nullable
    private Entity idEntityFor(BasicDatatype type) {
        switch (type) {
            case UUID:
                return EntitySchemaHelper.findEntityByFqn(model, "com.telsaria.cuba.core.entity.BaseUuidEntity");
            case String:
                return EntitySchemaHelper.findEntityByFqn(model, "com.telsaria.cuba.core.entity.BaseStringIdEntity");
            case Long:
                return EntitySchemaHelper.findEntityByFqn(model, "com.telsaria.cuba.core.entity.BaseLongIdEntity");
            case Integer:
                return EntitySchemaHelper.findEntityByFqn(model, "com.telsaria.cuba.core.entity.BaseIntegerIdEntity");
            default:
                return null;
        }
    }

    @Nullable
    @SneakyThrows
    private EntityAttribute createColumnAttribute(MappingEntity entity, ResultSet resultSet) {
        String columnName = resultSet.getString("COLUMN_NAME");
        if (StringUtils.isBlank(columnName)) {
            return null;
        }

        EntityAttribute attribute = new EntityAttribute();
        attribute.setPersistent(true);
        String wrapQuote;
        String columnName1 = columnName;
        // The stored column is quoted when irregular or reserved, but the attribute name is
        // derived from the raw name.
        if (ColumnNames.requiresQuoting(columnName) || isReservedWord(columnName)) {
            wrapQuote = ddlGenerator.getWrapQuote(true);
            columnName1 = wrapQuote + columnName + wrapQuote;
        }
        attribute.setColumn(columnName1);
        attribute.setName(toAttributeName(columnName));
        attribute.getAdditionalProperties().put("newColumn", "NO");

        String columnType = resultSet.getString("TYPE_NAME").toLowerCase();
        // Columns of types the dialect fills itself are read-only.
        if (ddlGenerator.getAutomaticallyGeneratedTypes().contains(columnType)) {
            attribute.setReadOnly(true);
        }
        attribute.getAdditionalProperties().put("columnSqlType", columnType);

        int length = resultSet.getInt("COLUMN_SIZE");
        int decimalDigits = resultSet.getInt("DECIMAL_DIGITS");

        // The last argument is true only for a column named "uuid", ignoring case, so that column
        // can map to UUID.
        BasicDatatype type = ddlGenerator.getJavaType(columnType, length, decimalDigits, "uuid".equalsIgnoreCase(columnName));
        if (type != null) {
            attribute.setType(type);
            attribute.setMappingType(MappingType.DATATYPE);

            // NUMERIC(12,2), for example, gives precision 12 and scale 2.
            if (type == BasicDatatype.BigDecimal) {
                attribute.setPrecision(length);
                attribute.setScale(decimalDigits);
            } else if (type == BasicDatatype.String) {
                Integer varcharLength = ddlGenerator.getMaxVarcharLength(columnType);

                // A length at or above the type's maximum varchar length is stored as "", so a
                // column at the limit carries no explicit length.
                attribute.setLength(length >= varcharLength ? "" : String.valueOf(length));
            } else if (type.getClassName().equals("Date")) {
                TemporalType temporalType = ddlGenerator.getTemporalType(columnType);
                if (temporalType != null) {
                    attribute.setTemporalType(temporalType);
                    type = toDatatype(temporalType);
                    attribute.setType(type);
                }
            }

            // Only "NO" makes the attribute mandatory; "YES" and the empty value JDBC uses for
            // unknown do not.
            attribute.setMandatory(resultSet.getString("IS_NULLABLE").equals("NO"));
        } else {
            entity.addStatusOnly(Status.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Unsupported SQL type");
        }
        // An unsupported type keeps that reason; otherwise a column in the exclude list is marked
        // "Excluded by user".
        if (attribute.getAdditionalProperties().get("unmappedColumn") == null) {
            if (context.naming.getExcludeMappingColumns().stream()
                  .anyMatch(it -> StringUtils.equalsIgnoreCase(it, columnName))) {
                entity.addStatusOnly(Status.UNMAPPED_COLUMNS);
                attribute.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
            }
        }

        return attribute;
    }

    /**
     * Null for any other temporal type, which then replaces the attribute's type.
     */
    private BasicDatatype toDatatype(TemporalType temporalType) {
        switch (temporalType) {
            case TIMESTAMP:
                return BasicDatatype.DateTime;
            case DATE:
                return BasicDatatype.Date;
            case TIME:
                return BasicDatatype.Time;
            default:
                return null;
        }
    }

    @Nullable
    private ImportedKey findKeyByColumn(Set<ImportedKey> importedKeys, String column) {
        for (ImportedKey imp : importedKeys) {
            if (Objects.equals(imp.fkColumnName, column)) {
                return imp;
            }
        }
        return null;
    }

    /**
     * Turns a single-column foreign key attribute into a lazy MANY_TO_ONE association in place. Id
     * attributes and columns without a key are left alone. A missing or failed target marks the
     * column unmapped with a reason. The boolean result is ignored by resolveForeignKeys.
     */
    private boolean mapForeignKeyAttribute(MappingEntity entity, EntityAttribute attribute,
                                           Set<ImportedKey> importedKeys, String column) {
        if (attribute.isId()) {
            return false;
        }

        ImportedKey imp = findKeyByColumn(importedKeys, column);
        if (imp == null) {
            return false;
        }

        Entity targetEntity = findEntityByTable(imp.pkTableName);
        if (targetEntity == null) {
            entity.addStatusOnly(Status.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Referenced table (" + imp.pkTableName + ") not found");
            return false;
        }

        if (targetEntity instanceof MappingEntity && ((MappingEntity) targetEntity).hasErrors()) {
            entity.addStatusOnly(Status.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Referenced table (" + imp.pkTableName + ") is not mapped");
            return false;
        }

        // A reference to a target column mapped as a non-id attribute is not turned into an
        // association; the attribute stays a plain column and a warning is logged. If no attribute
        // owns the column, the association is still made.
        EntityAttribute targetAttribute = targetEntity.findAttributeByColumn(imp.pkColumnName, true);
        if (targetAttribute != null && !targetAttribute.isId()) {
            logger.warn("Reference column '" + column + "' of table '" +
                  entity.getTable() + "' could not be mapped as association");
            return false;
        }

        attribute.setType(targetEntity);
        attribute.setLength(null);
        attribute.setMappingType(MappingType.ASSOCIATION);
        attribute.setCardinality(Cardinality.MANY_TO_ONE);
        attribute.setFetchType(FetchType.LAZY);
        return true;
    }

    /**
     * For example, table ORDER_LINE gives class "OrderLine", entity name "<namespace>$OrderLine"
     * and a .java reference in packageName.
     */
    private void initEntityNames(MappingEntity entity, String table) {
        String name = toJavaName(ColumnNames.clearName(table), true, false);
        entity.setClassName(name);
        entity.setName(model.getNamespace() + "$" + name);
        entity.setPackageName(packageName);
        entity.setModule(module);
        entity.setReference(ClassNames.fqnPath(packageName, name).withSuffix(".java"));
        entity.setPersistentEntity(true);
    }

    private String toAttributeName(String columnName) {
        return toJavaName(columnName, false, false);
    }

    /**
     * Derives a Java name. A trailing "_ID" is dropped, an all-upper-case name is lowercased and
     * underscores become camel case. For example, CUSTOMER_ID gives "customer", and ORDER_LINE
     * gives "OrderLine" for a class or "orderLine" for an attribute.
     */
    private String toJavaName(String columnName, boolean useUpperFirstChar, boolean isIdColumn) {
        if (StringUtils.isBlank(columnName)) {
            return columnName;
        }

        if (columnName.toUpperCase().endsWith("_ID")) {
            columnName = columnName.substring(0, columnName.length() - 3);
        }

        if (columnName.equals(columnName.toUpperCase())) {
            columnName = columnName.toLowerCase();
        }

        StringBuilder columnNameBuilder = new StringBuilder();
        if (columnName.contains("_")) {
            String[] split = columnName.split("[_]");
            for (String s : split) {
                if (StringUtils.isNotBlank(s)) {
                    columnNameBuilder.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1).toLowerCase());
                }
            }
        } else {
            columnNameBuilder.append(columnName);
        }

        String first = useUpperFirstChar ? Character.toUpperCase(columnNameBuilder.charAt(0)) + ""
              : Character.toLowerCase(columnNameBuilder.charAt(0)) + "";
        String name = DbMappingUtils.toValidJavaName(first + columnNameBuilder.substring(1));

        // A result of "id" is kept only for an id column and is then not registered; elsewhere it
        // becomes "id_" so it cannot clash with the inherited id.
        if ("id".equalsIgnoreCase(name)) {
            if (isIdColumn) {
                return name;
            } else {
                name += "_";
            }
        }

        // Class names are made unique across the run, attribute names only within the current
        // entity.
        return uniqueName(name, useUpperFirstChar ? entityClassNames : attributeNames);
    }

    /**
     * Appends 1, 2 and so on to the base name until it is free, then reserves it. For example,
     * "customer" with "customer" and "customer1" taken gives "customer2".
     */
    private String uniqueName(String name, Set<String> contains) {
        String newName = name;
        int i = 1;
        while (contains.contains(newName)) {
            newName = name + i++;
        }

        contains.add(newName);
        return newName;
    }

    /**
     * Returns a new list in creation order, so changing it does not affect the builder's map.
     */
    public List<MappingEntity> getCompositeKeyEntities() {
        return new ArrayList<>(compositeKeyEntities.values());
    }
}
