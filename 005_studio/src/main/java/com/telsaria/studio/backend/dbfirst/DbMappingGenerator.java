/*
 * Converts database tables, read through JDBC DatabaseMetaData, into entity model objects. For
 * each MappingEntity to be mapped, it checks the table name, reads the foreign and primary keys,
 * picks a parent base entity from the key type and turns each column into an attribute. A second
 * pass, after every entity has been mapped, turns foreign-key columns into many-to-one
 * associations; only then are all referenced entities and their error statuses known. Class and
 * attribute names derived from SQL identifiers are made unique against shared name sets. The
 * default package name is read while mapping, so it has to be set before mapping is called.
 */
package com.telsaria.studio.backend.dbfirst;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.ddl.DbDialect;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.CubaConstants;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbIdentifierHelper;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritanceSystemAttrInfo;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.annotation.JoinColumn;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;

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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one mapping run: the class name set and the composite key map keep growing
 * across entities and are never cleared.
 */
public class DbMappingGenerator {

    private Logger log = LoggerFactory.getLogger(DbMappingGenerator.class);

    private final DbMappingManager dbMappingManager;
    private final DbType dbType;

    /**
     * The only Java types a single primary key column may map to; initParentEntity marks any other
     * key type UNSUPPORTED_PK_TYPE, comparing by class name.
     */
    public static final List<String> SUITABLE_JAVA_TYPE = Arrays.asList(Datatypes.BasicDatatype.Integer.getClassName(),
            Datatypes.BasicDatatype.Long.getClassName(), Datatypes.BasicDatatype.String.getClassName(),
            Datatypes.BasicDatatype.UUID.getClassName());

    private final String schema;
    private final DbProperties dbProperties;
    private DatabaseMetaData metaData;
    /**
     * The entities this run maps; both passes of mapping iterate over this list.
     */
    private List<MappingEntity> toMappingEntities;
    /**
     * The entities being mapped plus the already mapped ones, searched before the project's
     * entities when a referenced table is resolved, so tables in the same batch can refer to each
     * other.
     */
    private List<MappingEntity> allMappingEntities;
    private String defaultPackageName;

    private final DbManager dbManager;
    private final Project project;
    private final DdlGenerator ddlGenerator;
    private final Module.Global globalModule;

    /**
     * Seeded with the project's entity class names and the non-blank class names of mapped
     * entities; every generated class name is added, so a later table that yields the same name
     * gets a numeric suffix.
     */
    private final Set<String> existClassNames = new HashSet<>();
    /**
     * Attribute names in use in the entity currently being processed; resetExistAttrNames refills
     * it before names are generated for another entity.
     */
    private final Set<String> existAttrNames = new HashSet<>();

    /**
     * Embeddable composite key classes, keyed by the entity class name plus "CompKey"; the linked
     * map keeps creation order for getEmbedCompKeyEntities.
     */
    private final Map<String, MappingEntity> embedCompKeyEntities = new LinkedHashMap<>();

    public DbMappingGenerator(DatabaseMetaData metaData,
                              DbMappingManager dbMappingManager,
                              List<MappingEntity> toMappingEntities,
                              List<MappingEntity> mappedEntities) {
        this.metaData = metaData;
        this.dbMappingManager = dbMappingManager;
        this.dbManager = dbMappingManager.dbManager;
        this.project = dbMappingManager.project;
        this.ddlGenerator = dbMappingManager.ddlGenerator;

        this.dbProperties = dbMappingManager.getDbProperties();
        this.toMappingEntities = toMappingEntities;

        // A new list, so adding the mapped entities leaves the caller's toMappingEntities list
        // unchanged.
        this.allMappingEntities = new ArrayList<>(toMappingEntities);
        allMappingEntities.addAll(mappedEntities);

        this.schema = DbManager.getDefaultSchema(dbProperties);
        this.globalModule = this.project.getModule(Module.Global.class);

        // Project entity class names are reserved, so a generated class never takes the name of an
        // existing entity.
        for (Entity entity : project.getEntities()) {
            existClassNames.add(entity.getClassName());
        }

        for (MappingEntity mappedEntity : mappedEntities) {
            if (StringUtils.isNotBlank(mappedEntity.getClassName())) {
                existClassNames.add(mappedEntity.getClassName());
            }
        }

        this.dbType = this.dbProperties.getType();
    }

    /**
     * Runs two passes: first each entity's own columns, then postMapping for associations.
     * Attribute names are reset before each entity, so generated names avoid the system names and
     * the names the entity already has.
     */
    public void mapping() throws SQLException {
        for (MappingEntity entity : toMappingEntities) {
            resetExistAttrNames(entity);
            mappingEntity(entity);
        }

        postMapping();
    }

    /**
     * Attribute names are unique per entity: the set holds the system names and the names the
     * entity already has.
     */
    private void resetExistAttrNames(Entity entity) {
        // The set is shared between entities, so names left over from the previous entity must be
        // dropped first.
        existAttrNames.clear();
        existAttrNames.addAll(CubaConstants.SYSTEM_ATTR_NAMES);
        for (EntityAttribute attribute : entity.getAttributes()) {
            existAttrNames.add(attribute.getName());
        }
    }

    public void setDefaultPackageName(String defaultPackageName) {
        this.defaultPackageName = defaultPackageName;
    }

    /**
     * Builds associations only for entities that have imported keys. The attribute name set is
     * reset per entity, because the new association attributes get fresh names.
     */
    private void postMapping() {
        for (MappingEntity entity : toMappingEntities) {
            Set<ImportedKey> importedKeys = entity.getImportedKeys();
            if (importedKeys.isEmpty()) {
                continue;
            }

            resetExistAttrNames(entity);
            // Multi-column keys run first, so their columns are removed before the single-column
            // loop below could turn one of them into an association of its own.
            processCompKeyAssociationAttr(entity, importedKeys);

            for (EntityAttribute attribute : entity.getAttributes()) {
                // The loop changes attributes in place and does not add to or remove from the list
                // it iterates.
                processAssociationAttr(entity, attribute, importedKeys, attribute.getClearDbColumn());
            }
        }
    }

