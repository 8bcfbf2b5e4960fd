/*
 * Maps database tables into entity models using JDBC metadata. Each table gets a class name, a
 * parent base entity chosen from its primary key, one attribute per column, system attributes, and
 * statuses that report what could not be mapped. generate() first runs mapTable on every table,
 * clearing the per-table name set each time. It then runs linkForeignKeys, so association targets
 * have already been mapped or flagged with errors. The entityNames, usedNames and compositeKeys
 * fields are shared across these steps. setPackageName has to be called before generate, because
 * initEntity and addCompositeKey build package names and type references from packageName.
 */
package com.telsaria.studio.backend.mapping;

import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.backend.ddl.DbMetadataHelper;
import com.telsaria.studio.backend.ddl.DbTypeMapper;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.EntityStyle;
import com.telsaria.studio.backend.entity.EntityTypeUtils;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.ReservedWords;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.model.CollectionType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DatabaseConnection2;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.ImportStatusCode;
import com.telsaria.studio.common.model.JavaDatatype;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SqlValue;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.mapping.JoinColumnDef;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.common.model.module.BaseProjectModule;
import com.telsaria.studio.common.model.module.DataStoreEntity;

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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

/**
 * An instance keeps state between generate calls. Only usedNames is reset, so entityNames and
 * compositeKeys keep growing, and names produced in one run count as taken in the next.
 */
public class TableMapper {
    private final SchemaScriptGenerator context;
    private final DatabaseType dbType;
    /**
     * The primary key datatypes mapPrimaryKeyType accepts, compared by class name; any other
     * resolved type gives the table UNSUPPORTED_PK_TYPE.
     */
    public static final List<String> supportedJavaTypes  = Arrays.asList(JavaDatatype.Integer.getClassName(), JavaDatatype.Long.getClassName(),
            JavaDatatype.String.getClassName(), JavaDatatype.UUID.getClassName());
    private final String schemaName;
    private final DatabaseConnection2 dataSource;
    private DatabaseMetaData metaData;
    /**
     * Tables mapped by this run; generate and linkForeignKeys visit only these.
     */
    private List<DbTable> tables;
    /**
     * Lookup list for foreign key targets. It holds the tables being mapped plus the extra tables
     * passed to the constructor.
     */
    private List<DbTable> allTables;
    private String packageName;
    private final DbMetadataHelper metadataHelper;
    private final Project project;
    private final DbTypeMapper typeMapper;
    private final GlobalModule moduleRef;
    /**
     * Class names that generated entity names must avoid. makeUnique also adds each new upper-case
     * name produced by toClassName here.
     */
    private final Set<String> entityNames = new HashSet<>();
    // Contains both reserved words and names of attributes already generated in the same table
    private final Set<String> usedNames = new HashSet<>();
    // composite key class name -> composite key entity
    private final Map<String, DbTable> compositeKeys = new LinkedHashMap<>();

    /**
     * Only the extra tables' non-blank class names are pre-registered in entityNames; the tables
     * being mapped get theirs later from initEntity.
     */
    public TableMapper(DatabaseMetaData metaData, SchemaScriptGenerator context, List<DbTable> tables, List<DbTable> allTables) {
        this.metaData = metaData;
        this.context = context;
        this.metadataHelper = context.connectionProvider;
        this.project = context.application;
        this.typeMapper = context.dbAccess;
        this.dataSource = context.getDbProperties();
        this.tables = tables;
        // The tables being mapped come first, so findTableModel, which returns the first match,
        // prefers them over an extra table with the same name.
        this.allTables = new ArrayList<>(tables);
        this.allTables.addAll(allTables);
        // Used as the schema pattern in every metadata query below.
        this.schemaName = DbMetadataHelper.getSchemaName(dataSource);
        this.moduleRef = project.getModule(GlobalModule.class);
        for (Entity e : project.getEntities()) {
            entityNames.add(e.getClassName());
        }
        for (DbTable t : allTables) {
            if (StringUtils.isNotBlank(t.getClassName()))
                entityNames.add(t.getClassName());
        }
        this.dbType = dataSource.getType();
    }

