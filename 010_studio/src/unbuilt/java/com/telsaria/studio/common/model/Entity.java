/*
 * Describes one class of a designed data model: its names, table, inheritance settings, flags,
 * declared attributes and methods, indexes, views and nested enums, plus an optional JSON object
 * of design-time flags. A single parent link chains entities together. The lookups named with Ex,
 * Inherited or All walk that chain upward. For the name pattern and for attribute overrides the
 * nearer entity's value wins, while the boolean Ex flags are true if any level sets them. Plain
 * setters only replace a field, and the list and map getters hand out the live collections. equals
 * and hashCode cover most fields, sameDefinition is a looser match, and copyFrom fills this entity
 * from another.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.model.b.MethodAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ordering through compareTo goes by fully qualified name, so two entities with the same package
 * and class name sort as equal even when equals says they differ.
 */
public class Entity implements TypedComparable {

    /**
     * Property key strings. Within this class only IMPORTED, UNMAPPED_COLUMNS, GENERATE_DDL and
     * DB_VIEW are read, each as a key of the designSupport JSON object.
     */
    public static final String PACKAGE_NAME = "packageName";
    public static final String CLASS_NAME = "className";
    public static final String NAME = "name";
    public static final String DATA_STORE = "dataStore";
    public static final String TABLE = "table";
    public static final String PARENT_CLASS_NAME = "parentClassName";
    public static final String DISCRIMINATOR = "discriminator";
    public static final String UPDATABLE = "updatable";
    public static final String CREATABLE = "creatable";
    public static final String HAS_UUID = "hasUuid";
    public static final String SOFT_DELETE = "softDelete";
    public static final String VERSIONED = "versioned";
    public static final String REFERENCE = "reference";
    public static final String PARENT = "parent";
    public static final String COMP_KEY_TYPE = "compKeyType";
    public static final String PARENT_PACKAGE = "parentPackage";
    public static final String EMBEDDABLE = "embeddable";
    public static final String PERSISTENT_ENTITY = "persistentEntity";
    public static final String REPLACE_PARENT = "replaceParent";
    public static final String SYSTEM_LEVEL = "systemLevel";
    public static final String NAME_PATTERN = "namePattern";
    public static final String INHERITANCE_TYPE = "inheritanceType";
    public static final String DISCRIMINATOR_COLUMN_NAME = "discriminatorColumnName";
    public static final String DISCRIMINATOR_TYPE = "discriminatorType";
    public static final String PRIMARY_KEY_JOIN_COLUMN_NAME = "primaryKeyJoinColumnName";
    public static final String PRIMARY_KEY_REFERENCED_COLUMN_NAME = "primaryKeyReferencedColumnName";
    public static final String MAPPED_SUPERCLASS = "mappedSuperclass";
    public static final String ATTRIBUTES = "attributes";
    public static final String VIEWS = "views";
    public static final String FQN = "fqn";
    public static final String IMPORTED = "imported";
    public static final String UNMAPPED_COLUMNS = "unmappedColumns";
    public static final String GENERATE_DDL = "generateDdl";
    public static final String DB_VIEW = "dbView";

    /**
     * packageName starts null while className, name and table start empty. getFqn and
     * sameDefinition treat null and empty alike, but equals and hashCode do not.
     */
    protected volatile String packageName;
    protected volatile String className = "";
    protected volatile String name = "";
    protected volatile String table = "";
    protected volatile String parentClassName = "";
    protected volatile String parentPackage;

    // Single table inheritance
    protected volatile String discriminator = "";

    /**
     * Holds only the attributes declared on this entity; getInheritedAttributes and
     * getAllAttributes reach the ancestors' attributes through parent.
     */
    protected volatile List<EntityAttribute> attributes;
    protected volatile List<MethodDescriptor> methods;
    protected volatile boolean mappedSuperclass;
    protected volatile boolean persistentEntity;
    /**
     * nonPersistent and persistentEntity are set independently, and no setter keeps them opposite.
     * nonPersistent, metaClass, abstractClass, replaceParent and systemLevel are left out of
     * equals, sameDefinition and hashCode.
     */
    protected volatile boolean nonPersistent;
    protected volatile boolean updatable;
    protected volatile boolean creatable;
    protected volatile boolean hasUuid;
    protected volatile boolean softDelete;
    protected volatile boolean versioned;
    protected volatile boolean embeddable;
    protected volatile boolean replaceParent;
    protected volatile boolean systemLevel;
    protected volatile boolean metaClass;
    protected volatile boolean abstractClass;

    protected volatile InheritanceType inheritanceType;
    protected volatile String discriminatorColumnName;
    protected volatile DiscriminatorType discriminatorType;
    protected volatile String primaryKeyJoinColumnName = "";
    protected volatile String primaryKeyReferencedColumnName;

    protected volatile String reference = "";

    /**
     * The recursive lookups follow this link upward and stop only at an entity whose parent is
     * null, so the chain has to end there.
     */
    protected volatile Entity parent;
    private volatile AbstractModule module;

    protected volatile DataStore dataStore;
    protected volatile String source;
    protected volatile String namePattern;
    protected volatile List<EntityIndex> indexes;
    protected volatile List<EntityIndex> uniqueConstraints;
    protected volatile List<String> listeners;
    protected volatile List<View> views;
    protected volatile List<Enum> nestedEnums;