    /**
     * Foreign keys with several columns, grouped by FK_NAME, become one lazy many-to-one attribute
     * with several join columns. The plain column attributes are removed, and the association is
     * mandatory if any of its columns was mandatory. Groups of one key are left to
     * processAssociationAttr. Keys whose FK_NAME is null are not grouped and are left to
     * processAssociationAttr.
     */
    private void processCompKeyAssociationAttr(MappingEntity entity,
                                               Set<ImportedKey> importedKeys) {
        // Each key of a group reaches this loop, so FK_NAME values already handled are remembered
        // to build one association per group.
        Set<String> processedCompKeys = new HashSet<>();

        for (ImportedKey importedKey : importedKeys) {
            if (importedKey.FK_NAME == null) {
                continue;
            }

            if (processedCompKeys.contains(importedKey.FK_NAME)) {
                continue;
            }

            processedCompKeys.add(importedKey.FK_NAME);

            // Example: FK_NAME FK_LINE_ORDER on ORDER_ID and ORDER_NO gives two keys and one
            // association; a foreign key on one column gives a group of one and is skipped below.
            Set<ImportedKey> suitableKeys = importedKeys.stream()
                    .filter(currImportedKey -> Objects.equals(importedKey.FK_NAME, currImportedKey.FK_NAME))
                    .collect(Collectors.toSet());

            if (suitableKeys.size() <= 1) {
                continue;
            }

            // A foreign key constraint references one table, so any key of the group gives the
            // referenced table name.
            ImportedKey someKey = suitableKeys.iterator().next();
            Entity attrCompType = getEntityByTableName(someKey.PKTABLE_NAME);

            // The referenced table is not known as an entity, so the columns stay plain
            // attributes.
            if (attrCompType == null) {
                continue;
            }

            if (attrCompType instanceof MappingEntity) {
                MappingEntity refMappingEntity = (MappingEntity) attrCompType;
                if (refMappingEntity.hasStatusError()) {
                    // a referenced entity with an error status generates no class, so no association
                    continue;
                }
            }

            EntityAttribute associationAttr = new EntityAttribute();
            // Named after the referenced class and made unique in this entity; class Customer
            // gives customer, or customer1 when customer is taken.
            associationAttr.setName(generateJavaIdentifier(attrCompType.getClassName()));
            associationAttr.setPersistent(true);
            associationAttr.setType(attrCompType);
            associationAttr.setLength(null);
            associationAttr.setMappingType(EntityAttribute.MappingType.ASSOCIATION);

            associationAttr.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
            associationAttr.setFetchType(EntityAttribute.FetchType.LAZY);
            // Maps each FK column to the PK column it references; the map's order follows the
            // set's iteration order.
            associationAttr.setJoinColumns(generateJoinColumns(suitableKeys));
            // The join columns carry the mapping, so the attribute has no single column.
            associationAttr.setColumn(null);

            entity.getAttributes().add(associationAttr);

            // Removals are collected and applied after the loops, because removing from the list
            // while iterating over it would fail. FK column names are matched case-insensitively
            // against the clear column names.
            List<EntityAttribute> toRemoveAttrs = new ArrayList<>();
            for (ImportedKey suitableKey : suitableKeys) {
                for (EntityAttribute entityAttribute : entity.getAttributes()) {
                    if (suitableKey.FKCOLUMN_NAME != null &&
                            suitableKey.FKCOLUMN_NAME.equalsIgnoreCase(entityAttribute.getClearDbColumn())) {
                        if (entityAttribute.isMandatory()) {
                            associationAttr.setMandatory(true);
                        }
                        toRemoveAttrs.add(entityAttribute);
                    }
                }
            }

            entity.getAttributes().removeAll(toRemoveAttrs);
        }
    }

    /**
     * Key is the FK column and value the referenced PK column; two keys with the same FK column
     * keep only the later one.
     */
    private LinkedHashMap<String, String> generateJoinColumns(Set<ImportedKey> importedKeys) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (ImportedKey importedKey : importedKeys) {
            result.put(importedKey.FKCOLUMN_NAME, importedKey.PKCOLUMN_NAME);
        }

