/*
 * Builds entity models from an existing database schema by reading tables, columns, primary keys
 * and foreign keys through JDBC DatabaseMetaData. mapping() handles each entity to map in turn: it
 * checks the table's status, reads its keys, and picks a base parent class from the primary key's
 * type. It then turns each column into an attribute and marks the standard system columns. A table
 * whose two-column primary key consists of its two foreign keys becomes a many-to-many attribute
 * on both referenced entities. postMapping() runs only after every entity is mapped, so it can
 * convert foreign key columns into many-to-one associations that point at entities mapped later in
 * the loop. Class names stay unique across the whole run, and attribute names stay unique within
 * one entity. setDefaultPackageName should be called before mapping(), because generated classes
 * take their package from it.
 */
package com.telsaria.studio.backend.dbfirst;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityAttributePsi;
import com.telsaria.studio.common.model.InheritanceSystemAttrInfo;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.annotation.JoinColumn;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.common.Preconditions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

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

public class DbMappingGenerator {

    private Logger log = LoggerFactory.getLogger(DbMappingGenerator.class);

    private final DbMappingManager dbMappingManager;
    private final DbType dbType;

    /**
     * Java class names accepted for a single-column primary key in initParentEntity; a key mapped
     * to any other type marks the entity UNSUPPORTED_PK_TYPE.
     */
    public static final List<String> SUITABLE_JAVA_TYPE = Arrays.asList(
            Datatypes.BasicDatatype.Integer.getClassName(),
            Datatypes.BasicDatatype.Long.getClassName(),
            Datatypes.BasicDatatype.String.getClassName(),
            Datatypes.BasicDatatype.UUID.getClassName());

    /**
     * Default schema from the data store properties; passed to every metadata query alongside the
     * connection's current catalog.
     */
    private final String schema;
    private final DbProperties dbProperties;
    private DatabaseMetaData metaData;
    /**
     * Entities mapped in this run; only these get columns read, system attributes marked and
     * associations resolved.
     */
    private List<MappingEntity> toMappingEntities;
    /**
     * This run's entities followed by the other mapping entities passed in; getEntityByTableName
     * searches it before the project's own entities.
     */
    private List<MappingEntity> allMappingEntities;
    private String defaultPackageName;
    private final DbManager dbManager;
    private final StudioProject studioProject;
    private final Project project;
    private final DdlGenerator ddlGenerator;
    /**
     * Every class name already taken in the project or by a named mapping entity; generated class
     * names are added as they are made, so they stay unique for the whole run.
     */
    private final Set<String> existClassNames = new HashSet<>();
    /**
     * Attribute names taken in the entity currently being processed; refilled by
     * resetExistAttrNames whenever the target entity changes.
     */
    private final Set<String> existAttrNames = new HashSet<>();

    /**
     * Generated composite key classes keyed by "<ClassName>CompKey"; insertion order is kept for
     * getEmbedCompKeyEntities.
     */
    private final Map<String, MappingEntity> embedCompKeyEntities = new LinkedHashMap<>();

    public DbMappingGenerator(DatabaseMetaData metaData, DbMappingManager dbMappingManager,
                              List<MappingEntity> toMappingEntities, List<MappingEntity> allMappingEntities) {
        this.metaData = metaData;
        this.dbMappingManager = dbMappingManager;
        this.dbManager = dbMappingManager.dbManager;
        this.studioProject = dbMappingManager.studioProject;
        this.ddlGenerator = dbMappingManager.ddlGenerator;
        this.project = dbMappingManager.project;
        this.dbProperties = dbMappingManager.getDbProperties();
        this.toMappingEntities = toMappingEntities;
        // New entities go first, so a table that matches both a new and an older mapping entity
        // resolves to the new one.
        this.allMappingEntities = new ArrayList<>(toMappingEntities);
        this.allMappingEntities.addAll(allMappingEntities);
        schema = DbManager.getDefaultSchema(dbProperties);

        // Seeds the class name set; mapping entities without a class name yet are skipped.
        for (Entity entity : studioProject.getEntities()) {
            existClassNames.add(entity.getClassName());
        }
        for (MappingEntity entity : allMappingEntities) {
            if (StringUtils.isNotBlank(entity.getClassName())) {
                existClassNames.add(entity.getClassName());
            }
        }

        dbType = dbProperties.getType();
    }

    public void mapping() {
        for (MappingEntity mappingEntity : toMappingEntities) {
            // Attribute names must be unique only within one entity, so the set is rebuilt before
            // each entity.
            resetExistAttrNames(mappingEntity);

            mappingEntity(mappingEntity);
        }

        // Runs after the loop because resolving a foreign key needs the referenced entity's status
        // and id attribute, and that entity may come later in the list.
        postMapping();
    }

    /**
     * Attribute names must be unique per entity, so the set is reset for each entity and
     * preloaded with the system attribute names and the names the entity already has.
     */
    private void resetExistAttrNames(Entity entity) {
        existAttrNames.clear();
        existAttrNames.addAll(CubaConstants.SYSTEM_ATTR_NAMES);
        for (EntityAttribute attr : entity.getAttributes()) {
            existAttrNames.add(attr.getName());
        }
    }

    public void setDefaultPackageName(String defaultPackageName) {
        this.defaultPackageName = defaultPackageName;
    }