    /**
     * Every table is mapped before any foreign key is linked, because linkReference and
     * createAssociations check the referenced table's hasErrors and class name.
     */
    public void generate() {
        for (DbTable table : tables) {
            usedNames.clear();
            // Starting each table from the reserved words keeps attribute names unique within one
            // table and away from keywords. Names in different tables may repeat.
            usedNames.addAll(ReservedWords.WORDS);
            mapTable(table);
        }
        linkForeignKeys();
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Composite foreign keys are handled first. createAssociations removes their column
     * attributes, so the attribute loop afterwards only turns the remaining single-column keys
     * into references.
     */
    private void linkForeignKeys() {
        for (DbTable table : tables) {
            Set<ForeignKey> imported = table.getImportedKeys();
            if (imported.isEmpty()) {
                continue;
            }
            createAssociations(table, imported);
            for (EntityAttribute attr : table.getAttributes()) {
                linkReference(table, attr, imported, attr.getColumn());
            }
        }
    }

    /**
     * Imported key rows are grouped by constraint name, and a name with two or more rows is
     * treated as one composite key. For example, FK_ORDER_CUST with rows CUST_CODE→CODE and
     * CUST_REGION→REGION gives one lazy MANY_TO_ONE attribute with join columns {CUST_CODE=CODE,
     * CUST_REGION=REGION}. The two column attributes are removed. Rows with a null name are
     * grouped together, because Objects.equals and HashSet both accept null.
     */
    private void createAssociations(DbTable table, Set<ForeignKey> imported) {
        Set<String> createdAssociationNames = new HashSet<>();
        for (ForeignKey fk : imported) {
            if (createdAssociationNames.contains(fk.fkName)) {
                continue;
            }
            createdAssociationNames.add(fk.fkName);
            Set<ForeignKey> sameNameFKs = imported.stream()
                    .filter(e -> Objects.equals(fk.fkName, e.fkName))
                    .collect(Collectors.toSet());
            // A single-row constraint is left alone here; linkReference maps it later through its
            // column attribute.
            if (sameNameFKs.size() <= 1) {
                continue;
            }
            // The target table is taken from whichever row the set yields first. If it is missing
            // or has errors, the column attributes stay, and linkReference marks them unmapped.
            DbTable reference = findTableModel(sameNameFKs.iterator().next().pkTable);
            if (reference == null || reference.hasErrors()) {
                continue;
            }
            EntityAttribute attr = new EntityAttribute();
            // Named after the referenced entity's class name, with a lower-case first letter and
            // any trailing _ID removed by toClassName.
            attr.setName(toClassName(reference.getClassName(), false));
            attr.setPersistent(true);
            attr.setType(reference);
            attr.setLength(null);
            attr.setMappingType(MappingType.ASSOCIATION);
            attr.setCardinality(Cardinality.MANY_TO_ONE);
            attr.setFetchType(FetchType.LAZY);
            attr.setJoinColumns(joinColumnsOf(sameNameFKs));
            attr.setColumn(null);
            table.getAttributes().add(attr);
            List<EntityAttribute> attributesToRemove = new ArrayList<>();
            for (ForeignKey foreignKey : sameNameFKs) {
                for (EntityAttribute existingAttr : table.getAttributes()) {
                    // Matched case-insensitively. The new association is mandatory if any of the
                    // replaced columns was mandatory.
                    if (foreignKey.fkColumn != null && foreignKey.fkColumn.equalsIgnoreCase(existingAttr.getColumn())) {
                        if (existingAttr.isMandatory()) {
                            attr.setMandatory(true);
                        }
                        attributesToRemove.add(existingAttr);
                    }
                }
            }
            table.getAttributes().removeAll(attributesToRemove);
        }
    }

    /**
     * One entry per row, FK column → referenced column, in the set's iteration order. A repeated
     * FK column keeps its last mapping.
     */
    private LinkedHashMap<String, String> joinColumnsOf(Set<ForeignKey> fks) {
        LinkedHashMap<String, String> joinColumns = new LinkedHashMap<>();
        for (ForeignKey fk : fks) {
            joinColumns.put(fk.fkColumn, fk.pkColumn);
        }
        return joinColumns;
    }

    /**
     * The checks run in order, and each early return leaves the table without an entity. A
     * reserved table name replaces the statuses through putStatus. Otherwise OK is added first, so
     * duplicate tables carry OK plus the duplicate status. Imported keys are stored before the
     * primary key logic, because join table detection and linkForeignKeys both need them.
     */
    private void mapTable(DbTable table) {
        String tableName = table.getTable();
        if (StringUtils.isBlank(tableName)) {
            // A blank name is treated as a programming error rather than an import status.
            throw new IllegalStateException("Table is empty");
        }
        if (isReservedWord(tableName)) {
            table.putStatus(ImportStatusCode.RESERVED_DBMS_KEYWORD,
                    context.messages.getMessage("DbMappingGenerator.reservedTableName", tableName));
            return;
        }
        table.addStatus(ImportStatusCode.OK);
        if (!isTableUnique(table)) {
            table.addStatus(ImportStatusCode.DUPLICATE_TABLE_NAME);
            return;
        }
        if (!isNotInBaseProjects(table)) {
            table.addStatus(ImportStatusCode.DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT);
            return;
        }
        Set<ForeignKey> importedKeys = readImportedKeys(tableName);
        table.setImportedKeys(importedKeys);
        Pair<String, Set<String>> primaryKeys = metadataHelper.readPrimaryKeys(metaData, schemaName, dataSource, tableName);
        Set<String> pkColumns = primaryKeys.second;
        // work with views - if view hasn't got primary key columns, then use ones from user's choice
        if (pkColumns.isEmpty() && table.isViewType() && !table.getPrimaryKeys().isEmpty()) {
            pkColumns = new LinkedHashSet<>(table.getPrimaryKeys());
        }
        table.getPrimaryKeys().addAll(pkColumns);
        table.setPkName(primaryKeys.first);
        // Key cases. With two columns the table may be a pure join table, and then no entity is
        // built. With several columns, no dependent tables and no base project with not-id tables,
        // the key is marked for migration and a UUID id is used. With no key, a UUID id is planned
        // (CHOOSE_PK for views, CREATE_NEW_PK otherwise). A remaining composite key stops with
        // COMPOSITE_PRIMARY_KEYS unless base projects support not-id tables.
        if (pkColumns.size() != 1) {
            boolean baseProjectHasNotIdTables = BaseProjectUtils.hasNotIdTables(project.getBaseProjectsGroup());
            // try to determine join table
            if (pkColumns.size() == 2) {
                if (createJoinTable(table, importedKeys, pkColumns)) {
                    return;
                }
            }
            if (pkColumns.size() > 1 && table.getDependentTables().isEmpty() && !baseProjectHasNotIdTables) {
                table.addStatus(ImportStatusCode.MIGRATE_COMPOSITE_PRIMARY_KEY);
                setUuidIdentity(table);
            } else if (pkColumns.isEmpty()) {
                // a new pk has to be created or chosen by the user
                table.addStatus(table.isViewType() ? ImportStatusCode.CHOOSE_PK : ImportStatusCode.CREATE_NEW_PK);
                setUuidIdentity(table);
            } else if (!baseProjectHasNotIdTables) {
                table.addStatus(ImportStatusCode.COMPOSITE_PRIMARY_KEYS);
                return;
            }
        }
        // An empty string never equals a real column name in mapColumns, because blank names are
        // skipped there.
        String primaryKeyColumn = pkColumns.size() == 1 ? pkColumns.iterator().next() : "";
        initEntity(table, tableName);
        boolean mappedSuccessfully = mapColumns(table, pkColumns, primaryKeyColumn);
        // false means mapColumns has already recorded a blocking status, so system attributes and
        // completion are skipped.
        if (!mappedSuccessfully) {
            return;
        }
        addSystemAttributes(table);
        EntityHelper.completeEntity(table);
    }

    /**
     * Names listed in the project property freeDbmsKeywords are exempt, compared
     * case-insensitively. The property must hold a list, since a null value makes the loop throw
     * NullPointerException.
     */
    private boolean isReservedWord(String name) {
        Object object = project.getProperty("freeDbmsKeywords");
        for (String freeKeyword : (List<String>) object) {
            if (freeKeyword.equalsIgnoreCase(name)) {
                return false;
            }
        }
        return typeMapper.getKeywords().isKeyword(name);
    }

    /**
     * Plans a new generated UUID id column. The first argument of SqlValue is true, which marks
     * the column as new; mapColumns reverses this when it finds an existing id column.
     */
    private void setUuidIdentity(DbTable table) {
        setParentEntity(table, EntityHelper.findEntity(project, "com.telsaria.cuba.core.entity.BaseUuidEntity"));
        SqlValue sqlValue = new SqlValue(true, typeMapper.getSqlType(table, EntityHelper.getIdAttribute(table)),
                typeMapper.getValueGenerator(JavaDatatype.UUID.getLabel()));
        table.getInheritanceSystemAttrInfoMap().put("id", sqlValue);
    }

    @SneakyThrows
    private boolean mapColumns(DbTable table, Set<String> primaryKeys, String primaryKeyColumn) {
        try (ResultSet columns =
                     metaData.getColumns(null, schemaName, DbMetadataHelper.toMetadataTableName(dataSource, table.getTable()), "%")) {
            while (columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");
                if (StringUtils.isBlank(columnName)) {
                    continue;
                }
                // && binds tighter than ||. A column is treated as the key if it is the single key
                // column, or if it is named id in a keyless table that is not a view.
                if (primaryKeyColumn.equals(columnName) ||  "id".equalsIgnoreCase(columnName)
                        && primaryKeys.isEmpty() && !table.isViewType()) {
                    if (isReservedWord(columnName)) {
                        table.putStatus(ImportStatusCode.RESERVED_DBMS_KEYWORD,
                                context.messages.getMessage("DbMappingGenerator.reservedColumnName", columnName));
                        return false;
                    }
                    // For example, a keyless table with an INTEGER column ID keeps that column as
                    // its id. The planned UUID parent and CREATE_NEW_PK are dropped, and the
                    // stored id SqlValue now describes the existing column, with no generated
                    // value.
                    if (primaryKeys.isEmpty()) {
                        // if table doesn't have primary key we search for its id attribute, it need to be changed to uuid
                        table.addStatus(ImportStatusCode.ADD_PK_CONSTRAINT_TO_ID_COLUMN);
                        table.setParent(null);
                        table.removeStatus(ImportStatusCode.CREATE_NEW_PK);
                        SqlValue sqlValue = table.getInheritanceSystemAttrInfoMap()
                                .get("id");
                        if (sqlValue != null) {
                            sqlValue.setNew(false);
                            sqlValue.setValue(null);
                            sqlValue.setSqlType(columns.getString("TYPE_NAME").toLowerCase());
                        }
                    }
                    // mapPrimaryKeyType picks the parent from the key's type, and
                    // applyIdentityOverride then points the inherited id at the column. Any error
                    // status from either one ends the mapping.
                    mapPrimaryKeyType(table, columnName, columns);
                    applyIdentityOverride(table, columnName, columns);
                    if (table.hasErrors()) {
                        return false;
                    }
                } else if (primaryKeys.size() > 1 && primaryKeys.contains(columnName)) {
                    // we need special processing of columns with composite key
                    addCompositeKey(table, columns);
                } else if ("id".equalsIgnoreCase(columnName) && !table.isViewType()) {
                    // primary key is not id column
                    table.addStatus(ImportStatusCode.ID_COLUMN_IS_NOT_PK);
                    return false;
                } else {
                    // Unmapped columns are still added; the unmappedColumn property on the
                    // attribute carries the reason.
                    EntityAttribute attribute = mapColumn(table, columns);
                    if (attribute != null) {
                        table.getAttributes().add(attribute);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Runs once per composite key column. The entity style check decides whether the
     * <Class>CompKey embeddable and the table's embedded id attribute still need to be created.
     * Later columns expect to find the embeddable in compositeKeys, and checkNotNull fails if it
     * is absent. Each key column's attribute is added to the embeddable, not to the table.
     */
    private void addCompositeKey(DbTable table, ResultSet columns) {
        String entityName = table.getClassName() + "CompKey";
        if (EntityTypeUtils.getEntityStyle(table) != EntityStyle.EMBEDDED) {
            table.setParent(EntityHelper.findEntity(project, "com.telsaria.cuba.core.entity.BaseGenericIdEntity"));

            DbTable composite = new DbTable();
            composite.setClassName(entityName);
            composite.setParent(EntityHelper.getEmbeddableParent(project));
            composite.setEmbeddable(true);
            // The key class lives in the .key subpackage of the entity package, for example
            // com.acme.entity.key.OrderLineCompKey.
            String compositePackage = packageName + ".key";
            composite.setPackageName(compositePackage);
            composite.setReference(TypeName.of(compositePackage, entityName).withExtension(".java"));
            composite.setModule(moduleRef);
            composite.setName(project.getNamespace() + "$" + entityName);
            composite.setMetaClass(true);
            EntityHelper.initEmbeddable(composite);

            EntityAttribute idAttr = new EntityAttribute("id", composite, MappingType.EMBEDDED, "", null);
            idAttr.setId(true);
            idAttr.setSystem(true);
            idAttr.setMandatory(true);
            idAttr.setPersistent(true);
            idAttr.getAdditionalProperties().put("newColumn", "NO");
            table.getAttributes().add(idAttr);
            compositeKeys.put(entityName, composite);
        }
        Entity embeddable = compositeKeys.get(entityName);
        Checks.checkNotNull(embeddable, "Composite key entity is null");
        EntityAttribute attribute = mapColumn(table, columns);
        if (attribute != null) {
            embeddable.getAttributes().add(attribute);
        }
    }

    /**
     * Compares table names exactly (case-sensitive) against every base project's entities in the
     * current data store.
     */
    private boolean isNotInBaseProjects(DbTable table) {
        for (BaseProjectModule baseProject : project.getBaseProjects()) {
            for (DataStoreEntity entity : baseProject.getDataStoreEntities(context.getDataStore().getName())) {
                if (Objects.equals(entity.getTable(), table.getTable())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares the table name exactly against entities the project already has in the current data
     * store.
     */
    private boolean isTableUnique(DbTable table) {
        for (Entity entity : project.getStoreEntities(context.getDataStore())) {
            if (Objects.equals(entity.getTable(), table.getTable())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Oracle columns are never treated as identity. Elsewhere only the JDBC value "YES" counts;
     * "NO" and the empty string (unknown) do not.
     */
    private boolean isAutoIncrement(ResultSet columns) throws SQLException {
        return dbType != DatabaseType.ORACLE && "YES".equals(columns.getString("IS_AUTOINCREMENT"));
    }

    /**
     * On SQL Server, an identity key is flagged when base projects lack not-id tables. The flag is
     * in addition to the chosen parent.
     */
    private void applyIdentityOverride(DbTable table, String primaryKeyColumn, ResultSet columns) throws SQLException {
        if ((dbType == DatabaseType.MSSQL || dbType == DatabaseType.MSSQL_2012)
                && !BaseProjectUtils.hasNotIdTables(project.getBaseProjectsGroup())
                && isAutoIncrement(columns)) {
            // identity primary key on MSSQL is reported as a separate status
            table.addStatus(ImportStatusCode.PK_IS_IDENTITY);
        }
        // map id attribute to the primary key column when it is not named "id"
        Entity parent = table.getParent();
        // For example, a Long key column CUSTOMER_ID gets the override id→CUSTOMER_ID, while a
        // column named ID in any case gets none. A String key already has its own id attribute
        // from mapPrimaryKeyType, so it is excluded. A null parent also gets no override.
        if (!primaryKeyColumn.equalsIgnoreCase("id") && parent != null
                // do not add AttributeOverride for BaseStringIdEntity PK
                && !parent.getFqn().equals("com.telsaria.cuba.core.entity.BaseStringIdEntity")) {
            table.getAttributeOverrides().put("id", primaryKeyColumn);
        }
    }

    /**
     * Maps system columns (uuid, version, audit and soft delete columns) and records the system columns of the
     * parent entity that the table lacks.
     */
    private void addSystemAttributes(DbTable table) {
        // The parent entity needs uuid, createTs and createdBy columns. A matching column of the
        // right type is moved from attributes into the inheritance info. A wrong type adds
        // INCORRECT_TYPE_SYSTEM_COLUMN. A missing column is planned as new, with a UUID generator,
        // the context's date-time SQL type, or the literal 'import'.
        if (!BaseProjectUtils.hasNotIdTables(project.getBaseProjectsGroup())) {
            if (!Objects.equals(table.getParent().getFqn(), "com.telsaria.cuba.core.entity.BaseUuidEntity")) {
                addSystemAttributeInfo("uuid", "UUID", JavaDatatype.UUID, table,
                        typeMapper.getValueGenerator(JavaDatatype.UUID.getLabel()));
            }
            addSystemAttributeInfo("createTs", "CREATE_TS", JavaDatatype.Date, table,
                    context.getDateTimeSqlType());
            addSystemAttributeInfo("createdBy", "CREATED_BY", JavaDatatype.String, table,
                    "'import'");
        }
        // Whichever system columns exist with the right type are renamed to their canonical names
        // and switch on the matching entity trait.
        if (mapSystemAttribute("version", "VERSION", JavaDatatype.Integer, table, "0")) {
            table.setVersioned(true);
        }
        if (mapSystemAttribute("uuid", "UUID", JavaDatatype.UUID, table,
                typeMapper.getValueGenerator(JavaDatatype.UUID.getLabel()))) {
            table.setHasUuid(true);
        }
        if (mapSystemAttributePair("createTs", "CREATE_TS", "createdBy",
                "CREATED_BY", table)) {
            table.setCreatable(true);
        }
        if (mapSystemAttributePair("updateTs", "UPDATE_TS", "updatedBy",
                "UPDATED_BY", table)) {
            table.setUpdatable(true);
        }
        if (mapSystemAttributePair("deleteTs", "DELETE_TS", "deletedBy",
                "DELETED_BY", table)) {
            table.setSoftDelete(true);
        }
    }

    /**
     * Both columns must exist with the right types, or neither is marked. For example, a table
     * with CREATE_TS but no CREATED_BY stays not creatable, and CREATE_TS remains an ordinary
     * attribute.
     */
    private boolean mapSystemAttributePair(String firstName, String firstColumn, String secondName, String secondColumn,
                                           DbTable table) {
        EntityAttribute firstAttr = context.findAttribute(firstName, firstColumn, JavaDatatype.Date, table);
        if (firstAttr == null || !ColumnUtils.matchesTemporalType(firstAttr, JavaDatatype.Date, null)) {
            return false;
        }
        EntityAttribute secondAttr = context.findAttribute(secondName, secondColumn, JavaDatatype.String, table);
        if (secondAttr == null || !ColumnUtils.matchesTemporalType(secondAttr, JavaDatatype.String, null)) {
            return false;
        }

        markAsSystemAttribute(firstName, firstAttr);
        markAsSystemAttribute(secondName, secondAttr);
        return true;
    }

    /**
     * The value argument is not read; only whether a matching attribute exists matters.
     */
    private boolean mapSystemAttribute(String attrName, String columnName, JavaDatatype javaType, DbTable table,
                                       String value) {
        EntityAttribute attribute = context.findAttribute(attrName, columnName, javaType, table);
        if (attribute != null && ColumnUtils.matchesTemporalType(attribute, javaType, null)) {
            markAsSystemAttribute(attrName, attribute);
            return true;
        }
        return false;
    }

    private void addSystemAttributeInfo(String attrName, String columnName, JavaDatatype javaType, DbTable table,
                                        String value) {
        // An existing column is recorded as not new, with its own SQL type and no value.
        EntityAttribute attribute = context.findAttribute(attrName, columnName, javaType, table);
        if (attribute != null && ColumnUtils.matchesTemporalType(attribute, javaType, null)) {
            table.getAttributes().remove(attribute);
            table.getInheritanceSystemAttrInfoMap()
                    .put(attrName, new SqlValue(false, (String) attribute.getAdditionalProperties()
                            .get("columnSqlType"), null));
        } else if (attribute != null) {
            table.addStatus(ImportStatusCode.INCORRECT_TYPE_SYSTEM_COLUMN);
        } else {
            EntityAttribute namedAttribute = table.getAttributeByName(attrName);
            // "?" is stored as the SQL type when no attribute with that name exists to derive one
            // from.
            String sqlType = namedAttribute == null ? "?" : typeMapper.getSqlType(table, namedAttribute);
            table.getInheritanceSystemAttrInfoMap().put(attrName, new SqlValue(true, sqlType, value));
        }
    }

    /**
     * Renames the attribute to the canonical name, for example createTs, whatever toClassName
     * produced. "NO" under newColumn marks it as an existing column.
     */
    private void markAsSystemAttribute(String attrName, EntityAttribute attribute) {
        attribute.setSystem(true);
        attribute.setName(attrName);
        attribute.getAdditionalProperties().put("newColumn", "NO");
    }

    /**
     * Detect join table entity and creates its domain model.
     */
    @SneakyThrows
    private boolean createJoinTable(DbTable table, Set<ForeignKey> importedKeys, Set<String> primaryKeys) {
        // A join table needs exactly two key columns and exactly two imported key rows, and each
        // FK column must be one of the key columns.
        int pkCount = primaryKeys.size();
        if (pkCount != 2 || pkCount != importedKeys.size()) {
            return false;
        }
        for (ForeignKey fk: importedKeys) {
            // don't do mapping if primary key isn't foreign
            if (!primaryKeys.contains(fk.fkColumn)) {
                return false;
            }
        }

        try (ResultSet columns = metaData.getColumns(null, schemaName,
                DbMetadataHelper.toMetadataTableName(dataSource, table.getTable()), "%")) {
            while (columns.next()) {
                String defaultValue = columns.getString("COLUMN_DEF");
                String columnName = columns.getString("COLUMN_NAME");
                String typeName = columns.getString("TYPE_NAME").toLowerCase();

                // Any other column must have a default, be identity or have a read-only type; a
                // column that carries data makes the table an entity.
                if (defaultValue == null && !containsColumn(importedKeys, columnName) && !isAutoIncrement(columns) &&
                        !typeMapper.getReadOnlyTypes().contains(typeName)) {
                    return false;
                }
            }
        }

        // The status is added before the targets are looked up. If one target is unknown, the
        // method returns false with JOIN_TABLE set, and mapTable goes on with the composite key
        // logic.
        table.addStatus(ImportStatusCode.JOIN_TABLE);
        Iterator<ForeignKey> iterator = importedKeys.iterator();
        ForeignKey fk1 = iterator.next();
        DbTable table1 = findTableModel(fk1.pkTable);
        ForeignKey fk2 = iterator.next();
        DbTable table2 = findTableModel(fk2.pkTable);

        if (table1 != null && table2 != null) {
            // Both sides become owning MANY_TO_MANY lists. For example, USER_ROLE(USER_ID→USERS,
            // ROLE_ID→ROLES) gives the Users model an attribute role with join column USER_ID and
            // inverse ROLE_ID, and the Roles model the mirror image.
            table1.getAttributes().add(createManyToManyAttribute(table.getTable(), fk1.fkColumn, fk2.fkColumn, table2));
            table2.getAttributes().add(createManyToManyAttribute(table.getTable(), fk2.fkColumn, fk1.fkColumn, table1));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Compares column names case-insensitively, unlike the exact contains check on the key
     * columns.
     */
    private boolean containsColumn(Set<ForeignKey> foreignKeys, String columnName) {
        for (ForeignKey fk : foreignKeys) {
            if (columnName.equalsIgnoreCase(fk.fkColumn)) {
                return true;
            }
        }
        return false;
    }

    private EntityAttribute createManyToManyAttribute(String joinTableName, String pk, String pk2, DbTable tableModel) {
        EntityAttribute attr = new EntityAttribute();
        // The attribute name comes from the other table's name, for example ROLES → roles.
        attr.setName(toClassName(tableModel.getTable(), false));
        attr.setType(tableModel);
        attr.setMappingType(MappingType.ASSOCIATION);
        attr.setCardinality(Cardinality.MANY_TO_MANY);
        attr.setCollectionType(CollectionType.List);
        attr.setOwner(true);

        JoinTable tableDef = new JoinTable();
        tableDef.setName(joinTableName);
        JoinColumnDef joinColumnDef = new JoinColumnDef();
        joinColumnDef.setName(pk);
        tableDef.setJoinColumn(joinColumnDef);
        JoinColumnDef inverseJoinColumnDef = new JoinColumnDef();
        inverseJoinColumnDef.setName(pk2);
        tableDef.setInverseJoinColumn(inverseJoinColumnDef);
        attr.setJoinTable(tableDef);

        return attr;
    }

    /**
     * @return table model with the given table name (case-insensitive), or null if there is none
     */
    @Nullable
    private DbTable findTableModel(String tableName) {
        for (DbTable tableModel : allTables) {
            if (tableName.equalsIgnoreCase(tableModel.getTable())) {
                return tableModel;
            }
        }
        return null;
    }

    /**
     * Reads foreign keys of table
     */
    @SneakyThrows
    private Set<ForeignKey> readImportedKeys(String tableName) {
        // One entry per metadata row, so a two-column constraint yields two entries that share
        // fkName; createAssociations relies on that.
        Set<ForeignKey> foreignKeys = new HashSet<>();
        try (ResultSet fkRs = metaData.getImportedKeys(null, schemaName,
                DbMetadataHelper.toMetadataTableName(dataSource, tableName))) {
            while (fkRs.next()) {
                String pkTable = fkRs.getString("PKTABLE_NAME");
                String pkColumn = fkRs.getString("PKCOLUMN_NAME");
                String fkColumn = fkRs.getString("FKCOLUMN_NAME");
                String fkName = fkRs.getString("FK_NAME");
                foreignKeys.add(new ForeignKey(pkColumn, pkTable, fkColumn, fkName));
            }
        }
        return foreignKeys;
    }

    private void mapPrimaryKeyType(DbTable table, String primaryKeyColumn, ResultSet columns) throws SQLException {
        String typeName = columns.getString("TYPE_NAME").toLowerCase();
        int columnSize = columns.getInt("COLUMN_SIZE");
        int decimalDigits = columns.getInt("DECIMAL_DIGITS");
        // Passes true for the flag that mapColumn sets only for a column named uuid.
        JavaDatatype pkJavaDatatype = typeMapper.toJavaDatatype(typeName, columnSize, decimalDigits, true);

        if (pkJavaDatatype == null || !supportedJavaTypes.contains(pkJavaDatatype.getClassName())) {
            table.addStatus(ImportStatusCode.UNSUPPORTED_PK_TYPE);
            return;
        }

        Entity parent = null;
        // If primary key is identity, set parent as Id Entity
        if (isAutoIncrement(columns)) {
            if (BaseProjectUtils.hasIntIdentityEntity(project.getBaseProjectsGroup())) {
                if (pkJavaDatatype == JavaDatatype.Integer) {
                    parent = EntityHelper.findEntity(project, "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity");
                } else if (pkJavaDatatype == JavaDatatype.Long) {
                    parent = EntityHelper.findEntity(project, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
                }
            } else if (BaseProjectUtils.hasNotIdTables(project.getBaseProjectsGroup())
                    && (pkJavaDatatype == JavaDatatype.Integer || pkJavaDatatype == JavaDatatype.Long)) {
                parent = EntityHelper.findEntity(project, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
            }
        }
        if (parent == null) {
            parent = baseEntityFor(pkJavaDatatype);
        }

        // if primary key is string, make simple id attribute
        if (pkJavaDatatype == JavaDatatype.String) {
            String name = toClassName(primaryKeyColumn, false);
            EntityAttribute newIdAttribute = new EntityAttribute(name, JavaDatatype.String, MappingType.DATATYPE,
                    primaryKeyColumn, null, String.valueOf(columnSize), false);
            newIdAttribute.setId(true);
            newIdAttribute.setSystem(true);
            newIdAttribute.setPersistent(true);
            newIdAttribute.setMandatory(true);
            newIdAttribute.setPersistent(true);
            newIdAttribute.getAdditionalProperties().put("columnSqlType",
                    typeMapper.getSqlType(table, newIdAttribute));
            newIdAttribute.getAdditionalProperties().put("newColumn", "NO");
            table.getAttributes().add(newIdAttribute);
        }
        // For an unsupported type the method returns before this line, so any earlier parent stays
        // in place.
        setParentEntity(table, parent);
    }

    /**
     * Keeps the parent, its class name and its package in step; null clears all three.
     */
    private void setParentEntity(DbTable table, Entity parent) {
        table.setParent(parent);
        table.setParentClassName(parent != null ? parent.getClassName() : null);
        table.setParentPackage(parent != null ? parent.getPackageName() : null);
    }

    @Nullable
    private Entity baseEntityFor(JavaDatatype datatype) {
        // Only types in supportedJavaTypes reach this switch, because of the check in
        // mapPrimaryKeyType.
        switch (datatype) {
            case UUID:
                return EntityHelper.findEntity(project, "com.telsaria.cuba.core.entity.BaseUuidEntity");
            case String:
                return EntityHelper.findEntity(project, "com.telsaria.cuba.core.entity.BaseStringIdEntity");
            case Long:
                return EntityHelper.findEntity(project, "com.telsaria.cuba.core.entity.BaseLongIdEntity");
            case Integer:
                return EntityHelper.findEntity(project, "com.telsaria.cuba.core.entity.BaseIntegerIdEntity");
            default:
                return null;
        }
    }

    @Nullable
    @SneakyThrows
    private EntityAttribute mapColumn(DbTable table, ResultSet columns) {
        // Builds the attribute even when the column cannot be mapped. The reason goes in
        // unmappedColumn, and only the first reason is kept, in this order: unsupported type,
        // reserved name, excluded by user.
        String columnName = columns.getString("COLUMN_NAME");
        if (StringUtils.isBlank(columnName)) {
            return null;
        }
        EntityAttribute attribute = new EntityAttribute();
        attribute.setPersistent(true);
        attribute.setColumn(columnName);
        // The name is made unique within the current table through usedNames.
        String attrName = toClassName(columnName, false);
        attribute.setName(attrName);
        attribute.getAdditionalProperties().put("newColumn", "NO");

        String typeName = columns.getString("TYPE_NAME").toLowerCase();
        if (typeMapper.getReadOnlyTypes().contains(typeName)) {
            attribute.setReadOnly(true);
        }

        attribute.getAdditionalProperties().put("columnSqlType", typeName);

        int columnSize = columns.getInt("COLUMN_SIZE");
        int decimalDigits = columns.getInt("DECIMAL_DIGITS");
        JavaDatatype dataType = typeMapper.toJavaDatatype(typeName, columnSize, decimalDigits, "uuid".equalsIgnoreCase(columnName));
        if (dataType != null) {
            attribute.setType(dataType);
            attribute.setMappingType(MappingType.DATATYPE);
            if (dataType == JavaDatatype.BigDecimal) {
                attribute.setPrecision(columnSize);
                attribute.setScale(decimalDigits);
            } else if (dataType == JavaDatatype.String) {
                Integer defaultLen = typeMapper.getMaxLength(typeName);
                // An empty length means the type's default. For example, if the maximum for the
                // type is 4000, size 100 gives "100" and size 4000 gives "".
                attribute.setLength(columnSize >= defaultLen ? "" : String.valueOf(columnSize));
            } else if (dataType.getClassName().equals("Date")) {
                TemporalType temporalType = typeMapper.getTemporalType(typeName);
                if (temporalType != null) {
                    attribute.setTemporalType(temporalType);
                    // The temporal type replaces the generic date datatype, for example TIMESTAMP
                    // → DateTime.
                    attribute.setType(toJavaType(temporalType));
                }
            }
            String nullable = columns.getString("IS_NULLABLE");
            // Only the JDBC value "NO" makes the attribute mandatory; an unknown nullability ("")
            // leaves it optional.
            attribute.setMandatory(nullable.equals("NO"));
        } else {
            table.addStatus(ImportStatusCode.UNMAPPED_COLUMNS);
            attribute.getAdditionalProperties().put("unmappedColumn", "Unsupported SQL type");
        }
        if (attribute.getAdditionalProperties().get("unmappedColumn") == null) {
            if (isReservedWord(columnName)) {
                table.addStatus(ImportStatusCode.UNMAPPED_COLUMNS);
                attribute.getAdditionalProperties().put("unmappedColumn",
                        context.messages.getMessage("DbMappingGenerator.reservedColumnName", columnName));
            } else {
                // Exclusions match column names case-insensitively.
                Optional<String> excludeMapping = context.mappingOptions.getExcludeMappingColumns().stream().filter(
                        e -> StringUtils.equalsIgnoreCase(e, columnName)).findFirst();
                if (excludeMapping.isPresent()) {
                    table.addStatus(ImportStatusCode.UNMAPPED_COLUMNS);
                    attribute.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
                }
            }
        }
        return attribute;
    }

    private JavaDatatype toJavaType(TemporalType temporalType) {
        switch (temporalType) {
            case TIMESTAMP:
                return JavaDatatype.DateTime;
            case DATE:
                return JavaDatatype.Date;
            case TIME:
                return JavaDatatype.Time;
            default:
                return null;
        }
    }

    @Nullable
    private ForeignKey findForeignKeyByColumn(Set<ForeignKey> foreignKeys, String fkColumn) {
        // Compares column names exactly and returns the first match in set order.
        for (ForeignKey fk : foreignKeys) {
            if (Objects.equals(fk.fkColumn, fkColumn)) {
                return fk;
            }
        }
        return null;
    }

    /**
     * Turns a column attribute into a lazy MANY_TO_ONE reference to the target table model and
     * keeps its column. If the target is missing or has errors, the attribute is marked unmapped
     * instead. linkForeignKeys ignores the result.
     */
    private boolean linkReference(DbTable table, EntityAttribute attribute, Set<ForeignKey> imported,
                                  String columnName) {
        ForeignKey parentTableFk = findForeignKeyByColumn(imported, columnName);
        if (parentTableFk != null) {
            DbTable pkTable = findTableModel(parentTableFk.pkTable);
            if (pkTable != null) {
                if (!pkTable.hasErrors()) {
                    attribute.setType(pkTable);
                    attribute.setLength(null);
                    attribute.setMappingType(MappingType.ASSOCIATION);
                    attribute.setCardinality(Cardinality.MANY_TO_ONE);
                    attribute.setFetchType(FetchType.LAZY);
                } else {
                    table.addStatus(ImportStatusCode.UNMAPPED_COLUMNS);
                    attribute.getAdditionalProperties().put("unmappedColumn",
                            "Referenced table (" + parentTableFk.pkTable + ") is not mapped");
                    return false;
                }
            } else {
                table.addStatus(ImportStatusCode.UNMAPPED_COLUMNS);
                attribute.getAdditionalProperties().put("unmappedColumn",
                        "Referenced table (" + parentTableFk.pkTable + ") not found");
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private void initEntity(DbTable table, String tableName) {
        // The name is made unique against entityNames, for example SALES_ORDER → SalesOrder, or
        // SalesOrder1 if SalesOrder is taken.
        String className = toClassName(tableName, true);
        table.setClassName(className);
        table.setName(project.getNamespace() + "$" + className);
        table.setPackageName(packageName);
        table.setModule(moduleRef);
        table.setReference(TypeName.of(packageName, className).withExtension(".java"));
        table.setPersistentEntity(true);
    }

    /**
     * One trailing _ID is removed, an all-upper-case name is lowered, and the parts between
     * underscores are capitalized. For example, ORDER_LINE_ID → order_line → OrderLine → orderLine
     * with a lower-case start. A mixed-case name without underscores, such as OrderDate, only has
     * its first letter adjusted.
     */
    private String toClassName(String columnName, boolean startsWithUpperCase) {
        if (StringUtils.isBlank(columnName)) {
            return columnName;
        }
        // we should not make className with _ID at the end
        if (columnName.toUpperCase().endsWith("_ID")) {
            columnName = columnName.substring(0, columnName.length() - 3);
        }
        if (columnName.equals(columnName.toUpperCase())) {
            columnName = columnName.toLowerCase();
        }
        StringBuilder sb = new StringBuilder();
        if (columnName.contains("_")) {
            String[] elements = columnName.split("[_]");
            for (String word : elements) {
                if (StringUtils.isNotBlank(word)) {
                    sb.append(Character.toUpperCase(word.charAt(0)))
                            .append(word.substring(1).toLowerCase());
                }
            }
        } else {
            sb.append(columnName);
        }
        String className = ColumnUtils.toValidIdentifier((startsWithUpperCase ? Character.toUpperCase(sb.charAt(0)) :
                    Character.toLowerCase(sb.charAt(0))) + sb.substring(1));
        // id is returned without being registered, so it never receives a numeric suffix.
        if ("id".equalsIgnoreCase(className)) {
            return className;
        }
        return makeUnique(className, startsWithUpperCase ? entityNames : usedNames);
    }

    /**
     * Numeric suffixes start at 1 (customer → customer1 → customer2). The chosen name is added to
     * the store, so the next call avoids it.
     */
    private String makeUnique(String className, Set<String> store) {
        String proposedName = className;
        int index = 1;
        while (store.contains(proposedName)) {
            proposedName = className + index;
            index++;
        }
        store.add(proposedName);
        return proposedName;
    }

    /**
     * @return created composite keys
     */
    public List<DbTable> getCompositeKeys() {
        return new ArrayList<>(compositeKeys.values());
    }
}