        return result;
    }

    /**
     * Checks run in order and the first failing one stops the mapping: blank table, reserved
     * keyword, duplicate in the project, duplicate in a base project. After that, the key layout
     * decides whether the table becomes a join table, an entity with a migrated key, an entity
     * that needs a key chosen, or an entity mapped column by column.
     */
    private void mappingEntity(MappingEntity entity) throws SQLException {
        String tableName = entity.getClearTable();

        if (StringUtils.isBlank(tableName)) {
            throw new IllegalStateException("Table is empty");
        }

        // A reserved table name stops before the OK status is added.
        if (isReservedKeyword(tableName)) {
            entity.addStatus(MappingEntity.Status.RESERVED_DBMS_KEYWORD, dbMappingManager.msg.format("DbMappingGenerator.reservedTableName", tableName));

            return;
        }

        entity.addStatus(MappingEntity.Status.OK);

        if (!checkDuplicateTableName(entity)) {
            entity.addStatus(MappingEntity.Status.DUPLICATE_TABLE_NAME);
            return;
        }

        if (!checkDuplicateTableNameFromBaseProject(entity)) {
            entity.addStatus(MappingEntity.Status.DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT);
            return;
        }

        // Stored on the entity for postMapping, and used right away to detect a join table.
        Set<ImportedKey> importedKeys = getImportedKeys(tableName);
        entity.setImportedKeys(importedKeys);

        // The pair's first value is the primary key constraint name and its second the key column
        // names.
        Pair<String, Set<String>> pairPrimaryKey = dbManager.getPrimaryKeys(metaData, schema, dbProperties, tableName);

        Set<String> primaryKeys = pairPrimaryKey.second;

        // When the database reports no key but the entity already holds key columns, those are
        // used in place of the empty set.
        if (primaryKeys.isEmpty() && !entity.getPrimaryKeys().isEmpty()) {
            primaryKeys = new LinkedHashSet<>(entity.getPrimaryKeys());
        }

        entity.getPrimaryKeys().addAll(primaryKeys);

        entity.setPkName(pairPrimaryKey.first);
        // With 2 key columns that form a pure join table, the entity gets only its status and no
        // columns. If that check fails, or the key has more columns, then before platform 6.3 a
        // table without dependents gets MIGRATE_COMPOSITE_PRIMARY_KEY and a default base entity,
        // and one with dependents stops with COMPOSITE_PRIMARY_KEYS. A table without key gets
        // CHOOSE_PK and mapping continues. From 6.3 on, a composite key falls through and its
        // columns go to an embedded key class.
        if (primaryKeys.size() != 1) {
            boolean platform_6_3_plus = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());
            if (primaryKeys.size() == 2 && processManyToMany(entity, importedKeys, primaryKeys)) {
                return;
            } else if (primaryKeys.size() > 1 && entity.getDependentTables().isEmpty() &&
                !platform_6_3_plus) {
                entity.addStatus(MappingEntity.Status.MIGRATE_COMPOSITE_PRIMARY_KEY);
                dbMappingManager.setDefaultBaseEntity(entity);
            } else if (primaryKeys.isEmpty()) {
                entity.addStatus(MappingEntity.Status.CHOOSE_PK);
            } else if (!platform_6_3_plus) {
                entity.addStatus(MappingEntity.Status.COMPOSITE_PRIMARY_KEYS);
                return;
            }
        }

        // With zero or several key columns there is no single id column name.
        String primaryKey = primaryKeys.size() == 1 ? primaryKeys.iterator().next() : "";
        // Must run before processDbColumn, since initCompositeParentEntity builds the key class
        // name from the class name set here.
        initEntity(entity, tableName);

        if (!processDbColumn(entity, primaryKeys, primaryKey)) {
            return;
        }

        // Runs after the columns exist, because system attributes are found among the column
        // attributes by name and column.
        processSystemAttributes(entity);

        EntityDesignHelper.setDefaultInstanceName(entity);
    }

    /**
     * The project setting freeDbmsKeywords overrides the dialect, ignoring case: if it lists user,
     * a table named USER is not treated as reserved.
     */
    private boolean isReservedKeyword(String keyword) {
        List<String> freeDbmsKeywords = project.getSettingsList("freeDbmsKeywords");

        for (String freeDbmsKeyword : freeDbmsKeywords) {
            if (freeDbmsKeyword.equalsIgnoreCase(keyword)) {
                return false;
            }
        }

        DbDialect dbDialect = ddlGenerator.getDbDialect();

        return dbDialect.isReservedKeyword(keyword);
    }

    /**
     * Returns false only when handling the primary key set an error status. From platform 6.3 on,
     * columns of a composite key go to the embedded key class, not the entity; before it the key
     * is migrated to a new UUID id and they stay plain columns.
     */
    private boolean processDbColumn(MappingEntity entity,
                                    Set<String> primaryKeys,
                                    String primaryKey) throws SQLException {
        // Table name is converted to the database's identifier case, and % matches every column;
        // try-with-resources closes the result set, also on the early return.
        try (ResultSet dbColumn = metaData.getColumns(null, schema,
                DbManager.convertDbIdentifierCase(dbProperties, entity.getClearTable()), "%")) {
            while (dbColumn.next()) {
                String columnName = dbColumn.getString("COLUMN_NAME");
                if (StringUtils.isBlank(columnName)) {
                    continue;
                }

                // The single key column is not added as a plain attribute; it decides the parent
                // class and the id column override.
                if (DbIdentifierHelper.compareIdentifier(primaryKey, columnName)) {
                    initParentEntity(entity, columnName, dbColumn);

                    processPK(entity, columnName, dbColumn);
                    // initParentEntity may have set UNSUPPORTED_PK_TYPE, so the error check
                    // follows both calls.
                    if (entity.hasStatusError()) {
                        return false;
                    }
                } else {
                    // Before platform 6.3 a composite key column falls through and becomes an
                    // ordinary attribute.
                    if (primaryKeys.size() > 1 && primaryKeys.stream()
                            .anyMatch(s -> DbIdentifierHelper.compareIdentifier(s, columnName))
                            && BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
                        initCompositeParentEntity(entity, dbColumn);
                        continue;
                    }
                    // Null is returned only for a blank column name, which the loop has already
                    // skipped.
                    EntityAttribute attribute = createAttribute(entity, dbColumn);
                    if (attribute != null) {
                        entity.getAttributes().add(attribute);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Called once per composite key column. The first call sets the BaseGenericIdEntity parent,
     * builds the embeddable key class and adds an embedded id attribute. Every call then adds its
     * column as an attribute of the key class. Example: class OrderLine gives key class
     * OrderLineCompKey in package defaultPackageName plus .key, with entity name
     * namespace$OrderLineCompKey.
     */
    private void initCompositeParentEntity(MappingEntity entity, ResultSet dbColumn) throws SQLException {
        String embedCompKeyClassName = entity.getClassName() + "CompKey";
        if (IdTypeHelper.getIdType(entity) != IdTypeHelper.IdType.EMBEDDED) {
            Entity baseGenericIdEntity = EntityDesignHelper.getDefaultBaseProjectEntity(project,
                    "com.telsaria.cuba.core.entity.BaseGenericIdEntity");
            entity.setParent(baseGenericIdEntity);
            MappingEntity embdCompKeyEntity = new MappingEntity();
            embdCompKeyEntity.setClassName(embedCompKeyClassName);
            embdCompKeyEntity.setParent(EntityDesignHelper.getDefaultEmbeddableEntity(project));
            embdCompKeyEntity.setEmbeddable(true);
            String compKeyPackageName = defaultPackageName + ".key";
            embdCompKeyEntity.setPackageName(compKeyPackageName);
            embdCompKeyEntity.setReference(ClassName.from(compKeyPackageName, embedCompKeyClassName).getReference(".java"));
            embdCompKeyEntity.setModule(globalModule);
            embdCompKeyEntity.setName(project.getNamespace() + "$" + embedCompKeyClassName);
            embdCompKeyEntity.setMetaClass(true);
            EntityDesignHelper.addEqualsAndHasCodeMethods(embdCompKeyEntity);

            EntityAttribute idAttr = new EntityAttribute(
                    "id",
                    embdCompKeyEntity,
                    EntityAttribute.MappingType.EMBEDDED, "", null);
            idAttr.setId(true);
            idAttr.setSystem(true);
            idAttr.setMandatory(true);
            idAttr.setPersistent(true);
            // Like every attribute read from the table, it is marked with newColumn NO.
            idAttr.getAdditionalProperties().put("newColumn", "NO");
            entity.getAttributes().add(idAttr);
            embedCompKeyEntities.put(embedCompKeyClassName, embdCompKeyEntity);
        }
        Entity compKeyEntity = embedCompKeyEntities.get(embedCompKeyClassName);
        // Throws if the id type is already EMBEDDED but this generator has not built the key class
        // for that name.
        Preconditions.checkNotNullArgument(compKeyEntity, "Composite key entity is null");
        EntityAttribute attribute = createAttribute(entity, dbColumn);
        if (attribute != null) {
            compKeyEntity.getAttributes().add(attribute);
        }
    }

    /**
     * Compares against the tables of base project entities in the same data store, by data store
     * name.
     */
    private boolean checkDuplicateTableNameFromBaseProject(MappingEntity entity) {
        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseEntity baseEntity : baseProject.getEntitiesOf(dbMappingManager.getDataStore().getName())) {
                if (DbIdentifierHelper.compareIdentifier(baseEntity.getTable(), entity.getTable())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compares against the tables of the project's entities in the manager's data store.
     */
    private boolean checkDuplicateTableName(MappingEntity entity) {
        for (Entity projectEntity : project.getEntitiesOf(dbMappingManager.getDataStore())) {
            if (DbIdentifierHelper.compareIdentifier(projectEntity.getTable(), entity.getTable())) {
                return false;
            }
        }

        return true;
    }

    private boolean isAutoIncrement(ResultSet dbColumn) throws SQLException {
        // Always false for Oracle; elsewhere true only when the JDBC column row reports
        // IS_AUTOINCREMENT as YES.
        return !(dbType == DbType.ORACLE) && "YES".equals(dbColumn.getString("IS_AUTOINCREMENT"));
    }

    /**
     * An identity key column on MSSQL before platform 6.3 only gets the PK_IS_IDENTITY status.
     * Unless the parent is BaseStringIdEntity, whose id attribute already carries its column, the
     * inherited id is pointed at the key column through an attribute override. Example: column
     * CUSTOMER_NO gives override id to CUSTOMER_NO, while a column named ID gives none.
     */
    private void processPK(MappingEntity entity, String pkColumnName, ResultSet dbColumn) throws SQLException {
        if (dbType != null && (dbType.isMssql() &&
                !BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup()) &&
                isAutoIncrement(dbColumn))) {
            entity.addStatus(MappingEntity.Status.PK_IS_IDENTITY);
        }

        Entity parent = entity.getParent();
        if (parent != null && !parent.getFqn().equals("com.telsaria.cuba.core.entity.BaseStringIdEntity")) {
            String idColumnName = pkColumnName;
            if (DbIdentifierHelper.identifierNeedsQuotes(dbType, idColumnName)
                    || isReservedKeyword(idColumnName)
                    || !dbType.matchDbIdentifierCase(idColumnName)) {
                String wrapQuote = ddlGenerator.getWrapQuote(true);
                idColumnName = wrapQuote + idColumnName + wrapQuote;
            }

            if (!idColumnName.equalsIgnoreCase("id")) {
                entity.getAttributeOverrides().put("id", idColumnName);
            }
        }
    }


    /**
     * Before platform 6.3, uuid (unless the parent is already BaseUuidEntity), createTs and
     * createdBy are inherited from the base class, so matching columns are removed and recorded,
     * and missing ones are recorded with default values. On every version, the version, uuid and
     * audit column pairs are then kept as system attributes and set the entity flags.
     */
    private void processSystemAttributes(MappingEntity entity) {
        if (!BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            if (!Objects.equals(entity.getParent().getFqn(), "com.telsaria.cuba.core.entity.BaseUuidEntity")) {
                processInheritanceSystemAttr("uuid",
                        "UUID",
                        Datatypes.BasicDatatype.UUID,
                        entity,
                        ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.UUID.getLabel()));
            }
            processInheritanceSystemAttr("createTs",
                    "CREATE_TS",
                    Datatypes.BasicDatatype.Date,
                    entity,
                    dbMappingManager.getDefaultValueForDateTime());
            processInheritanceSystemAttr("createdBy",
                    "CREATED_BY",
                    Datatypes.BasicDatatype.String,
                    entity,
                    "'import'");
        }

        // A VERSION column of Integer type makes the entity versioned and is renamed version.
        if (processSystemAttr("version", "VERSION", Datatypes.BasicDatatype.Integer, entity, "0")) {
            entity.setVersioned(true);
        }
        if (processSystemAttr("uuid",
                "UUID",
                Datatypes.BasicDatatype.UUID,
                entity,
                ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.UUID.getLabel()))) {
            entity.setHasUuid(true);
        }
        // Both columns of a pair are required: CREATE_TS without CREATED_BY leaves the entity not
        // creatable and CREATE_TS a plain attribute.
        if (processStringDateSystemAttrs("createTs", "CREATE_TS", "createdBy", "CREATED_BY", entity)) {
            entity.setCreatable(true);
        }
        if (processStringDateSystemAttrs("updateTs", "UPDATE_TS", "updatedBy", "UPDATED_BY", entity)) {
            entity.setUpdatable(true);
        }
        if (processStringDateSystemAttrs("deleteTs", "DELETE_TS", "deletedBy", "DELETED_BY", entity)) {
            entity.setSoftDelete(true);
        }
    }

    /**
     * Returns true only when the timestamp attribute is a Date and the user attribute a String;
     * only then are both renamed, so half a pair is left as it was.
     */
    private boolean processStringDateSystemAttrs(String tsAttrName, String tsColumnName, String strAttrName, String strColumnName,
                                                 MappingEntity entity) {
        EntityAttribute tsAttr = dbMappingManager.getAttrWithSameColumnName(tsAttrName,
                tsColumnName,
                Datatypes.BasicDatatype.Date,
                entity);

        if (tsAttr == null || !DbMappingHelper.hasSameType(tsAttr, Datatypes.BasicDatatype.Date, null)) {
            return false;
        }

        EntityAttribute strAttr = dbMappingManager.getAttrWithSameColumnName(strAttrName,
                strColumnName,
                Datatypes.BasicDatatype.String,
                entity);
        if (strAttr == null || !DbMappingHelper.hasSameType(strAttr, Datatypes.BasicDatatype.String, null)) {
            return false;
        }

        initNotInheritanceSystemAttr(tsAttrName, tsAttr);

        initNotInheritanceSystemAttr(strAttrName, strAttr);

        return true;
    }

    /**
     * True when an attribute with the given name or default column has the expected type; that
     * attribute becomes a system attribute in place.
     */
    private boolean processSystemAttr(String name,
                                      String defaultCubaColumnName,
                                      Datatypes.BasicDatatype type,
                                      MappingEntity entity,
                                      String value) {
        EntityAttribute attrWithSameColumnName = dbMappingManager.getAttrWithSameColumnName(name,
                defaultCubaColumnName,
                type, entity);

        if (attrWithSameColumnName != null) {
            if (DbMappingHelper.hasSameType(attrWithSameColumnName, type, null)) {
                initNotInheritanceSystemAttr(name, attrWithSameColumnName);
                return true;
            }
        }
        return false;
    }

    /**
     * There are three outcomes. A matching column with the right type is removed from the
     * attributes and recorded with false and its own SQL type. A column with the wrong type sets
     * INCORRECT_TYPE_SYSTEM_COLUMN and stays. When none is found, the name is recorded with true,
     * the SQL type of the entity's inherited attribute ('?' when it has none by that name) and the
     * given default value.
     */
    private void processInheritanceSystemAttr(String name,
                                              String defaultCubaColumnName,
                                              Datatypes.BasicDatatype type,
                                              MappingEntity entity,
                                              String value) {
        EntityAttribute attrWithSameColumnName = dbMappingManager.getAttrWithSameColumnName(name,
                defaultCubaColumnName,
                type, entity);
        if (attrWithSameColumnName != null) {
            if (DbMappingHelper.hasSameType(attrWithSameColumnName, type, null)) {
                entity.getAttributes().remove(attrWithSameColumnName);
                entity.getInheritanceSystemAttrInfoMap().put(
                        name,
                        new InheritanceSystemAttrInfo(
                                false,
                                attrWithSameColumnName.getAdditionalProperties().get("columnSqlType"),
                                null)
                );
            } else {
                entity.addStatus(MappingEntity.Status.INCORRECT_TYPE_SYSTEM_COLUMN);
            }
        } else {
            EntityAttribute inheritanceAttr = entity.getAttributeEx(name);

            String sqlType = inheritanceAttr == null ? "?" : ddlGenerator.getMappedType(entity, inheritanceAttr);

            entity.getInheritanceSystemAttrInfoMap().put(
                    name,
                    new InheritanceSystemAttrInfo(true, sqlType, value)
            );
        }
    }

    /**
     * Marks the attribute as system, gives it the platform name and marks it newColumn NO, keeping
     * its column.
     */
    private void initNotInheritanceSystemAttr(String systemAttrName, EntityAttribute attrWithSameColumnName) {
        attrWithSameColumnName.setSystem(true);
        attrWithSameColumnName.setName(systemAttrName);
        attrWithSameColumnName.getAdditionalProperties().put("newColumn", "NO");
    }

    private boolean processManyToMany(MappingEntity entity, Set<ImportedKey> importedKeys, Set<String> primaryKeys) throws SQLException {
        int pkSize = primaryKeys.size();

        // A third foreign key, even on a non-key column, makes the counts differ, so such a table
        // is not a join table.
        if (pkSize != 2 || pkSize != importedKeys.size()) {
            return false;
        }

        for (ImportedKey importedKey : importedKeys) {
            // Key column names are matched with exact case here.
            if (!primaryKeys.contains(importedKey.FKCOLUMN_NAME)) {
                return false;
            }
        }

        try (ResultSet dbColumn = metaData.getColumns(null, schema,
                DbManager.convertDbIdentifierCase(dbProperties, entity.getClearTable()), "%")) {
            while (dbColumn.next()) {
                String columnDef = dbColumn.getString("COLUMN_DEF");
                String columnName = dbColumn.getString("COLUMN_NAME");
                String sqlType = dbColumn.getString("TYPE_NAME").toLowerCase();

                // any column that is neither a foreign key nor filled automatically means it is not a pure join table
                if (!(columnDef != null
                        || importedKeysHasFkColumnName(importedKeys, columnName)
                        || isAutoIncrement(dbColumn)
                        || ddlGenerator.getAutomaticallyGeneratedTypes().contains(sqlType))) {
                    return false;
                }
            }
        }

        // The set's iteration order decides which key comes first; both sides are built the same
        // way, so the order only swaps the roles.
        Iterator<ImportedKey> iterator = importedKeys.iterator();
        ImportedKey key1 = iterator.next();
        Entity ref1 = getEntityByTableName(key1.PKTABLE_NAME);

        ImportedKey key2 = iterator.next();
        Entity ref2 = getEntityByTableName(key2.PKTABLE_NAME);

        // Returning false lets mappingEntity try its other key cases for this table.
        if (ref1 == null || ref2 == null) {
            return false;
        }

        entity.addStatus(MappingEntity.Status.JOIN_TABLE);

        // Each referenced entity gets its own name reset so the new attribute is unique in it; the
        // join table needs no further names, since mappingEntity returns right after.
        resetExistAttrNames(ref1);
        ref1.getAttributes().add(
                createManyToManyAttribute(entity.getClearTable(), key1.FKCOLUMN_NAME, key2.FKCOLUMN_NAME, ref2));

        resetExistAttrNames(ref2);
        ref2.getAttributes().add(
                createManyToManyAttribute(entity.getClearTable(), key2.FKCOLUMN_NAME, key1.FKCOLUMN_NAME, ref1));

        return true;
    }

    private boolean importedKeysHasFkColumnName(Set<ImportedKey> importedKeys, String columnName) {
        for (ImportedKey importedKey : importedKeys) {
            if (columnName.equalsIgnoreCase(importedKey.FKCOLUMN_NAME)) {
                return true;
            }
        }

        return false;
    }

    /**
     * joinColumns names the column pointing at the owning entity, and inverseJoinColumns the
     * column pointing at inverseEntity; the attribute is named after inverseEntity's table.
     */
    private EntityAttribute createManyToManyAttribute(String joinTableName, String joinColumns,
                                                      String inverseJoinColumns, Entity inverseEntity) {
        EntityAttribute attribute = new EntityAttribute();
        attribute.setName(generateJavaIdentifier(inverseEntity.getClearValidTable()));
        attribute.setType(inverseEntity);
        attribute.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        attribute.setCardinality(EntityAttribute.Cardinality.MANY_TO_MANY);
        attribute.setCollectionType(Datatypes.CollectionDatatype.List);
        attribute.setOwner(true);

        JoinTable joinTable = new JoinTable();
        joinTable.setName(joinTableName);

        JoinColumn joinColumn = new JoinColumn();
        joinColumn.setName(joinColumns);
        joinTable.setJoinColumn(joinColumn);

        JoinColumn inverseJoinColumn = new JoinColumn();
        inverseJoinColumn.setName(inverseJoinColumns);
        joinTable.setInverseJoinColumn(inverseJoinColumn);

        attribute.setJoinTable(joinTable);
        return attribute;
    }

    @Nullable
    private Entity getEntityByTableName(String tableName) {
        for (MappingEntity entity : allMappingEntities) {
            if (DbIdentifierHelper.compareIdentifier(tableName, entity.getTable())) {
                return entity;
            }
        }

        for (Entity entity : project.getEntitiesOf(dbMappingManager.getDataStore())) {
            if (DbIdentifierHelper.compareIdentifier(tableName, entity.getTable())) {
                return entity;
            }
        }

        return null;
    }

    /**
     * JDBC returns one row per foreign key column, so a multi-column foreign key gives several
     * keys that share FK_NAME.
     */
    private Set<ImportedKey> getImportedKeys(String table) throws SQLException {
        Set<ImportedKey> result = new HashSet<>();

        try (ResultSet rs =
                     metaData.getImportedKeys(null, schema, DbManager.convertDbIdentifierCase(dbProperties, table))) {
            while (rs.next()) {
                String pkTableName = rs.getString("PKTABLE_NAME");
                String pkColumnName = rs.getString("PKCOLUMN_NAME");
                String fkColumnName = rs.getString("FKCOLUMN_NAME");
                String fkName = rs.getString("FK_NAME");

                ImportedKey importedKey = new ImportedKey(pkColumnName, pkTableName, fkColumnName, fkName);
                result.add(importedKey);
            }
        }

        return result;
    }

    /**
     * Picks the parent class from the key type. An auto-increment key from platform 6.6 gets
     * BaseIntIdentityIdEntity for Integer or BaseIdentityIdEntity for Long. From 6.3 it gets
     * BaseIdentityIdEntity for both. Otherwise, or when none was chosen, getDefaultParent picks by
     * type. A String key also gets an explicit id attribute bound to its column.
     */
    private void initParentEntity(MappingEntity entity, String columnName, ResultSet primaryDbColumn) throws SQLException {
        String sqlType = primaryDbColumn.getString("TYPE_NAME").toLowerCase();
        int columnSize = primaryDbColumn.getInt("COLUMN_SIZE");
        int decimalDigits = primaryDbColumn.getInt("DECIMAL_DIGITS");

        Datatypes.BasicDatatype javaType = ddlGenerator.getJavaType(sqlType, columnSize, decimalDigits, true);
        // numeric keys without fraction digits become Integer or Long depending on their size
        if (javaType == Datatypes.BasicDatatype.BigDecimal && decimalDigits == 0) {
            // Example: NUMBER(8,0) gives Integer and NUMBER(12,0) gives Long; any nine-digit
            // number fits an int, while ten digits can exceed Integer.MAX_VALUE.
            javaType = columnSize < 10 ? Datatypes.BasicDatatype.Integer : Datatypes.BasicDatatype.Long;
        }
        if (javaType == null || !SUITABLE_JAVA_TYPE.contains(javaType.getClassName())) {
            entity.addStatus(MappingEntity.Status.UNSUPPORTED_PK_TYPE);
            return;
        }

        Entity defaultParent = null;
        if (isAutoIncrement(primaryDbColumn)) {
            if (BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup())) {
                if (javaType == Datatypes.BasicDatatype.Integer) {
                    defaultParent = EntityDesignHelper.getDefaultBaseProjectEntity(
                            project, "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity");
                } else if (javaType == Datatypes.BasicDatatype.Long) {
                    defaultParent = EntityDesignHelper.getDefaultBaseProjectEntity(
                            project, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
                }
            } else if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup()) &&
                    (javaType == Datatypes.BasicDatatype.Integer || javaType == Datatypes.BasicDatatype.Long)) {
                defaultParent = EntityDesignHelper.getDefaultBaseProjectEntity(
                        project, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
            }
        }
        if (defaultParent == null) {
            defaultParent = getDefaultParent(javaType);
        }

        if (javaType == Datatypes.BasicDatatype.String) {
            // isIdAttr lets a column named ID keep the name id, which other attributes may not
            // take.
            String attrName = generateJavaIdentifier(columnName, false, true);
            String processedColumnName = columnName;
            // The column is wrapped in the dialect's quotes when it needs quoting, is a reserved
            // word or does not match the database's identifier case.
            if (DbIdentifierHelper.identifierNeedsQuotes(dbType, columnName)
                    || isReservedKeyword(columnName)
                    || !dbType.matchDbIdentifierCase(columnName)) {
                String wrapQuote = ddlGenerator.getWrapQuote(true);
                processedColumnName = wrapQuote + columnName + wrapQuote;
            }
            EntityAttribute idAttr = new EntityAttribute(
                    attrName,
                    Datatypes.BasicDatatype.String,
                    EntityAttribute.MappingType.DATATYPE, processedColumnName, null, String.valueOf(columnSize), false);

            idAttr.setId(true);
            idAttr.setSystem(true);
            idAttr.setPersistent(true);
            idAttr.setMandatory(true);
            idAttr.setPersistent(true);
            // The SQL type is taken from the generator's mapping of the new attribute, not from
            // the column's TYPE_NAME.
            idAttr.getAdditionalProperties().put("columnSqlType", ddlGenerator.getMappedType(entity, idAttr));
            idAttr.getAdditionalProperties().put("newColumn", "NO");
            entity.getAttributes().add(idAttr);
        }

        dbMappingManager.fillParentProperties(entity, defaultParent);
    }

    @Nullable
    private Entity getDefaultParent(Datatypes.BasicDatatype idType) {
        switch (idType) {
            case UUID:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseUuidEntity");
            case String:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseStringIdEntity");
            case Long:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseLongIdEntity");
            case Integer:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseIntegerIdEntity");
            default:
                return null;
        }
    }

    @Nullable
    private EntityAttribute createAttribute(MappingEntity entity, ResultSet dbColumn) throws SQLException {
        String columnName = dbColumn.getString("COLUMN_NAME");
        if (StringUtils.isBlank(columnName)) {
            return null;
        }

        EntityAttribute attribute = new EntityAttribute();
        attribute.setPersistent(true);

        String attrColumn = columnName;
        // Example: a column named ORDER, a reserved word, is stored wrapped in the dialect's quote
        // characters.
        if (DbIdentifierHelper.identifierNeedsQuotes(dbType, columnName)
                || isReservedKeyword(columnName) || !dbType.matchDbIdentifierCase(columnName)) {
            String wrapQuote = ddlGenerator.getWrapQuote(true);
            attrColumn = wrapQuote + columnName + wrapQuote;
        }

        attribute.setColumn(attrColumn);

        // The name comes from the unquoted column name, so quoting never reaches the Java
        // identifier.
        attribute.setName(generateJavaIdentifier(columnName));
        attribute.getAdditionalProperties().put("newColumn", "NO");

        String sqlType = dbColumn.getString("TYPE_NAME").toLowerCase();

        // Columns whose SQL type the database fills itself become read-only.
        if (ddlGenerator.getAutomaticallyGeneratedTypes().contains(sqlType)) {
            attribute.setReadOnly(true);
        }
        attribute.getAdditionalProperties().put("columnSqlType", sqlType);

        int columnSize = dbColumn.getInt("COLUMN_SIZE");
        int decimalDigits = dbColumn.getInt("DECIMAL_DIGITS");

        // The last argument is true only for a column named uuid, in any case.
        Datatypes.BasicDatatype javaType = ddlGenerator
                .getJavaType(sqlType, columnSize, decimalDigits, "uuid".equalsIgnoreCase(columnName));

        if (javaType != null) {
            attribute.setType(javaType);
            attribute.setMappingType(EntityAttribute.MappingType.DATATYPE);

            if (javaType == Datatypes.BasicDatatype.BigDecimal) {
                attribute.setPrecision(columnSize);
                attribute.setScale(decimalDigits);
            } else if (javaType == Datatypes.BasicDatatype.String) {
                // A length at or above the type's maximum varchar length is stored as an empty
                // length.
                attribute.setLength(columnSize >= ddlGenerator.getMaxVarcharLength(sqlType) ? ""
                        : String.valueOf(columnSize));
            } else if (javaType.getClassName().equals("Date")) {
                EntityAttribute.TemporalType temporalType = ddlGenerator.getTemporalType(sqlType);
                if (temporalType != null) {
                    attribute.setTemporalType(temporalType);
                    // Without a known temporal type the type stays the Date datatype found above.
                    attribute.setType(getDateTypeByTemporalType(temporalType));
                }
            }

            // Only the value NO makes the attribute mandatory; columns of unmapped type skip this.
            boolean mandatory = dbColumn.getString("IS_NULLABLE").equals("NO");
            attribute.setMandatory(mandatory);
        } else {
            entity.addStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Unsupported SQL type");
        }

        // Exclusion is checked only for mapped columns, so the unsupported type reason is never
        // overwritten.
        if (attribute.getAdditionalProperties().get("unmappedColumn") == null) {
            List<String> excludeMappingColumns = dbMappingManager.dbMappingSettings.getExcludeMappingColumns();

            // Excluded column names are matched ignoring case.
            boolean isExcludeColumn = excludeMappingColumns.stream()
                    .anyMatch(s -> StringUtils.equalsIgnoreCase(s, columnName));

            if (isExcludeColumn) {
                entity.addStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
                attribute.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
            }
        }

        return attribute;
    }

    private Datatypes.BasicDatatype getDateTypeByTemporalType(EntityAttribute.TemporalType temporalType) {
        // TIMESTAMP gives DateTime, DATE gives Date and TIME gives Time; any other value gives
        // null.
        switch (temporalType) {
            case TIMESTAMP:
                return Datatypes.BasicDatatype.DateTime;
            case DATE:
                return Datatypes.BasicDatatype.Date;
            case TIME:
                return Datatypes.BasicDatatype.Time;
            default:
                return null;
        }
    }

    @Nullable
    private ImportedKey getImportedKeyByFkColumn(Set<ImportedKey> importedKeys, String columnName) {
        for (ImportedKey importedKey : importedKeys) {
            if (Objects.equals(importedKey.FKCOLUMN_NAME, columnName)) {
                return importedKey;
            }
        }

        return null;
    }

    private boolean processAssociationAttr(MappingEntity entity,
                                           EntityAttribute attribute,
                                           Set<ImportedKey> importedKeys,
                                           String columnName) {
        if (attribute.isId()) {
            return false;
        }

        ImportedKey importedKey = getImportedKeyByFkColumn(importedKeys, columnName);

        if (importedKey != null) {
            Entity typeEntity = getEntityByTableName(importedKey.PKTABLE_NAME);

            if (typeEntity == null) {
                entity.addStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
                attribute.getAdditionalProperties().put("unmappedColumn",
                        "Referenced table (" + importedKey.PKTABLE_NAME + ") not found");
                return false;
            }

            if (typeEntity instanceof MappingEntity) {
                MappingEntity refMappingEntity = (MappingEntity) typeEntity;
                if (refMappingEntity.hasStatusError()) {
                    entity.addStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
                    attribute.getAdditionalProperties()
                            .put("unmappedColumn",
                                    "Referenced table (" + importedKey.PKTABLE_NAME + ") is not mapped");
                    return false;
                }
            }

            // A null result does not block the association; only a found column that is not the id
            // does.
            EntityAttribute typeEntityIdAttr = typeEntity.getAttributeByColumnName(importedKey.PKCOLUMN_NAME, true);
            if (typeEntityIdAttr != null && !typeEntityIdAttr.isId()) {
                log.warn("Reference column '" + columnName + "' of table '" + entity.getTable() +
                        "' could not be mapped as association");
                return false;
            }

            // The length is cleared because the attribute now holds an entity, not a string.
            attribute.setType(typeEntity);
            attribute.setLength(null);
            attribute.setMappingType(EntityAttribute.MappingType.ASSOCIATION);

            attribute.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
            attribute.setFetchType(EntityAttribute.FetchType.LAZY);
            return true;
        }

        return false;
    }

    /**
     * Derives the class name, entity name, package, module and source reference from the table. A
     * table name ORDER_ITEMS reaching generateJavaIdentifier gives OrderItems and entity name
     * namespace$OrderItems.
     */
    private void initEntity(MappingEntity entity, String tableName) {
        String simpleName = generateJavaIdentifier(
                DbIdentifierHelper.convertToClearValidIdentifier(tableName), true, false);

        entity.setClassName(simpleName);
        entity.setName(project.getNamespace() + "$" + simpleName);
        entity.setPackageName(defaultPackageName);
        entity.setModule(globalModule);

        ClassName className = ClassName.from(defaultPackageName, simpleName);
        entity.setReference(className.getReference(".java"));

        entity.setPersistentEntity(true);
    }

    /**
     * Names an ordinary attribute: first letter lower case, unique among the entity's attribute
     * names.
     */
    private String generateJavaIdentifier(String sqlIdentifier) {
        return generateJavaIdentifier(sqlIdentifier, false, false);
    }

    /**
     * A blank input is returned without being registered. A trailing _ID is dropped, an
     * all-upper-case name is lower-cased, and underscore parts are joined in camel case. The first
     * letter is then set by isClassName. Example: ORDER_LINE_NO gives orderLineNo, and CUSTOMER_ID
     * gives customer.
     */
    private String generateJavaIdentifier(String sqlIdentifier, boolean isClassName, boolean isIdAttr) {
        if (StringUtils.isBlank(sqlIdentifier)) {
            return sqlIdentifier;
        }

        if (sqlIdentifier.toUpperCase().endsWith("_ID")) {
            sqlIdentifier = sqlIdentifier.substring(0, sqlIdentifier.length() - 3);
        }

        // Only an all-upper-case name is lower-cased, so a mixed-case name like createdOn keeps
        // its inner capitals.
        if (sqlIdentifier.equals(sqlIdentifier.toUpperCase())) {
            sqlIdentifier = sqlIdentifier.toLowerCase();
        }

        StringBuilder sb = new StringBuilder();
        // Each part keeps its first letter upper case and lower-cases the rest, so order_LINE
        // gives OrderLine.
        if (sqlIdentifier.contains("_")) {
            for (String s : sqlIdentifier.split("[_]")) {
                if (StringUtils.isNotBlank(s)) {
                    sb.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1).toLowerCase());
                }
            }
        } else {
            sb.append(sqlIdentifier);
        }

        String javaName = (isClassName ? Character.toUpperCase(sb.charAt(0)) :
                Character.toLowerCase(sb.charAt(0))) + sb.substring(1);

        javaName = DbMappingHelper.convertToJavaIdentifier(javaName);

        // A column named ID gives id for the key attribute but id_ for any other attribute.
        if ("id".equalsIgnoreCase(javaName)) {
            if (isIdAttr) {
                return javaName;
            }
            javaName = javaName + "_";
        }

        // Class names are unique over the whole run and attribute names within the current entity.
        return makeUniqueAndPutToCollection(javaName, isClassName ? existClassNames : existAttrNames);
    }

    /**
     * Appends 1, 2 and so on until the name is free: name, then name1, then name2. The result is
     * added to the set, so the next caller sees it taken.
     */
    private String makeUniqueAndPutToCollection(String javaName, Set<String> existNames) {
        String result = javaName;
        int i = 1;

        while (existNames.contains(result)) {
            result = javaName + i;
            i++;
        }

        existNames.add(result);

        return result;
    }

    /**
     * A new list of the embeddable key classes built so far, in creation order.
     */
    public List<MappingEntity> getEmbedCompKeyEntities() {
        return new ArrayList<>(embedCompKeyEntities.values());
    }
}