    private void postMapping() {
        for (MappingEntity entity : toMappingEntities) {
            Set<ImportedKey> importedKeys = entity.getImportedKeys();
            // Entities without foreign keys have nothing to turn into associations.
            if (importedKeys.isEmpty())
                continue;

            // Refills the name set from the attributes the entity has now, so the new association
            // names do not collide with column attributes.
            resetExistAttrNames(entity);
            // Composite keys go first: that step removes their column attributes, so the
            // per-attribute loop below cannot turn one column of a composite key into its own
            // association.
            processCompKeyAssociationAttr(entity, importedKeys);

            for (EntityAttribute attr : entity.getAttributes()) {
                // Each attribute whose column is a single-column foreign key is converted in
                // place; the return value is not needed here.
                processAssociationAttr(entity, attr, importedKeys, attr.getClearDbColumn());
            }
        }
    }

    private void processCompKeyAssociationAttr(MappingEntity entity, Set<ImportedKey> importedKeys) {
        Set<String> processedFkNames = new HashSet<>();

        for (ImportedKey importedKey : importedKeys) {
            // Rows without a constraint name cannot be grouped, and a name already seen was
            // handled with its whole group.
            if (importedKey.FK_NAME == null || processedFkNames.contains(importedKey.FK_NAME))
                continue;

            processedFkNames.add(importedKey.FK_NAME);
            // ImportedKey has one row per column, so the rows of a composite key share FK_NAME.
            // Rows with a null FK_NAME are not grouped; the per-attribute loop handles them.
            Set<ImportedKey> compositeKeyColumns = importedKeys.stream()
                    .filter(otherKey -> Objects.equals(importedKey.FK_NAME, otherKey.FK_NAME))
                    .collect(Collectors.toSet());

            // Single-column keys are left to processAssociationAttr.
            if (compositeKeyColumns.size() > 1) {
                // All rows of one constraint reference the same table, so any row gives the target
                // table.
                ImportedKey keyColumn = compositeKeyColumns.iterator().next();
                Entity associationEntity = getEntityByTableName(keyColumn.PKTABLE_NAME);
                // With no target entity, or a target mapping entity in error, the key columns stay
                // as plain attributes.
                if (associationEntity == null || (associationEntity instanceof MappingEntity)
                        && ((MappingEntity) associationEntity).hasStatusError()) {
                    continue;
                }

                EntityAttributeModel attributeModel = new EntityAttributeModel();
                // Named after the target class, e.g. class OrderLine gives "orderLine", with a
                // number appended if that name is taken.
                attributeModel.setName(generateJavaIdentifier(associationEntity.getClassName()));
                attributeModel.setPersistent(true);
                attributeModel.setType(associationEntity);
                attributeModel.setLength(null);
                attributeModel.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
                attributeModel.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
                attributeModel.setFetchType(EntityAttribute.FetchType.LAZY);
                // Join columns carry the whole mapping, so the attribute has no single column and
                // no length.
                attributeModel.setJoinColumns(generateJoinColumns(compositeKeyColumns));
                attributeModel.setColumn(null);
                entity.getAttributes().add(attributeModel);

                // Matches are collected first and removed after the loops, so the attribute list
                // is not modified while it is iterated.
                List<EntityAttribute> removedAttrs = new ArrayList<>();
                for (ImportedKey compositeKeyColumn : compositeKeyColumns) {
                    for (EntityAttribute attr : entity.getAttributes()) {
                        if (compositeKeyColumn.FKCOLUMN_NAME != null && compositeKeyColumn.FKCOLUMN_NAME.equalsIgnoreCase(attr.getClearDbColumn())) {
                            // The association is mandatory if any one of its key columns is
                            // mandatory.
                            if (attr.isMandatory()) {
                                attributeModel.setMandatory(true);
                            }

                            removedAttrs.add(attr);
                        }
                    }
                }
                entity.getAttributes().removeAll(removedAttrs);
            }
        }
    }

    /**
     * Maps each foreign key column to the primary key column it references, e.g. rows ORDER_ID→ID
     * and LINE_NO→NO give {ORDER_ID=ID, LINE_NO=NO}; the order follows the set's iteration.
     */
    private LinkedHashMap<String, String> generateJoinColumns(Set<ImportedKey> compositeKeyColumns) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (ImportedKey compositeKeyColumn : compositeKeyColumns) {
            result.put(compositeKeyColumn.FKCOLUMN_NAME, compositeKeyColumn.PKCOLUMN_NAME);
        }