    /**
     * Maps an attribute name to a column name for this entity only. getAllAttributeOverrides
     * merges in the ancestors' maps, while findAttributeByColumn reads just this one. The map is
     * not part of equals or hashCode.
     */
    private LinkedHashMap<String, String> attributeOverrides;

    /**
     * Optional bag of design-time flags. Null means every flag reads as its default: not imported,
     * no unmapped columns, not a database view, and DDL generated.
     */
    private JSONObject designSupport;

    /**
     * Starts every collection empty so the getters return a list rather than null. Only a setter,
     * or copyFrom from a source holding null, can put null back.
     */
    public Entity() {
        this.attributes = new ArrayList<>();
        this.methods = new ArrayList<>();
        this.indexes = new ArrayList<>();
        this.uniqueConstraints = new ArrayList<>();
        this.views = new ArrayList<>();
        this.nestedEnums = new ArrayList<>();
        this.listeners = new ArrayList<>();
        this.attributeOverrides = new LinkedHashMap<>();
    }

    public Entity(String className, String packageName) {
        this();
        this.className = className;
        this.packageName = packageName;
    }

    /**
     * Builds a fresh list with the root ancestor first. If A is the parent of B and B the parent
     * of C, then C gets A's attributes followed by B's. An entity without a parent gets an empty
     * list. Same-named attributes from different levels are all kept.
     */
    public List<EntityAttribute> getInheritedAttributes() {
        List<EntityAttribute> inheritedAttributes = new ArrayList<>();

        if (parent == null) {
            return inheritedAttributes;
        }

        inheritedAttributes.addAll(parent.getInheritedAttributes());
        inheritedAttributes.addAll(parent.getAttributes());

        return inheritedAttributes;
    }

    /**
     * Scans in root-first order, so when two ancestors declare the same name, the one nearer the
     * root is returned. The whole inherited list is rebuilt on each call.
     */
    @Nullable
    public EntityAttribute findInheritedAttribute(String attributeName) {
        List<EntityAttribute> inheritedAttributes = getInheritedAttributes();

        for (EntityAttribute attribute : inheritedAttributes) {
            if (attributeName.equals(attribute.getName())) {
                return attribute;
            }
        }

        return null;
    }

    /**
     * Inherited attributes come first and the entity's own declared ones last. Nothing is
     * deduplicated, so a redeclared name appears twice.
     */
    public List<EntityAttribute> getAllAttributes() {
        List<EntityAttribute> allAttributes = new ArrayList<>(getInheritedAttributes());
        allAttributes.addAll(getAttributes());
        return allAttributes;
    }

    /**
     * Returns the live object, so edits made through it change what isImported, isDbView and the
     * other flag readers see.
     */
    @MethodAnnotation
    @Nullable
    public JSONObject getDesignSupport() {
        return designSupport;
    }

    public void setDesignSupport(JSONObject designSupport) {
        this.designSupport = designSupport;
    }

    /**
     * A missing key reads as false.
     */
    @MethodAnnotation
    public boolean isImported() {
        return designSupport != null && designSupport.optBoolean(IMPORTED);
    }

    /**
     * Keeps only the string entries of the UNMAPPED_COLUMNS array, in array order with duplicates
     * dropped. For example, ["id", 7, "Name"] with toUpperCase true gives {"ID", "NAME"}.
     * String.toUpperCase uses the default locale. When nothing is stored the method returns the
     * unmodifiable Collections.emptySet; otherwise it returns a new LinkedHashSet.
     */
    @MethodAnnotation
    public Set<String> getUnmappedColumns(boolean toUpperCase) {
        if (designSupport == null) {
            return Collections.emptySet();
        }

        // optJSONArray gives null when the key is missing or holds something other than an array,
        // and that case also yields the empty set.
        JSONArray unmappedColumns = designSupport.optJSONArray(UNMAPPED_COLUMNS);
        if (unmappedColumns == null) {
            return Collections.emptySet();
        }

        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < unmappedColumns.length(); i++) {
            Object val = unmappedColumns.opt(i);
            if (val instanceof String) {
                String name = (String) val;
                result.add(toUpperCase ? name.toUpperCase() : name);
            }
        }
        return result;
    }

    /**
     * A missing key reads as false.
     */
    public boolean isDbView() {
        return designSupport != null && designSupport.optBoolean(DB_VIEW, false);
    }

    /**
     * Only a true value is stored. Passing false removes the key, and does nothing at all when
     * there is no designSupport, so clearing the flag never creates the JSON object. Passing true
     * creates the object first if needed.
     */
    public void setDbView(boolean dbView) {
        if (this.designSupport != null && !dbView) {
            this.designSupport.remove(DB_VIEW);
        } else if (dbView) {
            if (designSupport == null) {
                designSupport = new JSONObject();
            }
            designSupport.put(DB_VIEW, true);
        }
    }

    /**
     * True only when DDL generation is on and the entity is not marked as a database view. With no
     * designSupport at all the result is true.
     */
    public boolean isGenerateDdlAndNotDbView() {
        return isGenerateDdl() && !isDbView();
    }

    /**
     * The default is true: both a null designSupport and a missing key mean DDL is generated.
     */
    public boolean isGenerateDdl() {
        return this.designSupport == null || this.designSupport.optBoolean(GENERATE_DDL, true);
    }

    /**
     * Works like setDbView with the default inverted. Only false is stored, true removes the key,
     * and true with no designSupport leaves the field null.
     */
    public void setGenerateDdl(boolean generateDdl) {
        if (this.designSupport != null && generateDdl) {
            this.designSupport.remove(GENERATE_DDL);
        } else if (!generateDdl) {
            if (designSupport == null) {
                designSupport = new JSONObject();
            }
            designSupport.put(GENERATE_DDL, false);
        }
    }

    public boolean isPersistentEntity() {
        return persistentEntity;
    }

    public void setPersistentEntity(boolean persistentEntity) {
        this.persistentEntity = persistentEntity;
    }

    public boolean isNonPersistent() {
        return nonPersistent;
    }

    public void setNonPersistent(boolean nonPersistent) {
        this.nonPersistent = nonPersistent;
    }

    public boolean isMappedSuperclass() {
        return mappedSuperclass;
    }

    public void setMappedSuperclass(boolean mappedSuperclass) {
        this.mappedSuperclass = mappedSuperclass;
    }

    public InheritanceType getInheritanceType() {
        return inheritanceType;
    }

    public void setInheritanceType(InheritanceType inheritanceType) {
        this.inheritanceType = inheritanceType;
    }

    public String getDiscriminatorColumnName() {
        return discriminatorColumnName;
    }

    public void setDiscriminatorColumnName(String discriminatorColumnName) {
        this.discriminatorColumnName = discriminatorColumnName;
    }

    public DiscriminatorType getDiscriminatorType() {
        return discriminatorType;
    }

    public void setDiscriminatorType(DiscriminatorType discriminatorType) {
        this.discriminatorType = discriminatorType;
    }

    /**
     * Returns the live map, not a copy; copyFrom is where a copy is made.
     */
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return attributeOverrides;
    }

    public void setAttributeOverrides(LinkedHashMap<String, String> attributeOverrides) {
        this.attributeOverrides = attributeOverrides;
    }

    public String getPrimaryKeyJoinColumnName() {
        return primaryKeyJoinColumnName;
    }

    public void setPrimaryKeyJoinColumnName(String primaryKeyJoinColumn) {
        this.primaryKeyJoinColumnName = primaryKeyJoinColumn;
    }

    public String getPrimaryKeyReferencedColumnName() {
        return primaryKeyReferencedColumnName;
    }

    public void setPrimaryKeyReferencedColumnName(String primaryKeyReferencedColumnName) {
        this.primaryKeyReferencedColumnName = primaryKeyReferencedColumnName;
    }

    @MethodAnnotation
    public List<String> getListeners() {
        return listeners;
    }

    public void setListeners(List<String> listeners) {
        this.listeners = listeners;
    }

    public List<EntityIndex> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<EntityIndex> indexes) {
        this.indexes = indexes;
    }

    public List<EntityIndex> getUniqueConstraints() {
        return uniqueConstraints;
    }

    public void setUniqueConstraints(List<EntityIndex> uniqueConstraints) {
        this.uniqueConstraints = uniqueConstraints;
    }

    @MethodAnnotation
    public List<View> getViews() {
        return views;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }

    @MethodAnnotation
    public List<Enum> getNestedEnums() {
        return nestedEnums;
    }

    public String getNamePattern() {
        return namePattern;
    }

    /**
     * Returns this entity's pattern if it is not blank, otherwise asks the parent, and so on up
     * the chain. For example, an own pattern of "  " with a parent pattern of "%s" gives "%s". If
     * no level has a non-blank pattern, the result is null.
     */
    @Nullable
    public String getNamePatternEx() {
        if (StringUtils.isNotBlank(namePattern)) {
            return namePattern;
        }
        return parent == null ? null : parent.getNamePatternEx();
    }

    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }

    public boolean isEmbeddable() {
        return embeddable;
    }

    public void setEmbeddable(boolean embeddable) {
        this.embeddable = embeddable;
    }

    public boolean isReplaceParent() {
        return replaceParent;
    }

    public void setReplaceParent(boolean replaceParent) {
        this.replaceParent = replaceParent;
    }

    /**
     * Returns the first method in declaration order whose name equals methodName. Parameters are
     * not compared, so among overloads only the first is found. Objects.equals lets a null name
     * match a method whose name is null.
     */
    @Nullable
    public MethodDescriptor findMethod(String methodName) {
        return this.methods.stream()
                .filter(m -> Objects.equals(methodName, m.getName()))
                .findFirst().orElse(null);
    }

    /**
     * Checks only that methods named equals and hashCode are declared on this entity itself,
     * whatever their parameters; the ancestors' methods are not looked at.
     */
    public boolean hasEqualsAndHashCode() {
        MethodDescriptor equals = findMethod("equals");
        MethodDescriptor hashCode = findMethod("hashCode");

        return equals != null && hashCode != null;
    }

    public List<MethodDescriptor> getMethods() {
        return methods;
    }

    /**
     * Joins with a dot only when both parts are non-empty; otherwise it returns className as it
     * is. For example, "com.acme" and "Order" give "com.acme.Order", a null package gives "Order",
     * and an empty class name gives "".
     */
    @Override
    public String getFqn() {
        return Strings.isNullOrEmpty(packageName) || Strings.isNullOrEmpty(className) ? className : packageName + "." + className;
    }

    public String getParentPackage() {
        return parentPackage;
    }

    public void setParentPackage(String parentPackage) {
        this.parentPackage = parentPackage;
    }

    @Nullable
    public Entity getParent() {
        return parent;
    }

    public void setParent(Entity parent) {
        this.parent = parent;
    }

    public AbstractModule getModule() {
        return module;
    }

    public void setModule(AbstractModule module) {
        this.module = module;
    }

    /**
     * Null when no data store is set; otherwise the store's own name.
     */
    @Nullable
    public String getDataStoreName() {
        return dataStore == null ? null : dataStore.getName();
    }

    @Nullable
    public DataStore getDataStore() {
        return dataStore;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Uses EntitySchemaHelper to find the id attribute and returns its type only when that type is
     * an Entity marked embeddable. A plain id, a type that is not an Entity, or a missing id
     * attribute all yield null.
     */
    @Nullable
    public Entity getCompKeyType() {
        EntityAttribute idAttribute = EntitySchemaHelper.findIdAttribute(this);
        if (idAttribute != null && idAttribute.getType() instanceof Entity) {
            Entity entity = (Entity) idAttribute.getType();
            return entity.isEmbeddable() ? entity : null;
        }
        return null;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * The label is just the simple class name, without the package.
     */
    @Override
    public String getLabel() {
        return className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTable() {
        return this.table;
    }

    /**
     * Each of these table forms passes the raw table to ColumnNames. getClearTable and
     * getDdlManipulationTable call the same method and differ only in the boolean flag.
     */
    public String getClearValidTable() {
        return ColumnNames.clearValid(this.table);
    }

    public String getClearTable() {
        return ColumnNames.clear(this.table, true);
    }

    public String getDdlManipulationTable() {
        return ColumnNames.clear(this.table, false);
    }

    public boolean matchesTable(String tableName) {
        return ColumnNames.matches(this.table, tableName);
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getParentClassName() {
        return parentClassName;
    }

    public void setParentClassName(String parentClassName) {
        this.parentClassName = parentClassName;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }

    public boolean isAbstractClass() {
        return abstractClass;
    }

    public void setAbstractClass(boolean abstractClass) {
        this.abstractClass = abstractClass;
    }

    /**
     * Searches the entity's own attributes, or inherited then own ones when inherited is true, and
     * returns the first hit. An override on this entity replaces the attribute's own column: the
     * attribute matches only if the override equals column ignoring case, and matchesColumn is
     * then not tried. For example, an override "CUST_ID" for attribute customer makes a lookup of
     * "cust_id" return customer. Ancestors' overrides are not consulted here, unlike in
     * getAttributeColumn.
     */
    @Nullable
    public EntityAttribute findAttributeByColumn(@Nonnull String column, boolean inherited) {
        List<EntityAttribute> attributes = inherited ? getAllAttributes() : getAttributes();
        for (EntityAttribute attr : attributes) {
            String columnOverride = getAttributeOverrides().get(attr.getName());
            if (columnOverride != null) {
                if (column.equalsIgnoreCase(columnOverride)) {
                    return attr;
                }
            } else if (attr.matchesColumn(column)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Looks at declared attributes only and returns the first match in list order. The name is
     * checked with Assert.notNull before the loop.
     */
    @Nullable
    public EntityAttribute findDeclaredAttribute(String attributeName) {
        Assert.notNull(attributeName, "Null attribute name");
        for (EntityAttribute attribute : attributes) {
            if (attributeName.equals(attribute.getName())) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * A declared attribute shadows any inherited one of the same name. Only when none is declared
     * are the ancestors searched, root first.
     */
    @Nullable
    public EntityAttribute findAttribute(String attributeName) {
        EntityAttribute declaredAttribute = findDeclaredAttribute(attributeName);
        if (declaredAttribute == null) {
            List<EntityAttribute> inheritedAttributes = getInheritedAttributes();
            for (EntityAttribute attribute : inheritedAttributes) {
                if (attributeName.equals(attribute.getName())) {
                    return attribute;
                }
            }
        }
        return declaredAttribute;
    }

    public List<EntityAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Skips an attribute only when it is transient and not flagged to create a field. A transient
     * attribute with createField is kept, and every non-transient one is kept. The result is a new
     * list in declared order.
     */
    public List<EntityAttribute> getAttributesWithField() {
        List<EntityAttribute> attrs = new ArrayList<>();
        for (EntityAttribute attribute : attributes) {
            if (attribute.isTransient() && !attribute.isCreateField()) {
                continue;
            }

            attrs.add(attribute);
        }
        return attrs;
    }

    public void setAttributes(List<EntityAttribute> attributes) {
        this.attributes = attributes;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public boolean isCreatable() {
        return creatable;
    }

    public void setCreatable(boolean creatable) {
        this.creatable = creatable;
    }

    public boolean isHasUuid() {
        return hasUuid;
    }

    public void setHasUuid(boolean hasUuid) {
        this.hasUuid = hasUuid;
    }

    /**
     * Compares with equals, not identity, and walks up one level per call. Because the walk ends
     * at a null parent, hasAncestor(null) returns true for every entity. An entity is not its own
     * ancestor unless it equals its parent.
     */
    public boolean hasAncestor(Entity entity) {
        Entity parent = getParent();
        return Objects.equals(entity, parent) ||
                parent != null && parent.hasAncestor(entity);
    }

    /**
     * Each Ex flag is true when this entity or any ancestor sets it, so a subclass cannot switch
     * off a flag set higher up. For example, if the parent is updatable and the child is not,
     * child.isUpdatableEx() is true while child.isUpdatable() is false.
     */
    public boolean isUpdatableEx() {
        return this.updatable || this.parent != null && parent.isUpdatableEx();
    }

    public boolean isCreatableEx() {
        return this.creatable || this.parent != null && parent.isCreatableEx();
    }

    public boolean isHasUuidEx() {
        return this.hasUuid || this.parent != null && parent.isHasUuidEx();
    }

    public boolean isSoftDeleteEx() {
        return this.softDelete || this.parent != null && parent.isSoftDeleteEx();
    }

    public boolean isVersionedEx() {
        return this.versioned || this.parent != null && parent.isVersionedEx();
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    public void setSoftDelete(boolean softDelete) {
        this.softDelete = softDelete;
    }

    public boolean isVersioned() {
        return versioned;
    }

    public void setVersioned(boolean versioned) {
        this.versioned = versioned;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean isMetaClass() {
        return metaClass;
    }

    public void setMetaClass(boolean metaClass) {
        this.metaClass = metaClass;
    }

    public boolean isSystemLevel() {
        return systemLevel;
    }

    public void setSystemLevel(boolean systemLevel) {
        this.systemLevel = systemLevel;
    }

    /**
     * Resolves the column in this order. First, an override from this entity or an ancestor,
     * returned as stored. Next, the attribute's own non-blank column in its DDL form. Next, for an
     * embedded id, the DDL forms of the embeddable's columns joined with ", ", such as "ORDER_ID,
     * LINE_NO". Otherwise, null. The embedded-id branch casts the attribute type to Entity, so
     * that type has to be an Entity. An embeddable with no columned attributes gives "".
     */
    public String getAttributeColumn(EntityAttribute attribute) {
        LinkedHashMap<String, String> allAttributeOverrides = getAllAttributeOverrides();
        String column = allAttributeOverrides.get(attribute.getName());
        if (column != null) {
            return column;
        }
        if (StringUtils.isNotBlank(attribute.getColumn())) {
            return attribute.getDdlManipulationColumn();
        }
        if (attribute.isId() && attribute.isEmbedded()) {
            List<String> columns = ((Entity) attribute.getType()).getAttributes().stream()
                    .filter(attr -> StringUtils.isNotBlank(attr.getColumn()))
                    .map(EntityAttribute::getDdlManipulationColumn)
                    .collect(Collectors.toList());
            return Joiner.on(", ").join(columns);
        }
        return null;
    }

    /**
     * Starts from this entity's own overrides, then adds each ancestor's entries whose keys are
     * not yet present, so the nearer entity wins. For example, a child with {amount: AMT} and a
     * parent with {amount: TOTAL, code: CD} give {amount: AMT, code: CD}, with the child's own
     * keys first. The result is a new map, so editing it leaves the entities unchanged.
     */
    public LinkedHashMap<String, String> getAllAttributeOverrides() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>(getAttributeOverrides());

        Entity parent = getParent();
        while (parent != null) {
            LinkedHashMap<String, String> parentAttributeOverrides = parent.getAttributeOverrides();
            for (Map.Entry<String, String> e : parentAttributeOverrides.entrySet()) {
                if (!map.containsKey(e.getKey())) {
                    map.put(e.getKey(), e.getValue());
                }
            }
            parent = parent.getParent();
        }

        return map;
    }

    /**
     * Attributes, methods and nested enums are copied element by element. Indexes and unique
     * constraints are rebuilt as new EntityIndex objects over the source's attribute collections.
     * Views, designSupport, parent, module and dataStore are shared by reference. Because
     * designSupport is shared, setDbView or setGenerateDdl on either entity changes both. A null
     * list on the source stays null here.
     */
    public Entity copyFrom(Entity ci) {
        this.setName(ci.getName());
        this.setClassName(ci.getClassName());
        this.setDiscriminator(ci.getDiscriminator());
        this.setPackageName(ci.getPackageName());
        this.setParentClassName(ci.getParentClassName());
        this.setReference(ci.getReference());
        this.setDataStore(ci.getDataStore());
        this.setTable(ci.getTable());
        this.setSource(ci.getSource());
        this.setModule(ci.getModule());
        // The parent is the same object as the source's, so inherited lookups on the copy walk the
        // source's ancestors.
        this.setParent(ci.getParent());
        this.setReplaceParent(ci.isReplaceParent());
        this.setParentPackage(ci.getParentPackage());
        this.setDiscriminatorColumnName(ci.getDiscriminatorColumnName());
        this.setDiscriminatorType(ci.getDiscriminatorType());
        this.setPrimaryKeyJoinColumnName(ci.getPrimaryKeyJoinColumnName());
        this.setPrimaryKeyReferencedColumnName(ci.getPrimaryKeyReferencedColumnName());
        this.setInheritanceType(ci.getInheritanceType());
        this.setNamePattern(ci.getNamePattern());
        this.setPersistentEntity(ci.isPersistentEntity());
        this.setNonPersistent(ci.isNonPersistent());
        this.setUpdatable(ci.isUpdatable());
        this.setCreatable(ci.isCreatable());
        this.setHasUuid(ci.isHasUuid());
        this.setSoftDelete(ci.isSoftDelete());
        this.setVersioned(ci.isVersioned());
        this.setEmbeddable(ci.isEmbeddable());
        this.setMappedSuperclass(ci.isMappedSuperclass());
        this.setMetaClass(ci.isMetaClass());
        this.setSystemLevel(ci.isSystemLevel());
        this.setAbstractClass(ci.isAbstractClass());
        // A new map, so later override edits on either entity stay separate.
        this.setAttributeOverrides(new LinkedHashMap<>(ci.getAttributeOverrides()));
        this.setDesignSupport(ci.getDesignSupport());
        if (ci.getAttributes() == null) {
            this.attributes = null;
        } else {
            // Sizing at twice the count only presizes the list. Each element is a new
            // EntityAttribute built from the source attribute.
            this.attributes = new ArrayList<>(ci.getAttributes().size() * 2);
            for (EntityAttribute attr : ci.getAttributes()) {
                this.attributes.add(new EntityAttribute(attr));
            }
        }
        if (ci.getMethods() == null) {
            this.methods = null;
        } else {
            this.methods = new ArrayList<>(ci.getMethods().size() * 2);
            for (MethodDescriptor m : ci.getMethods()) {
                this.methods.add(new MethodDescriptor(m));
            }
        }
        if (ci.getIndexes() == null) {
            this.indexes = null;
        } else {
            this.indexes = new ArrayList<>();
            for (EntityIndex index : ci.getIndexes()) {
                this.indexes.add(new EntityIndex(index.getName(), index.getAttributes(), index.isUnique()));
            }
        }
        if (ci.getUniqueConstraints() == null) {
            this.uniqueConstraints = null;
        } else {
            this.uniqueConstraints = new ArrayList<>();
            for (EntityIndex uniqueConstraint : ci.getUniqueConstraints()) {
                this.uniqueConstraints.add(new EntityIndex(uniqueConstraint.getName(), uniqueConstraint.getAttributes(), uniqueConstraint.isUnique()));
            }
        }
        if (ci.getListeners() == null) {
            this.listeners = null;
        } else {
            // Listeners get a new list holding the same strings, so adding or removing a listener
            // on one entity leaves the other unchanged.
            this.listeners = new ArrayList<>();
            for (String listener : ci.getListeners()) {
                this.listeners.add(listener);
            }
        }
        this.views = ci.getViews();
        if (ci.getNestedEnums() == null) {
            this.nestedEnums = null;
        } else {
            this.nestedEnums = new ArrayList<>(ci.getNestedEnums().size() * 2);
            for (Enum ne : ci.getNestedEnums()) {
                this.nestedEnums.add(new Enum(ne));
            }
        }
        // Returns this so the call can follow a constructor, as in new Entity().copyFrom(source).
        return this;
    }

    @Override
    public String getReference() {
        return this.reference;
    }

    /**
     * Name and class both empty give "unnamed". Only a class of "Order" gives "Order". Class
     * "Order" with name "app_Order" gives "Order [app_Order]". A name with a null class gives "
     * [app_Order]".
     */
    @Override
    public String toString() {
        if (Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(className)) {
            return "unnamed";
        }
        if (Strings.isNullOrEmpty(name)) {
            return className;
        }
        return Strings.nullToEmpty(className) + " [" + Strings.nullToEmpty(name) + "]";
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain Entity.
     * Flags, names, table and key columns are compared; the two enum settings are compared by
     * identity. The attribute, listener, method and nested enum lists are compared in order.
     * Module, dataStore and parent are compared by equals, which makes the comparison recurse up
     * the parent chain. Indexes, unique constraints, views, attribute overrides and designSupport
     * are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Entity that = (Entity) o;

        if (embeddable != that.embeddable) {
            return false;
        }
        if (mappedSuperclass != that.mappedSuperclass) {
            return false;
        }
        if (persistentEntity != that.persistentEntity) {
            return false;
        }
        if (softDelete != that.softDelete) {
            return false;
        }
        if (updatable != that.updatable) {
            return false;
        }
        if (creatable != that.creatable) {
            return false;
        }
        if (hasUuid != that.hasUuid) {
            return false;
        }
        if (versioned != that.versioned) {
            return false;
        }
        if (attributes != null ? !attributes.equals(that.attributes) : that.attributes != null) {
            return false;
        }
        if (listeners != null ? !listeners.equals(that.listeners) : that.listeners != null) {
            return false;
        }
        if (className != null ? !className.equals(that.className) : that.className != null) {
            return false;
        }
        if (discriminator != null ? !discriminator.equals(that.discriminator) : that.discriminator != null) {
            return false;
        }
        if (discriminatorColumnName != null ? !discriminatorColumnName.equals(that.discriminatorColumnName) : that.discriminatorColumnName != null) {
            return false;
        }
        if (discriminatorType != that.discriminatorType) {
            return false;
        }
        if (inheritanceType != that.inheritanceType) {
            return false;
        }
        if (methods != null ? !methods.equals(that.methods) : that.methods != null) {
            return false;
        }
        if (module != null ? !module.equals(that.module) : that.module != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (dataStore != null ? !dataStore.equals(that.dataStore) : that.dataStore != null) {
            return false;
        }
        if (namePattern != null ? !namePattern.equals(that.namePattern) : that.namePattern != null) {
            return false;
        }
        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null) {
            return false;
        }
        if (parent != null ? !parent.equals(that.parent) : that.parent != null) {
            return false;
        }
        if (parentClassName != null ? !parentClassName.equals(that.parentClassName) : that.parentClassName != null) {
            return false;
        }
        if (parentPackage != null ? !parentPackage.equals(that.parentPackage) : that.parentPackage != null) {
            return false;
        }
        if (primaryKeyJoinColumnName != null ? !primaryKeyJoinColumnName.equals(that.primaryKeyJoinColumnName) : that.primaryKeyJoinColumnName != null) {
            return false;
        }
        if (primaryKeyReferencedColumnName != null ? !primaryKeyReferencedColumnName.equals(that.primaryKeyReferencedColumnName) : that.primaryKeyReferencedColumnName != null) {
            return false;
        }
        if (reference != null ? !reference.equals(that.reference) : that.reference != null) {
            return false;
        }
        if (source != null ? !source.equals(that.source) : that.source != null) {
            return false;
        }
        if (table != null ? !table.equals(that.table) : that.table != null) {
            return false;
        }
        if (nestedEnums != null ? !nestedEnums.equals(that.nestedEnums) : that.nestedEnums != null) {
            return false;
        }

        return true;
    }

    /**
     * True for null or empty; this lets sameDefinition treat the two alike.
     */
    private boolean isEmptyCollection(Collection<?> c) {
        return c == null || c.size() == 0;
    }

    /**
     * Returns {@code true} if the object definition is same comparing to the current one.
     * Null and empty collections, as well as null and empty strings, are treated as equal.
     * Listeners are not compared.
     *
     * @param o object to compare
     * @return {@code true} if the object definition is same comparing to the current one
     */
    public boolean sameDefinition(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Entity that = (Entity) o;

        if (embeddable != that.embeddable) {
            return false;
        }
        if (mappedSuperclass != that.mappedSuperclass) {
            return false;
        }
        if (persistentEntity != that.persistentEntity) {
            return false;
        }
        if (softDelete != that.softDelete) {
            return false;
        }
        if (updatable != that.updatable) {
            return false;
        }
        if (creatable != that.creatable) {
            return false;
        }
        if (hasUuid != that.hasUuid) {
            return false;
        }
        if (versioned != that.versioned) {
            return false;
        }
        if (!(isEmptyCollection(attributes) ? isEmptyCollection(that.attributes) : attributes.equals(that.attributes))) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(className) ? Strings.isNullOrEmpty(that.className) : className.equals(that.className))) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(discriminator) ? Strings.isNullOrEmpty(that.discriminator) : discriminator.equals(that.discriminator))) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(discriminatorColumnName) ? Strings.isNullOrEmpty(that.discriminatorColumnName) : discriminatorColumnName.equals(that.discriminatorColumnName))) {
            return false;
        }
        if (discriminatorType != that.discriminatorType) {
            return false;
        }
        if (inheritanceType != that.inheritanceType) {
            return false;
        }
        if (!(isEmptyCollection(methods) ? isEmptyCollection(that.methods) : methods.equals(that.methods))) {
            return false;
        }
        if (module != null ? !module.equals(that.module) : that.module != null) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(name) ? Strings.isNullOrEmpty(that.name) : name.equals(that.name))) {
            return false;
        }
        if (dataStore != null ? !dataStore.equals(that.dataStore) : that.dataStore != null) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(namePattern) ? Strings.isNullOrEmpty(that.namePattern) : namePattern.equals(that.namePattern))) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(packageName) ? Strings.isNullOrEmpty(that.packageName) : packageName.equals(that.packageName))) {
            return false;
        }
        if (parent != null ? !parent.equals(that.parent) : that.parent != null) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(parentClassName) ? Strings.isNullOrEmpty(that.parentClassName) : parentClassName.equals(that.parentClassName))) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(parentPackage) ? Strings.isNullOrEmpty(that.parentPackage) : parentPackage.equals(that.parentPackage))) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(primaryKeyJoinColumnName) ? Strings.isNullOrEmpty(that.primaryKeyJoinColumnName) : primaryKeyJoinColumnName.equals(that.primaryKeyJoinColumnName))) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(primaryKeyReferencedColumnName) ? Strings.isNullOrEmpty(that.primaryKeyReferencedColumnName) : primaryKeyReferencedColumnName.equals(that.primaryKeyReferencedColumnName))) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(reference) ? Strings.isNullOrEmpty(that.reference) : reference.equals(that.reference))) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(source) ? Strings.isNullOrEmpty(that.source) : source.equals(that.source))) {
            return false;
        }
        if (!(Strings.isNullOrEmpty(table) ? Strings.isNullOrEmpty(that.table) : table.equals(that.table))) {
            return false;
        }
        if (!(isEmptyCollection(nestedEnums) ? isEmptyCollection(that.nestedEnums) : nestedEnums.equals(that.nestedEnums))) {
            return false;
        }

        return true;
    }

    /**
     * Mixes in every field that equals compares except parent, multiplying by 31 at each step, so
     * equal entities hash alike. The fields are mutable, so changing one while the entity is a
     * hash key or set member leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        int result = (mappedSuperclass ? 1 : 0);
        result = 31 * result + (persistentEntity ? 1 : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (dataStore != null ? dataStore.hashCode() : 0);
        result = 31 * result + (table != null ? table.hashCode() : 0);
        result = 31 * result + (parentClassName != null ? parentClassName.hashCode() : 0);
        result = 31 * result + (parentPackage != null ? parentPackage.hashCode() : 0);
        result = 31 * result + (discriminator != null ? discriminator.hashCode() : 0);
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        result = 31 * result + (listeners != null ? listeners.hashCode() : 0);
        result = 31 * result + (methods != null ? methods.hashCode() : 0);
        result = 31 * result + (updatable ? 1 : 0);
        result = 31 * result + (creatable ? 1 : 0);
        result = 31 * result + (hasUuid ? 1 : 0);
        result = 31 * result + (softDelete ? 1 : 0);
        result = 31 * result + (versioned ? 1 : 0);
        result = 31 * result + (embeddable ? 1 : 0);
        result = 31 * result + (inheritanceType != null ? inheritanceType.hashCode() : 0);
        result = 31 * result + (discriminatorColumnName != null ? discriminatorColumnName.hashCode() : 0);
        result = 31 * result + (discriminatorType != null ? discriminatorType.hashCode() : 0);
        result = 31 * result + (primaryKeyJoinColumnName != null ? primaryKeyJoinColumnName.hashCode() : 0);
        result = 31 * result + (primaryKeyReferencedColumnName != null ? primaryKeyReferencedColumnName.hashCode() : 0);
        result = 31 * result + (reference != null ? reference.hashCode() : 0);
        result = 31 * result + (module != null ? module.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (namePattern != null ? namePattern.hashCode() : 0);
        result = 31 * result + (nestedEnums != null ? nestedEnums.hashCode() : 0);
        return result;
    }

    /**
     * ObjectUtils.compare from commons-lang orders a null name before any non-null one and
     * otherwise compares the strings, so "com.a.B" sorts before "com.a.C".
     */
    public int compareByFqn(ClassInfo ci) {
        return ObjectUtils.compare(this.getFqn(), ci.getFqn());
    }

    /**
     * Returns the last view in list order whose name equals the given one, or null. A null name
     * matches nothing, and "" matches views without a name.
     */
    @Nullable
    public View getLastView(String name) {
        List<View> viewsByName = getViewsByName(name);
        return viewsByName.isEmpty() ? null : viewsByName.get(viewsByName.size() - 1);
    }

    /**
     * Builds a new list on each call, so callers can remove from it without touching views. A view
     * with a null name is compared as "".
     */
    private List<View> getViewsByName(String name) {
        return views.stream()
                .filter(v -> Strings.nullToEmpty(v.getName()).equals(name))
                .collect(Collectors.toList());
    }

    /**
     * Collects the views with this name and drops currentView. It then scans from the end down to
     * index 1 for a view whose config equals the current one. If one is found at i, the view at i
     * - 1 is returned; otherwise the last remaining view is returned. Index 0 is never compared.
     * For example, [A cfg1, B cfg2, C cfg1, current cfg1] reduces to [A, B, C]; C matches at index
     * 2, so B is returned. With no match the result would be C, and with only current present the
     * result is null.
     */
    @Nullable
    public View getPreviousView(String name, View currentView) {
        List<View> viewsByName = getViewsByName(name);
        // Removes by equals and only the first match; if currentView is not in the list, nothing
        // is removed.
        viewsByName.remove(currentView);
        if (viewsByName.isEmpty()) {
            return null;
        }
        int idx = viewsByName.size() - 1;
        // Once two or more views remain, currentView must be non-null and each scanned view needs
        // a non-null config, since getViewConfig().equals is called on them.
        for (int i = idx; i > 0; i--) {
            View view = viewsByName.get(i);

            if (view.getViewConfig().equals(currentView.getViewConfig())) {
                idx = i - 1;
                break;
            }
        }

        return viewsByName.get(idx);
    }

    /**
     * Linear search by fully qualified name. An enum with a null fqn matches "", and a null
     * argument matches nothing.
     */
    @Nullable
    public Enum findNestedEnum(String fqn) {
        for (Enum ne : nestedEnums) {
            if (Strings.nullToEmpty(ne.getFqn()).equals(fqn)) {
                return ne;
            }
        }
        return null;
    }

    /**
     * Delegates to compareByFqn after a cast, so an argument that is not a ClassInfo throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByFqn((ClassInfo) o);
    }

    /**
     * Each discriminator kind carries the ClassInfo of its value type, and getDefault gives
     * STRING. The entity's discriminatorType field starts null, so this default is not applied
     * automatically.
     */
    public enum DiscriminatorType {
        STRING(Datatypes.BasicDatatype.String),
        CHAR(TextDatatype.CHAR),
        INTEGER(Datatypes.BasicDatatype.Integer);

        public static DiscriminatorType getDefault() {
            return STRING;
        }

        DiscriminatorType(ClassInfo datatype) {
            this.datatype = datatype;
        }

        private ClassInfo datatype;

        /**
         * Reads the class name from the stored datatype.
         */
        public String getClassname() {
            return datatype.getClassName();
        }

        public ClassInfo getDatatype() {
            return datatype;
        }
    }

    /**
     * getDefault gives SINGLE_TABLE, but the entity's inheritanceType field starts null and
     * nothing here sets it to this default.
     */
    public enum InheritanceType {
        SINGLE_TABLE,
        TABLE_PER_CLASS,
        JOINED;

        public static InheritanceType getDefault() {
            return SINGLE_TABLE;
        }
    }
}