        return result;
    }

    private void mappingEntity(MappingEntity entity) {
        String table = entity.getClearTable();
        // A blank table name throws and aborts the whole mapping() run, not only this entity.
        if (StringUtils.isBlank(table)) {
            throw new IllegalStateException("Table is empty");
        }

        // A table named with a reserved word gets only that status; it gets no class name and no
        // attributes.
        if (isReservedKeyword(table)) {
            entity.addStatus(MappingEntity.Status.RESERVED_DBMS_KEYWORD, DbFirstResourceBundle.message("DbMappingGenerator.reservedTableName", table));
            return;
        }
        // OK is added before the duplicate checks; a later error status is added alongside it.
        entity.addStatus(MappingEntity.Status.OK);

        // Checks the project's entities of the same data store first, then the entities of every
        // base project.
        if (!checkDuplicateTableName(entity)) {
            entity.addStatus(MappingEntity.Status.DUPLICATE_TABLE_NAME);
            return;
        }
        if (!checkDuplicateTableNameFromBaseProject(entity)) {
            entity.addStatus(MappingEntity.Status.DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT);
            return;
        }

        Set<ImportedKey> importedKeys = getImportedKeys(table);
        // Stored on the entity so postMapping can build associations from it later.
        entity.setImportedKeys(importedKeys);

        // The pair holds the primary key constraint name and its column names.
        Pair<String, Set<String>> primaryKeys = dbManager.getPrimaryKeys(metaData, schema, dbProperties, entity);
        Set<String> pkColumns = primaryKeys.second;
        // When the database reports no primary key, the key columns the entity already holds are
        // used instead.
        if (pkColumns.isEmpty() && !entity.getPrimaryKeys().isEmpty()) {
            pkColumns = new LinkedHashSet<>(entity.getPrimaryKeys());
        }

        entity.getPrimaryKeys().addAll(pkColumns);
        entity.setPkName(primaryKeys.first);

        // A two-column key is first tried as a join table; if that fails, or if there are three or
        // more columns, the table is mapped as an entity with a composite key.
        if (pkColumns.size() != 1) {
            if (pkColumns.size() == 2) {
                if (processManyToMany(entity, importedKeys, pkColumns)) {
                    return;
                }
            }
            // An entity without a primary key is still mapped, with CHOOSE_PK status.
            if (pkColumns.isEmpty())
                entity.addStatus(MappingEntity.Status.CHOOSE_PK);
        }

        // With no key or a composite key this is an empty string, which processDbColumn compares
        // against each non-blank column name.
        String pkColumn = pkColumns.size() == 1 ? pkColumns.iterator().next() : "";
        // Must run before columns are read, because initCompositeParentEntity builds the key class
        // name from the class name set here.
        initEntity(entity, table);

        // False means the primary key column set an error status; system attributes and the
        // instance name are then skipped.
        if (!processDbColumn(entity, pkColumns, pkColumn)) {
            return;
        }

        // Runs after all columns are read, so system columns can be found among the attributes by
        // column name.
        processSystemAttributes(entity);

        EntityDesignHelper.setDefaultInstanceName(entity);
    }

    private boolean isReservedKeyword(String sqlIdentifier) {
        return ddlGenerator.getDbDialect().isReservedKeyword(sqlIdentifier);
    }

    /**
     * @return false if error occurred
     */
    private boolean processDbColumn(MappingEntity entity, Set<String> pkColumns, String pkColumn) {
        // The table name is converted to the case the database stores identifiers in, and "%"
        // matches all columns.
        try (ResultSet columns = metaData.getColumns(metaData.getConnection().getCatalog(), schema, DbManager.convertDbIdentifierCase(dbProperties, entity.getClearTable()), "%")) {
            while (columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");
                if (StringUtils.isBlank(columnName)) continue;

                // The primary key column is not added as an ordinary attribute; its mapping comes
                // from the parent class, or from the id attribute that initParentEntity adds for a
                // String key.
                if (DbIdentifierHelper.compareIdentifier(pkColumn, columnName)) {
                    initParentEntity(entity, columnName, columns);
                    processPK(entity, columnName, columns);

                    // Stops at the first error, e.g. UNSUPPORTED_PK_TYPE, leaving the remaining
                    // columns unread.
                    if (entity.hasStatusError()) {
                        return false;
                    }
                    continue;
                } else {
                    // Composite key membership is tested only when the key has more than one
                    // column.
                    if (pkColumns.size() > 1 && pkColumns.stream().anyMatch(s -> DbIdentifierHelper.compareIdentifier(s, columnName))) {
                        initCompositeParentEntity(entity, columns);
                        continue;
                    }
                }

                EntityAttribute attr = createAttribute(entity, columns);
                if (attr != null) {
                    entity.getAttributes().add(attr);
                }
            }
        } catch (SQLException e) {
            // Passes the SQLException on unchecked, since the enclosing method has no throws
            // clause.
            throw rethrow(e);
        }
        return true;
    }

    /**
     * For a composite key the entity extends BaseGenericIdEntity and gets an embedded "id"
     * attribute whose type is a generated class, e.g. "OrderLineCompKey" in the package
     * "<defaultPackage>.key", holding one attribute per key column.
     */
    private void initCompositeParentEntity(MappingEntity entity, ResultSet columns) {
        String compKeyClassName = entity.getClassName() + "CompKey";
        // The key class and embedded id are created only while the entity's id type is not yet
        // EMBEDDED; later key columns reuse the class stored in embedCompKeyEntities.
        if (IdTypeHelper.getIdType(entity) != IdType.EMBEDDED) {
            Entity parent = EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.BaseGenericIdEntity");
            entity.setParent(parent);

            MappingEntity compositeKeyEnitity = new MappingEntity();
            compositeKeyEnitity.setClassName(compKeyClassName);
            compositeKeyEnitity.setParent(EntityDesignHelper.getDefaultEmbeddableEntity(studioProject));
            compositeKeyEnitity.setEmbeddable(true);
            compositeKeyEnitity.setPackageName(defaultPackageName + ".key");
            compositeKeyEnitity.setName(EntityDesignHelper.generateEntityName(compKeyClassName, studioProject));
            compositeKeyEnitity.setMetaClass(true);
            // The key class gets equals and hashCode methods, since it serves as the entity's
            // identifier.
            EntityDesignHelper.addEqualsAndHasCodeMethods(compositeKeyEnitity);

            EntityAttributeModel embedModel = new EntityAttributeModel("id", compositeKeyEnitity,
                    EntityAttribute.MappingType.EMBEDDED, "", null);
            embedModel.setId(true);
            embedModel.setSystem(true);
            embedModel.setMandatory(true);
            embedModel.setPersistent(true);
            // newColumn is set to NO on mapped attributes, since each one comes from a column that
            // already exists.
            embedModel.getAdditionalProperties().put("newColumn", "NO");

            entity.getAttributes().add(embedModel);

            embedCompKeyEntities.put(compKeyClassName, compositeKeyEnitity);
        }

        Entity comtpositeKeyEntity = embedCompKeyEntities.get(compKeyClassName);
        // Fails through Preconditions if no key class was registered under this name.
        Preconditions.checkNotNullArgument(comtpositeKeyEntity, "Composite key entity is null");

        // The key column becomes an attribute of the key class, not of the entity.
        EntityAttribute attr = createAttribute(entity, columns);
        if (attr != null) {
            comtpositeKeyEntity.getAttributes().add(attr);
        }
    }

    private boolean checkDuplicateTableNameFromBaseProject(MappingEntity entity) {
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            // Base project entities are looked up by the data store's name, while the project's
            // own entities are looked up by the data store itself.
            for (BaseEntity baseEntity : baseProject.getEntitiesOf(dbMappingManager.getDataStore().getName())) {
                if (DbIdentifierHelper.compareIdentifier(baseEntity.getTable(), entity.getTable()))
                    return false;
            }
        }

        return true;
    }

    private boolean checkDuplicateTableName(MappingEntity entity) {
        for (Entity e : studioProject.getEntitiesOf(dbMappingManager.getDataStore())) {
            if (DbIdentifierHelper.compareIdentifier(e.getTable(), entity.getTable())) return false;
        }
        return true;
    }

    private boolean isAutoIncrement(ResultSet columns) throws SQLException {
        // Oracle columns are never treated as auto-increment; for other databases the JDBC
        // IS_AUTOINCREMENT value must be exactly "YES".
        return dbType != DbType.ORACLE && "YES".equals(columns.getString("IS_AUTOINCREMENT"));
    }

    /**
     * The id attribute is inherited from the parent class, so a key column not named id is mapped
     * through an attribute override. For example, ORDER_ID gives the override id→ORDER_ID, while a
     * column named id in any case gives none. Parents of String keys are skipped because
     * initParentEntity already added an id attribute with its own column. Nothing happens when the
     * entity has no parent.
     */
    private void processPK(MappingEntity entity, String columnName, ResultSet columns) {
        Entity parent = entity.getParent();
        if (parent != null && !parent.getFqn().equals("com.telsaria.cuba.core.entity.BaseStringIdEntity")) {
            String column = columnName;
            if (DbIdentifierHelper.identifierNeedsQuotes(dbType, column) || isReservedKeyword(column)
                    || (!dbType.matchDbIdentifierCase(column))) {
                String wrapQuote = ddlGenerator.getWrapQuote(true);
                column = wrapQuote + column + wrapQuote;
            }

            // A quoted name never equals "id", so a quoted key column always gets an override.
            if (!column.equalsIgnoreCase("id")) {
                entity.getAttributeOverrides().put("id", column);
            }
        }
    }

    /**
     * Each recognised system column sets a capability flag on the entity: version, uuid, creation,
     * update and soft delete.
     */
    private void processSystemAttributes(MappingEntity entity) {
        if (processSystemAttr("version", "VERSION", Datatypes.BasicDatatype.Integer, entity, "0")) {
            entity.setVersioned(true);
        }

        if (processSystemAttr("uuid", "UUID", Datatypes.BasicDatatype.UUID, entity,
                ddlGenerator.getDefaultValue(Datatypes.BasicDatatype.UUID.getLabel()))) {
            entity.setHasUuid(true);
        }

        // Audit columns count only in pairs, e.g. a CREATE_TS date and a CREATED_BY string make
        // the entity creatable; either one alone sets nothing.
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
     * Returns true only when both the date attribute and the string attribute exist with the
     * expected types; only then are both renamed to the standard names and marked as system
     * attributes.
     */
    private boolean processStringDateSystemAttrs(String dateAttrName, String dateColumnName,
                                                 String stringAttrName, String stringColumnName,
                                                 MappingEntity entity) {
        EntityAttribute dateAttr = dbMappingManager.getAttrWithSameColumnName(dateAttrName, dateColumnName, Datatypes.BasicDatatype.Date, entity);
        if (dateAttr != null && DbMappingHelper.hasSameType(dateAttr, Datatypes.BasicDatatype.Date, null)) {
            EntityAttribute stringAttr = dbMappingManager.getAttrWithSameColumnName(stringAttrName, stringColumnName, Datatypes.BasicDatatype.String, entity);
            if (stringAttr != null && DbMappingHelper.hasSameType(stringAttr, Datatypes.BasicDatatype.String, null)) {
                initNotInheritanceSystemAttr(dateAttrName, dateAttr);
                initNotInheritanceSystemAttr(stringAttrName, stringAttr);

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Looks up an attribute by the standard name and column; true when it exists with the given
     * type, after it has been renamed and marked as a system attribute.
     */
    private boolean processSystemAttr(String attrName, String defCol, Datatypes.BasicDatatype datatype, MappingEntity entity, String defValue) {
        EntityAttribute attributeWithSameColumnName = dbMappingManager.getAttrWithSameColumnName(attrName, defCol, datatype, entity);
        if (attributeWithSameColumnName != null && DbMappingHelper.hasSameType(attributeWithSameColumnName, datatype, null)) {
            initNotInheritanceSystemAttr(attrName, attributeWithSameColumnName);
            return true;
        } else {
            return false;
        }
    }

    private void processInheritanceSystemAttr(String attrName, String defCol, Datatypes.BasicDatatype datatype, MappingEntity entity, String defValue) {
        EntityAttribute attr = dbMappingManager.getAttrWithSameColumnName(attrName, defCol, datatype, entity);

        if (attr != null && DbMappingHelper.hasSameType(attr, datatype, null)) {
            entity.getAttributes().remove(attr);
            entity.getInheritanceSystemAttrInfoMap().put(attrName, new InheritanceSystemAttrInfo(false,
                    attr.getAdditionalProperties().get("columnSqlType"), null));
        } else if (attr != null) {
            entity.addStatus(MappingEntity.Status.INCORRECT_TYPE_SYSTEM_COLUMN);
        } else {
            EntityAttribute attributeEx = entity.getAttributeEx(attrName);
            String type = attributeEx == null ? "?" : ddlGenerator.getMappedType(entity, attributeEx);
            entity.getInheritanceSystemAttrInfoMap().put(attrName, new InheritanceSystemAttrInfo(true, type, defValue));
        }
    }

    /**
     * Renames the attribute to the standard system name and marks it as system, so generated code
     * treats it as the built-in field. Only the model class has these setters, so PSI-backed
     * attributes are rejected.
     */
    private void initNotInheritanceSystemAttr(String attrName, EntityAttribute attr) {
        if (attr instanceof EntityAttributePsi) {
            throw new IllegalStateException("Incorrect entity attribute type");
        }
        ((EntityAttributeModel) attr).setSystem(true);
        ((EntityAttributeModel) attr).setName(attrName);
        attr.getAdditionalProperties().put("newColumn", "NO");
    }

    /**
     * A table is treated as a pure join table only when its two key columns are exactly its two
     * foreign key columns and every other column gets its value from the database. Then each
     * referenced entity gets a many-to-many attribute and the table itself gets no class. Returns
     * false, and leaves the referenced entities untouched, in every other case.
     */
    private boolean processManyToMany(MappingEntity entity, Set<ImportedKey> importedKeys, Set<String> pkColumns) {
        if (pkColumns.size() != 2) return false;

        // Exactly two imported key rows are allowed, so a table with an extra foreign key, or with
        // a composite foreign key, is not treated as a join table.
        if (pkColumns.size() != importedKeys.size()) return false;

        for (ImportedKey k : importedKeys) {
            // This check is case-sensitive and compares the metadata names as reported.
            if (!pkColumns.contains(k.FKCOLUMN_NAME)) return false;
        }

        try (ResultSet columns = metaData.getColumns(metaData.getConnection().getCatalog(), schema, DbManager.convertDbIdentifierCase(dbProperties, entity.getClearTable()), "%")) {
            while (columns.next()) {
                String def = columns.getString("COLUMN_DEF");
                String column = columns.getString("COLUMN_NAME");
                String sqlType = columns.getString("TYPE_NAME").toLowerCase();
                // Any other column must have a default, be auto-increment or have an automatically
                // generated type; a column the join table mapping never fills would block the
                // mapping.
                if (def == null && !importedKeysHasFkColumnName(importedKeys, column)
                        && !isAutoIncrement(columns)
                        && !ddlGenerator.getAutomaticallyGeneratedTypes().contains(sqlType)) {
                    return false;
                }
            }
        } catch (SQLException e) {
            throw rethrow(e);
        }

        // Set order decides which key is first; both sides get matching attributes, so the order
        // only affects which side is processed first.
        Iterator<ImportedKey> iter = importedKeys.iterator();
        ImportedKey firstKey = iter.next();
        Entity pkEntity1 = getEntityByTableName(firstKey.PKTABLE_NAME);
        ImportedKey secondKey = iter.next();
        Entity pkEntity2 = getEntityByTableName(secondKey.PKTABLE_NAME);

        if (pkEntity1 != null && pkEntity2 != null) {
            // JOIN_TABLE status together with the true return makes mappingEntity stop, so the
            // table itself gets no class.
            entity.addStatus(MappingEntity.Status.JOIN_TABLE);

            // Each target entity gets its own name set, so the new attribute name is unique within
            // that target.
            resetExistAttrNames(pkEntity1);
            // Each side owns its attribute, with its own foreign key column as the join column and
            // the other side's column as the inverse join column.
            pkEntity1.getAttributes().add(createManyToManyAttribute(entity.getClearTable(), firstKey.FKCOLUMN_NAME, secondKey.FKCOLUMN_NAME, pkEntity2));
            resetExistAttrNames(pkEntity2);
            pkEntity2.getAttributes().add(createManyToManyAttribute(entity.getClearTable(), secondKey.FKCOLUMN_NAME, firstKey.FKCOLUMN_NAME, pkEntity1));

            return true;
        } else {
            return false;
        }
    }

    private boolean importedKeysHasFkColumnName(Set<ImportedKey> importedKeys, String column) {
        for (ImportedKey importedKey : importedKeys) {
            // Case-insensitive, unlike the key column check in processManyToMany.
            if (column.equalsIgnoreCase(importedKey.FKCOLUMN_NAME))
                return true;
        }

        return false;
    }

    /**
     * The attribute is named after the target's table, e.g. PRODUCT gives "product", and holds a
     * List of target entities through the given join table.
     */
    private EntityAttribute createManyToManyAttribute(String tableName, String fkColumnName, String pkColumnName, Entity targetEntity) {
        EntityAttributeModel attributeModel = new EntityAttributeModel();

        attributeModel.setName(generateJavaIdentifier(targetEntity.getClearValidTable()));
        attributeModel.setType(targetEntity);
        attributeModel.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        attributeModel.setCardinality(EntityAttribute.Cardinality.MANY_TO_MANY);
        attributeModel.setCollectionType(Datatypes.CollectionDatatype.List);
        attributeModel.setOwner(true);
        JoinTable joinTable = new JoinTable();
        joinTable.setName(tableName);
        JoinColumn joinColumn = new JoinColumn();
        joinColumn.setName(fkColumnName);
        joinTable.setJoinColumn(joinColumn);
        JoinColumn inverseJoinColumn = new JoinColumn();
        inverseJoinColumn.setName(pkColumnName);
        joinTable.setInverseJoinColumn(inverseJoinColumn);
        attributeModel.setJoinTable(joinTable);

        return attributeModel;
    }

    /**
     * Searches this run's and the other mapping entities first, then the project's entities of the
     * same data store; returns null when no table name matches.
     */
    @Nullable
    private Entity getEntityByTableName(String tableName) {
        for (MappingEntity e : allMappingEntities) {
            if (DbIdentifierHelper.compareIdentifier(tableName, e.getTable()))
                return e;
        }

        for (Entity e : studioProject.getEntitiesOf(dbMappingManager.getDataStore())) {
            if (DbIdentifierHelper.compareIdentifier(tableName, e.getTable()))
                return e;
        }

        return null;
    }

    /**
     * Reads one ImportedKey per metadata row, i.e. one per foreign key column, so a composite key
     * yields several entries that share FK_NAME.
     */
    private Set<ImportedKey> getImportedKeys(String table) {
        Set<ImportedKey> keys = new HashSet<>();
        try (ResultSet resultSet = metaData.getImportedKeys(metaData.getConnection().getCatalog(), schema,
                DbManager.convertDbIdentifierCase(dbProperties, table))) {
            while (resultSet.next()) {
                String pkTableName = resultSet.getString("PKTABLE_NAME");
                String pkColumnName = resultSet.getString("PKCOLUMN_NAME");

                String fkColumnName = resultSet.getString("FKCOLUMN_NAME");
                String fkName = resultSet.getString("FK_NAME");
                keys.add(new ImportedKey(pkColumnName, pkTableName, fkColumnName, fkName));
            }
        } catch (SQLException e) {
            throw rethrow(e);
        }

        return keys;
    }

    /**
     * Chooses the parent class from the Java type of the single primary key column; a String key
     * also gets an explicit id attribute. Any type outside SUITABLE_JAVA_TYPE marks
     * UNSUPPORTED_PK_TYPE.
     */
    private void initParentEntity(MappingEntity entity, String columnName, ResultSet columns) throws SQLException {
        String sqlType = columns.getString("TYPE_NAME").toLowerCase();
        int columnSize = columns.getInt("COLUMN_SIZE");
        int decimals = columns.getInt("DECIMAL_DIGITS");

        Datatypes.BasicDatatype javaTypeClass = ddlGenerator.getJavaType(sqlType, columnSize, decimals, true);
        // Numeric keys without decimals are narrowed, e.g. size 9 with 0 decimals gives Integer
        // and size 19 gives Long.
        if (javaTypeClass == Datatypes.BasicDatatype.BigDecimal && decimals == 0) {
            javaTypeClass = columnSize < 10 ? Datatypes.BasicDatatype.Integer : Datatypes.BasicDatatype.Long;
        }

        if (javaTypeClass != null && SUITABLE_JAVA_TYPE.contains(javaTypeClass.getClassName())) {
            Entity parent = null;
            // Auto-increment Integer and Long keys get identity base classes; every other case
            // falls back to getDefaultParent.
            if (isAutoIncrement(columns)) {
                if (javaTypeClass == Datatypes.BasicDatatype.Integer) {
                    parent = EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity");
                } else if (javaTypeClass == Datatypes.BasicDatatype.Long) {
                    parent = EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
                }
            }
            if (parent == null) {
                parent = getDefaultParent(javaTypeClass);
            }

            if (javaTypeClass == Datatypes.BasicDatatype.String) {
                // keepIdWord keeps a column named ID as "id" instead of "id_", e.g. "ID" is all
                // upper case, is lowered to "id" and returned as is.
                String attrName = generateJavaIdentifier(columnName, false, true);

                String column = columnName;
                if (DbIdentifierHelper.identifierNeedsQuotes(dbType, columnName) || isReservedKeyword(columnName)
                        || (!dbType.matchDbIdentifierCase(columnName))) {
                    String wrapQuote = ddlGenerator.getWrapQuote(true);
                    column = wrapQuote + columnName + wrapQuote;
                }

                EntityAttributeModel attribute = new EntityAttributeModel(attrName, Datatypes.BasicDatatype.String,
                        EntityAttribute.MappingType.DATATYPE, column, null, String.valueOf(columnSize), false);
                attribute.setId(true);
                attribute.setSystem(true);
                attribute.setPersistent(true);
                attribute.setMandatory(true);
                attribute.setPersistent(true);
                // The SQL type stored here is derived from the attribute itself, not read from the
                // column.
                attribute.getAdditionalProperties().put("columnSqlType", ddlGenerator.getMappedType(entity, attribute));
                attribute.getAdditionalProperties().put("newColumn", "NO");

                entity.getAttributes().add(attribute);
            }

            // Fills the entity's inherited properties from the chosen parent.
            dbMappingManager.fillParentProperties(entity, parent);
        } else {
            entity.addStatus(MappingEntity.Status.UNSUPPORTED_PK_TYPE);
        }
    }

    @Nullable
    private Entity getDefaultParent(Datatypes.BasicDatatype javaTypeClass) {
        switch (javaTypeClass) {
            case Integer:
                return EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.BaseIntegerIdEntity");
            case Long:
                return EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.BaseLongIdEntity");
            case UUID:
                return EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.BaseUuidEntity");
            case String:
                return EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.BaseStringIdEntity");
            default:
                return null;
        }
    }

    /**
     * Builds a persistent attribute from the result set's current row, or returns null for a blank
     * column name. A column of unsupported SQL type, or one excluded in the mapping settings, is
     * still returned, but flagged as unmapped with a reason, and the entity gets UNMAPPED_COLUMNS.
     */
    @Nullable
    private EntityAttribute createAttribute(MappingEntity entity, ResultSet columns) {
        try {
            String column = columns.getString("COLUMN_NAME");
            if (StringUtils.isBlank(column)) return null;

            EntityAttributeModel attr = new EntityAttributeModel();
            attr.setPersistent(true);

            String dbCol = column;
            // A column is quoted when the database requires it, when it is a reserved word, or
            // when its case differs from the database's default identifier case.
            if (DbIdentifierHelper.identifierNeedsQuotes(dbType, column) || isReservedKeyword(column)
                    || (!dbType.matchDbIdentifierCase(column))) {
                String wrapQuote = ddlGenerator.getWrapQuote(true);
                dbCol = wrapQuote + column + wrapQuote;
            }

            attr.setColumn(dbCol);
            // A foreign key column such as CUSTOMER_ID becomes "customer", since the _ID suffix is
            // dropped; postMapping may later turn it into an association.
            attr.setName(generateJavaIdentifier(column));
            attr.getAdditionalProperties().put("newColumn", "NO");

            String sqlType = columns.getString("TYPE_NAME").toLowerCase();
            // Columns of automatically generated types are read-only, since the database fills
            // them.
            if (ddlGenerator.getAutomaticallyGeneratedTypes().contains(sqlType)) {
                attr.setReadOnly(true);
            }
            attr.getAdditionalProperties().put("columnSqlType", sqlType);

            int columnSize = columns.getInt("COLUMN_SIZE");
            int decimals = columns.getInt("DECIMAL_DIGITS");
            // The last argument is true only for a column named uuid, in any case.
            Datatypes.BasicDatatype javaTypeClass = ddlGenerator.getJavaType(sqlType, columnSize, decimals,
                    "uuid".equalsIgnoreCase(column));

            if (javaTypeClass != null) {
                attr.setType(javaTypeClass);
                attr.setMappingType(EntityAttribute.MappingType.DATATYPE);

                if (javaTypeClass == Datatypes.BasicDatatype.BigDecimal) {
                    attr.setPrecision(columnSize);
                    attr.setScale(decimals);
                } else if (javaTypeClass == Datatypes.BasicDatatype.String) {
                    // The length stays blank when the column size reaches the maximum varchar
                    // length for that SQL type; otherwise it is the size as text.
                    attr.setLength(columnSize >= ddlGenerator.getMaxVarcharLength(sqlType) ? "" : String.valueOf(columnSize));
                } else if (javaTypeClass.getClassName().equals("Date")) {
                    // A Date is refined to DateTime, Date or Time according to the column's
                    // temporal type; with no temporal type it stays as is.
                    EntityAttribute.TemporalType temporalType = ddlGenerator.getTemporalType(sqlType);
                    if (temporalType != null) {
                        attr.setTemporalType(temporalType);
                        attr.setType(getDateTypeByTemporalType(temporalType));
                    }
                }

                // Only an IS_NULLABLE value of exactly "NO" makes the attribute mandatory.
                attr.setMandatory(columns.getString("IS_NULLABLE").equals("NO"));
            } else {
                entity.addStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
                attr.getAdditionalProperties().put("unmappedColumn", "Unsupported SQL type");
            }

            // Exclusion is tested only for mapped types, so the unsupported-type reason is never
            // overwritten; the match ignores case.
            if (attr.getAdditionalProperties().get("unmappedColumn") == null) {
                if (dbMappingManager.dbMappingSettings.getExcludeMappingColumns().stream()
                        .anyMatch(s -> StringUtils.equalsIgnoreCase(s, column))) {
                    entity.addStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
                    attr.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
                }
            }
            return attr;
        } catch (SQLException e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns null for any temporal type other than the three handled here.
     */
    private Datatypes.BasicDatatype getDateTypeByTemporalType(EntityAttribute.TemporalType temporalType) {
        switch (temporalType) {
            case TIMESTAMP:
                return Datatypes.BasicDatatype.DateTime;
            case DATE:
                return Datatypes.BasicDatatype.Date;
            case TIME:
                return Datatypes.BasicDatatype.Time;
        }
        return null;
    }

    /**
     * Exact, case-sensitive match; returns null when no key has this column.
     */
    @Nullable
    private ImportedKey getImportedKeyByFkColumn(Set<ImportedKey> importedKeys, String fkColumn) {
        for (ImportedKey importedKey : importedKeys) {
            if (Objects.equals(importedKey.FKCOLUMN_NAME, fkColumn))
                return importedKey;
        }
        return null;
    }

    /**
     * Converts a single-column foreign key attribute into a lazy many-to-one association; returns
     * true only when it is converted. When the target is missing or in error, the attribute stays
     * as is, flagged unmapped with a reason.
     */
    private boolean processAssociationAttr(MappingEntity entity, EntityAttribute attr,
                                           Set<ImportedKey> importedKeys, String fkColumn) {
        // Id attributes never become associations.
        if (attr.isId()) return false;

        ImportedKey importedKey = getImportedKeyByFkColumn(importedKeys, fkColumn);
        if (importedKey == null) return false;
        Entity refAttrEntity = getEntityByTableName(importedKey.PKTABLE_NAME);
        if (refAttrEntity == null) {
            entity.addStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
            attr.getAdditionalProperties().put("unmappedColumn", "Referenced table (" + importedKey.PKTABLE_NAME + ") not found");
            return false;
        }

        if ((refAttrEntity instanceof MappingEntity) && ((MappingEntity) refAttrEntity).hasStatusError()) {
            entity.addStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
            attr.getAdditionalProperties().put("unmappedColumn", "Referenced table (" + importedKey.PKTABLE_NAME + ") is not mapped");
            return false;
        }

        // The referenced column must be the target's id or a column that is not mapped; if it maps
        // to a plain attribute, the column stays a plain attribute and only a warning is logged.
        EntityAttribute attribute = refAttrEntity.getAttributeByColumnName(importedKey.PKCOLUMN_NAME, true);
        if (attribute != null && !attribute.isId()) {
            log.warn("Reference column '" + fkColumn + "' of table '" + entity.getTable() + "' could not be mapped as association");
            return false;
        }

        // Only the model class has the setters used below.
        if (attr instanceof EntityAttributePsi) {
            throw new IllegalStateException("Incorrect entity attribute exception");
        }

        ((EntityAttributeModel) attr).setType(refAttrEntity);
        ((EntityAttributeModel) attr).setLength(null);
        ((EntityAttributeModel) attr).setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        ((EntityAttributeModel) attr).setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
        ((EntityAttributeModel) attr).setFetchType(EntityAttribute.FetchType.LAZY);
        return true;
    }

    /**
     * Derives class and entity names from the table, e.g. if the cleaned identifier is ORDER_LINE
     * the class becomes OrderLine; the package comes from setDefaultPackageName.
     */
    private void initEntity(MappingEntity entity, String table) {
        String clearValidTable = DbIdentifierHelper.convertToClearValidIdentifier(table);

        String className = generateJavaIdentifier(clearValidTable, true, false);
        entity.setClassName(className);
        entity.setName(EntityDesignHelper.generateEntityName(className, studioProject));

        entity.setPackageName(defaultPackageName);
        entity.setPersistentEntity(true);
    }

    private String generateJavaIdentifier(String str) {
        return generateJavaIdentifier(str, false, false);
    }

    /**
     * Turns a database name into a unique Java name. Example: "ORDER_LINE" with firstCharToUpper
     * becomes "order_line", then "OrderLine", which is checked against the class names.
     * "CUSTOMER_ID" becomes "customer". "ID" without keepIdWord becomes "id_". Blank input is
     * returned unchanged, and nothing is recorded for it.
     */
    private String generateJavaIdentifier(String str, boolean firstCharToUpper, boolean keepIdWord) {
        if (StringUtils.isBlank(str)) return str;

        if (str.toUpperCase().endsWith("_ID")) {
            str = str.substring(0, str.length() - 3);
        }

        // Only all-upper-case names are lowered; a mixed-case name without underscores keeps its
        // inner capitals.
        if (str.equals(str.toUpperCase())) {
            str = str.toLowerCase();
        }

        StringBuilder result = new StringBuilder();
        if (str.contains("_")) {
            String[] split = str.split("[_]");
            for (String s : split) {
                if (StringUtils.isNotBlank(s)) {
                    // Each part is capitalised and the rest of it lowered, so empty parts from
                    // doubled underscores drop out.
                    result.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1).toLowerCase());
                }
            }
        } else {
            result.append(str);
        }

        char firstChar = firstCharToUpper ? Character.toUpperCase(result.charAt(0)) : Character.toLowerCase(result.charAt(0));
        String res = firstChar + result.substring(1);
        res = DbMappingHelper.convertToJavaIdentifier(project, res);
        if ("id".equalsIgnoreCase(res)) {
            if (keepIdWord)
                return res;
            else
                res += "_";
        }

        // Class names are kept unique across the run; attribute names only within the current
        // entity.
        return makeUniqueAndPutToCollection(res, firstCharToUpper ? existClassNames : existAttrNames);
    }

    /**
     * Appends an increasing number until the name is free, e.g. with "customer" taken the result
     * is "customer1", then "customer2"; the chosen name is recorded so the next call avoids it.
     */
    private String makeUniqueAndPutToCollection(String s, Set<String> existNames) {
        String result = s;
        int i = 1;
        while (existNames.contains(result)) {
            result = s + i;
            i++;
        }
        existNames.add(result);
        return result;
    }

    public List<MappingEntity> getEmbedCompKeyEntities() {
        // Returns a new list of the generated key classes in creation order.
        return new ArrayList<>(embedCompKeyEntities.values());
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
