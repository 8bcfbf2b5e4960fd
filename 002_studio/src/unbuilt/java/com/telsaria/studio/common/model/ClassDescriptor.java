/*
 * Holds the design-time description of an entity class: its names, table mapping, inheritance
 * settings, behaviour flags, and lists of attributes, methods, indexes, listeners, views and
 * nested enums. Several queries walk the parent chain set through setParent: inherited attributes,
 * the name pattern, the *Ex flags, ancestor checks and the merged attribute-to-column overrides. A
 * separate JSON object, designSupport, stores the generateDdl, dbView, imported and
 * unmappedColumns settings, and a missing object or key means the default value. copyFrom rebuilds
 * most lists from another descriptor. equals compares field by field, including the parent chain,
 * while isSameAs also treats null and empty strings or collections as equal.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.EntityModelUtils;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.model.annotation.Exported;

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

public class ClassDescriptor implements ClassType {

    /**
     * Property name constants. None of the constants in this first block is read anywhere inside
     * this class.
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

    public static final String DISCRIMINATOR_KEY = "DTYPE";
    /**
     * Of this block, IMPORTED, UNMAPPED_COLUMNS, GENERATE_DDL and DB_VIEW are used here as keys in
     * designSupport.
     */
    public static final String FQN = "fqn";
    public static final String IMPORTED = "imported";
    public static final String UNMAPPED_COLUMNS = "unmappedColumns";
    public static final String GENERATE_DDL = "generateDdl";
    public static final String DB_VIEW = "dbView";

    /**
     * Fields are volatile, so a single read or write of a reference or flag is seen by other
     * threads. That guarantee does not cover the contents of the lists and maps the fields point
     * to, or any update made of several steps. The String fields start as "" except packageName,
     * parentPackage, discriminatorColumnName, primaryKeyReferencedColumnName, source and
     * namePattern, which start as null.
     */
    protected volatile String packageName;
    protected volatile String className = "";
    protected volatile String name = "";
    protected volatile String table = "";
    protected volatile String parentClassName = "";
    protected volatile String parentPackage;
    protected volatile String discriminator = "";
    /**
     * Only the attributes declared on this class. Inherited ones are collected from the parent
     * chain on each request.
     */
    protected volatile List<Attribute> attributes;
    protected volatile List<EntityMethod> methods;
    protected volatile boolean mappedSuperclass;

    protected volatile boolean persistentEntity;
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

    /**
     * Starts as "", so getReference never returns null unless a caller sets it to null.
     */
    protected volatile String reference = "";

    /**
     * The descriptor this one inherits attributes, overrides, name pattern and *Ex flags from.
     * Every recursive walk stops at a null parent, so the chain must end in null.
     */
    protected volatile ClassDescriptor parent;
    private volatile Module module;
    protected volatile DataStore2 dataStore;
    protected volatile String source;
    protected volatile String namePattern;
    protected volatile List<Index> indexes;
    protected volatile List<Index> uniqueConstraints;
    protected volatile List<String> listeners;
    protected volatile List<View> views;
    protected volatile List<EnumType> nestedEnums;
    /**
     * Maps attribute name to column name. Insertion order is kept. findAttributeByColumnName
     * consults it before the attribute's own column, and getAttributeColumn uses its merged form
     * from getAllAttributeOverrides.
     */
    private LinkedHashMap<String, String> attributeOverrides;

    /**
     * A null value means every setting has its default: generateDdl true, dbView false, not
     * imported, no unmapped columns.
     */
    private JSONObject designSupport;

    /**
     * Starts every collection empty, so the getters return non-null lists until a setter or
     * copyFrom stores null.
     */
    public ClassDescriptor() {
        attributes = new ArrayList<>();
        methods = new ArrayList<>();
        indexes = new ArrayList<>();
        uniqueConstraints = new ArrayList<>();
        views = new ArrayList<>();
        nestedEnums = new ArrayList<>();
        listeners = new ArrayList<>();
        attributeOverrides = new LinkedHashMap<>();
    }

    /**
     * Only the class and package names are set. Every other field keeps the defaults from the
     * no-argument constructor.
     */
    public ClassDescriptor(String className, String packageName) {
        this();
        this.className = className;
        this.packageName = packageName;
    }


    /**
     * Builds a new list on each call, recursing up to the root first so that ancestors come in
     * order from the root down. For C extends B extends A, the result is A's attributes followed
     * by B's. The class's own attributes are never included.
     */
    public List<Attribute> getInheritedAttributes() {
        List<Attribute> result = new ArrayList<>();
        if (parent == null) {
            return result;
        } else {
            result.addAll(parent.getInheritedAttributes());
            result.addAll(parent.getAttributes());
            return result;
        }
    }

    @Nullable
    public Attribute findInheritedAttribute(String attrName) {
        // Because getInheritedAttributes lists the root first, the most distant ancestor's
        // attribute wins when several ancestors declare the same name. A null attrName throws
        // NullPointerException from equals.
        for (Attribute attribute : getInheritedAttributes()) {
            if (attrName.equals(attribute.getName())) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Inherited attributes come first, then the class's own. A name declared both in an ancestor
     * and here appears twice in the result.
     */
    public List<Attribute> getAllAttributes() {
        List<Attribute> result = new ArrayList<>(getInheritedAttributes());
        result.addAll(getAttributes());
        return result;
    }

    @Exported
    @Nullable
    public JSONObject getDesignSupport() {
        return designSupport;
    }

    public void setDesignSupport(JSONObject designSupport) {
        this.designSupport = designSupport;
    }

    @Exported
    public boolean isImported() {
        // optBoolean yields false for a missing key, so this is true only when designSupport
        // explicitly holds imported = true.
        return designSupport != null && designSupport.optBoolean(IMPORTED);
    }

    @Exported
    public Set<String> getUnmappedColumns(boolean upperCase) {
        if (designSupport == null) {
            return Collections.emptySet();
        }
        JSONArray jArray = designSupport.optJSONArray(UNMAPPED_COLUMNS);
        if (jArray == null) {
            return Collections.emptySet();
        }

        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < jArray.length(); i++) {
            Object value = jArray.opt(i);
            if (value instanceof String) {
                String columnName = (String) value;
                result.add(upperCase ? columnName.toUpperCase() : columnName);
            }
        }
        return result;
    }

    public boolean isDbView() {
        // Defaults to false when designSupport is null or has no dbView key.
        return designSupport != null && designSupport.optBoolean(DB_VIEW, false);
    }

    /**
     * Stores the key only while it differs from the default false. Passing false removes it.
     * Passing true creates designSupport on demand. Passing false with no designSupport object
     * does nothing.
     */
    public void setDbView(boolean dbView) {
        if (designSupport != null && !dbView) {
            designSupport.remove(DB_VIEW);
        } else if (dbView) {
            if (designSupport == null) {
                designSupport = new JSONObject();
            }
            designSupport.put(DB_VIEW, true);
        }
    }

    /**
     * True for a class whose DDL is generated, unless it is marked as a database view. With both
     * settings at their defaults, this is true.
     */
    public boolean isGenerateDdlAndNotDbView() {
        return isGenerateDdl() && !isDbView();
    }

    public boolean isGenerateDdl() {
        // A missing object or key counts as true, so only an explicit false disables DDL
        // generation.
        return designSupport == null
                || designSupport.optBoolean(GENERATE_DDL, true);
    }

    /**
     * Mirrors setDbView with the opposite default: true removes the key, false writes generateDdl
     * = false, creating designSupport if needed.
     */
    public void setGenerateDdl(boolean generateDdl) {
        if (designSupport != null && generateDdl) {
            designSupport.remove(GENERATE_DDL);
        } else if (!generateDdl) { // another value is default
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
     * Returns the live map, so callers that modify it change this descriptor's overrides directly.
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

    public void setPrimaryKeyJoinColumnName(String primaryKeyJoinColumnName) {
        this.primaryKeyJoinColumnName = primaryKeyJoinColumnName;
    }

    public String getPrimaryKeyReferencedColumnName() {
        return primaryKeyReferencedColumnName;
    }

    public void setPrimaryKeyReferencedColumnName(String primaryKeyReferencedColumnName) {
        this.primaryKeyReferencedColumnName = primaryKeyReferencedColumnName;
    }

    @Exported
    public List<String> getListeners() {
        return listeners;
    }

    public void setListeners(List<String> listeners) {
        this.listeners = listeners;
    }

    public List<Index> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<Index> indexes) {
        this.indexes = indexes;
    }

    public List<Index> getUniqueConstraints() {
        return uniqueConstraints;
    }

    public void setUniqueConstraints(List<Index> uniqueConstraints) {
        this.uniqueConstraints = uniqueConstraints;
    }

    @Exported
    public List<View> getViews() {
        return views;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }

    @Exported
    public List<EnumType> getNestedEnums() {
        return nestedEnums;
    }

    public String getNamePattern() {
        return namePattern;
    }

    /**
     * A blank pattern counts as unset, and the lookup moves up the chain. For example, an own
     * pattern of "  " with a parent pattern of "%s" returns "%s". It returns null when no class in
     * the chain has a non-blank pattern.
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

    @Nullable
    public EntityMethod findMethod(String name) {
        // Matches by name only, using Objects.equals, so a null name finds a method whose name is
        // null. When methods share a name, only the first one in list order is returned.
        return methods.stream()
                .filter(m -> Objects.equals(name, m.getName()))
                .findFirst().orElse(null);
    }

    public boolean hasEqualsAndHashCode() {
        // Checks only that methods with these two names exist, not their parameters or return
        // types.
        return findMethod("equals") != null && findMethod("hashCode") != null;
    }

    public List<EntityMethod> getMethods() {
        return methods;
    }

    /**
     * For example, package "com.acme" with class "Order" gives "com.acme.Order". An empty or null
     * package gives just "Order". A null or empty className returns className itself, which may be
     * null.
     */
    @Override
    public String getFqn() {
        if (!Strings.isNullOrEmpty(packageName) && !Strings.isNullOrEmpty(className)) {
            return packageName + "." + className;
        } else {
            return className;
        }
    }

    public String getParentPackage() {
        return parentPackage;
    }

    public void setParentPackage(String parentPackage) {
        this.parentPackage = parentPackage;
    }

    @Nullable
    public ClassDescriptor getParent() {
        return parent;
    }

    public void setParent(ClassDescriptor parent) {
        this.parent = parent;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    @Nullable
    public String getDataStoreName() {
        // Null when no data store is assigned, so a caller cannot tell that case apart from a
        // store whose name is null.
        return dataStore == null ? null : dataStore.getName();
    }

    @Nullable
    public DataStore2 getDataStore() {
        return dataStore;
    }

    public void setDataStore(DataStore2 dataStore) {
        this.dataStore = dataStore;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Returns the primary-key attribute's type, but only when that type is itself a
     * ClassDescriptor flagged embeddable. Otherwise it returns null, including when there is no
     * primary key or the key has a simple type.
     */
    @Nullable
    public ClassDescriptor getCompKeyType() {
        Attribute attribute = EntityModelUtils.getPrimaryKeyAttribute(this);
        if (attribute != null && attribute.getType() instanceof ClassDescriptor) {
            ClassDescriptor cd = (ClassDescriptor) attribute.getType();
            return cd.isEmbeddable() ? cd : null;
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
        return table;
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
     * Only this class's own override map is checked here, not the merged map of its ancestors.
     * When an override exists for an attribute, it decides the match by case-insensitive
     * comparison and the attribute's own matchesColumn is never consulted. For example, an
     * override code to CODE_X matches "code_x" but not "code".
     */
    @Nullable
    public Attribute findAttributeByColumnName(@Nonnull String columnName, boolean includeInherited) {
        for (Attribute attr : includeInherited ? getAllAttributes() : getAttributes()) {
            String attrColumn = getAttributeOverrides().get(attr.getName());
            if (attrColumn != null) {
                if (columnName.equalsIgnoreCase(attrColumn)) {
                    return attr;
                }
            } else if (attr.matchesColumn(columnName)) {
                return attr;
            }
        }
        return null;
    }

    @Nullable
    public Attribute getOwnAttribute(String name) {
        Checks.checkNotNull(name, "Null attribute name");
        for (Attribute attr : attributes) {
            if (name.equals(attr.getName())) {
                return attr;
            }
        }
        return null;
    }

    @Nullable
    public Attribute findAttribute(String name) {
        // Own attributes are searched first, so an own attribute shadows an inherited one with the
        // same name.
        Attribute attr = getOwnAttribute(name);
        return (attr == null) ? findInheritedAttribute(name) : attr;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * @return attributes that have a field
     */
    public List<Attribute> getAttributesWithField() {
        List<Attribute> result = new ArrayList<>();
        for (Attribute attribute : attributes) {
            if (!attribute.isTransient() || attribute.isCreateField()) {
                result.add(attribute);
            }
        }
        return result;
    }

    public void setAttributes(List<Attribute> attributes) {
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
     * Compares with equals rather than identity, walking up the chain. Passing null returns true
     * for every descriptor, because the walk always ends at a null parent.
     */
    public boolean hasAncestor(ClassDescriptor ancestorEntity) {
        ClassDescriptor aParent = getParent();
        return Objects.equals(ancestorEntity, aParent) ||
                (aParent != null && aParent.hasAncestor(ancestorEntity));
    }

    /**
     * True when the flag is set on this class or any ancestor. Setting it false in a subclass
     * therefore cannot clear a value inherited as true. The same holds for the four *Ex methods
     * below.
     */
    public boolean isUpdatableEx() {
        return updatable || (parent != null && parent.isUpdatableEx());
    }

    public boolean isCreatableEx() {
        return creatable || (parent != null && parent.isCreatableEx());
    }

    public boolean isHasUuidEx() {
        return hasUuid || (parent != null && parent.isHasUuidEx());
    }

    public boolean isSoftDeleteEx() {
        return softDelete || (parent != null && parent.isSoftDeleteEx());
    }

    public boolean isVersionedEx() {
        return versioned || (parent != null && parent.isVersionedEx());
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

    @Override
    public String getReference() {
        return reference;
    }

    /**
     * Resolves a column in three steps, in order: overrides of this class and its ancestors, then
     * the attribute's own column, then an embedded id. For example, a parent override code to
     * CODE_X returns "CODE_X" even when the attribute declares its own column. It returns null
     * when none of the steps applies.
     */
    public String getAttributeColumn(Attribute attribute) {
        // first, look up in the attribute overrides of this entity and its ancestors
        String attrColumn = getAllAttributeOverrides().get(attribute.getName());
        if (attrColumn != null) {
            return attrColumn;
        }

        // then, look up in the normal mapping, if applicable
        if (StringUtils.isNotBlank(attribute.getColumn())) {
            return attribute.getDdlManipulationColumn();
        }

        // finally, process embedded attributes
        if (attribute.isId() && attribute.isEmbedded()) {
            // For an embedded id, the attribute's type is cast to ClassDescriptor. Each of its
            // attributes with a non-blank column contributes a column, so parts with columns A and
            // B give "A, B". If no part has a column, the result is "".
            List<String> columns = ((ClassDescriptor) attribute.getType()).getAttributes().stream()
                    .filter(attr -> StringUtils.isNotBlank(attr.getColumn()))
                    .map(Attribute::getDdlManipulationColumn)
                    .collect(Collectors.toList());
            return Joiner.on(", ").join(columns);
        }
        return null;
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
     * Walks from this class up to the root. A key is added only if it is not already present, so
     * the nearest class's override wins. For example, own code to C1 and parent code to C2 yields
     * code to C1. The returned map is a new copy.
     */
    public LinkedHashMap<String, String> getAllAttributeOverrides() {
        // start with this class's own overrides
        LinkedHashMap<String, String> result = new LinkedHashMap<>(getAttributeOverrides());
        ClassDescriptor ancestor = getParent();
        while (ancestor != null) {
            // then add overriding attributes from parent classes
            for (Map.Entry<String, String> entry : ancestor.getAttributeOverrides().entrySet()) {
                if (!result.containsKey(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            ancestor = ancestor.getParent();
        }

        return result;
    }

    /**
     * Scalars and shared references are copied as they are: parent, module, dataStore, and the
     * designSupport JSON object itself, which both descriptors then hold. Attributes, methods and
     * nested enums are rebuilt through their copy constructors. Indexes and unique constraints are
     * rebuilt from name, attribute list and unique flag. Listeners go into a new list, and a
     * source list that is null stays null here. The views list is assigned directly, so both
     * descriptors share it. Returns this so that calls can be chained.
     */
    public ClassDescriptor copyFrom(ClassDescriptor src) {
        setName(src.getName());
        setClassName(src.getClassName());
        setDiscriminator(src.getDiscriminator());
        setPackageName(src.getPackageName());
        setParentClassName(src.getParentClassName());
        setReference(src.getReference());
        setDataStore(src.getDataStore());
        setTable(src.getTable());
        setSource(src.getSource());
        setModule(src.getModule());
        setParent(src.getParent());
        setReplaceParent(src.isReplaceParent());
        setParentPackage(src.getParentPackage());
        setDiscriminatorColumnName(src.getDiscriminatorColumnName());
        setDiscriminatorType(src.getDiscriminatorType());
        setPrimaryKeyJoinColumnName(src.getPrimaryKeyJoinColumnName());
        setPrimaryKeyReferencedColumnName(src.getPrimaryKeyReferencedColumnName());
        setInheritanceType(src.getInheritanceType());
        setNamePattern(src.getNamePattern());
        setPersistentEntity(src.isPersistentEntity());
        setNonPersistent(src.isNonPersistent());

        setUpdatable(src.isUpdatable());
        setCreatable(src.isCreatable());
        setHasUuid(src.isHasUuid());
        setSoftDelete(src.isSoftDelete());
        setVersioned(src.isVersioned());
        setEmbeddable(src.isEmbeddable());
        setMappedSuperclass(src.isMappedSuperclass());
        setMetaClass(src.isMetaClass());
        setSystemLevel(src.isSystemLevel());
        setAbstractClass(src.isAbstractClass());
        setAttributeOverrides(new LinkedHashMap<>(src.getAttributeOverrides()));
        setDesignSupport(src.getDesignSupport());

        if (src.getAttributes() == null) {
            attributes = null;
        } else {
            attributes = new ArrayList<>(src.getAttributes().size() * 2);
            for (Attribute attribute : src.getAttributes()) {
                attributes.add(new Attribute(attribute));
            }
        }

        if (src.getMethods() == null) {
            methods = null;
        } else {
            methods = new ArrayList<>(src.getMethods().size() * 2);
            for (EntityMethod method : src.getMethods()) {
                methods.add(new EntityMethod(method));
            }
        }

        if (src.getIndexes() == null) {
            indexes = null;
        } else {
            indexes = new ArrayList<>();
            for (Index index : src.getIndexes()) {
                indexes.add(new Index(index.getName(), index.getAttributes(), index.isUnique()));
            }
        }

        if (src.getUniqueConstraints() == null) {
            uniqueConstraints = null;
        } else {
            uniqueConstraints = new ArrayList<>();
            for (Index index : src.getUniqueConstraints()) {
                uniqueConstraints.add(new Index(index.getName(), index.getAttributes(), index.isUnique()));
            }
        }

        if (src.getListeners() == null) {
            listeners = null;
        } else {
            listeners = new ArrayList<>();
            for (String listener : src.getListeners()) {
                listeners.add(listener);
            }
        }

        // Unlike the lists above, the same list instance is assigned, so adding a view through
        // either descriptor shows up in both.
        views = src.getViews();

        if (src.getNestedEnums() == null) {
            nestedEnums = null;
        } else {
            nestedEnums = new ArrayList<>(src.getNestedEnums().size() * 2);
            for (EnumType enumType : src.getNestedEnums()) {
                nestedEnums.add(new EnumType(enumType));
            }
        }

        return this;
    }

    /**
     * For example, className "Order" with name "app_Order" gives "Order [app_Order]". A className
     * alone gives "Order". With neither set, the result is "unnamed". With only name set, it gives
     * " [name]".
     */
    @Override
    public String toString() {
        if (Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(className)) {
            return "unnamed";
        } else if (Strings.isNullOrEmpty(name)) {
            return className;
        } else {
            return Strings.nullToEmpty(className) + " [" + Strings.nullToEmpty(name) + "]";
        }
    }

    /**
     * The getClass check means a subclass instance never equals a plain ClassDescriptor. The
     * parent comparison calls equals recursively up the whole chain. nonPersistent, replaceParent,
     * systemLevel, metaClass, abstractClass, indexes, uniqueConstraints, views, attributeOverrides
     * and designSupport are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClassDescriptor that = (ClassDescriptor) o;

        if (embeddable != that.embeddable) return false;
        if (mappedSuperclass != that.mappedSuperclass) return false;
        if (persistentEntity != that.persistentEntity) return false;
        if (softDelete != that.softDelete) return false;
        if (updatable != that.updatable) return false;
        if (creatable != that.creatable) return false;
        if (hasUuid != that.hasUuid) return false;
        if (versioned != that.versioned) return false;
        if (attributes != null ? !attributes.equals(that.attributes) : that.attributes != null) return false;
        if (listeners != null ? !listeners.equals(that.listeners) : that.listeners != null) return false;
        if (className != null ? !className.equals(that.className) : that.className != null) return false;
        if (discriminator != null ? !discriminator.equals(that.discriminator) : that.discriminator != null)
            return false;
        if (discriminatorColumnName != null ? !discriminatorColumnName.equals(that.discriminatorColumnName) : that.discriminatorColumnName != null)
            return false;
        if (discriminatorType != that.discriminatorType) return false;
        if (inheritanceType != that.inheritanceType) return false;
        if (methods != null ? !methods.equals(that.methods) : that.methods != null) return false;
        if (module != null ? !module.equals(that.module) : that.module != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (dataStore != null ? !dataStore.equals(that.dataStore) : that.dataStore != null)
            return false;
        if (namePattern != null ? !namePattern.equals(that.namePattern) : that.namePattern != null)
            return false;
        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null) return false;
        if (parent != null ? !parent.equals(that.parent) : that.parent != null) return false;
        if (parentClassName != null ? !parentClassName.equals(that.parentClassName) : that.parentClassName != null)
            return false;
        if (parentPackage != null ? !parentPackage.equals(that.parentPackage) : that.parentPackage != null)
            return false;
        if (primaryKeyJoinColumnName != null ? !primaryKeyJoinColumnName.equals(that.primaryKeyJoinColumnName) : that.primaryKeyJoinColumnName != null)
            return false;
        if (primaryKeyReferencedColumnName != null ? !primaryKeyReferencedColumnName.equals(that.primaryKeyReferencedColumnName) : that.primaryKeyReferencedColumnName != null)
            return false;
        if (reference != null ? !reference.equals(that.reference) : that.reference != null) return false;
        if (source != null ? !source.equals(that.source) : that.source != null) return false;
        if (table != null ? !table.equals(that.table) : that.table != null) return false;
        if (nestedEnums != null ? !nestedEnums.equals(that.nestedEnums) : that.nestedEnums != null) return false;

        return true;
    }

    /**
     * Treats null and a zero-size collection alike, for use by isSameAs.
     */
    private boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    /**
     * Like equals, except that for strings and collections null and empty count as the same. For
     * example, className null and "" match, and attributes null and an empty list match. module,
     * dataStore and parent still use plain equals, where null differs from any value, and
     * listeners are not compared at all.
     */
    public boolean isSameAs(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClassDescriptor that = (ClassDescriptor) o;

        if (embeddable != that.embeddable) return false;
        if (mappedSuperclass != that.mappedSuperclass) return false;
        if (persistentEntity != that.persistentEntity) return false;
        if (softDelete != that.softDelete) return false;
        if (updatable != that.updatable) return false;
        if (creatable != that.creatable) return false;
        if (hasUuid != that.hasUuid) return false;
        if (versioned != that.versioned) return false;
        // When this list is empty or null, the other side must also be empty or null. Otherwise
        // the lists must be equal, so a non-empty list against a null list fails.
        if (!isEmptyCollection(attributes) ? !attributes.equals(that.attributes) : !isEmptyCollection(that.attributes))
            return false;
        if (!Strings.isNullOrEmpty(className) ? !className.equals(that.className) : !Strings.isNullOrEmpty(that.className))
            return false;
        if (!Strings.isNullOrEmpty(discriminator) ? !discriminator.equals(that.discriminator) : !Strings.isNullOrEmpty(that.discriminator))
            return false;
        if (!Strings.isNullOrEmpty(discriminatorColumnName) ? !discriminatorColumnName.equals(that.discriminatorColumnName) : !Strings.isNullOrEmpty(that.discriminatorColumnName))
            return false;
        if (discriminatorType != that.discriminatorType) return false;
        if (inheritanceType != that.inheritanceType) return false;
        if (!isEmptyCollection(methods) ? !methods.equals(that.methods) : !isEmptyCollection(that.methods)) return false;
        if (module != null ? !module.equals(that.module) : that.module != null) return false;
        if (!Strings.isNullOrEmpty(name) ? !name.equals(that.name) : !Strings.isNullOrEmpty(that.name)) return false;
        if (dataStore != null ? !dataStore.equals(that.dataStore) : that.dataStore != null) return false;
        if (!Strings.isNullOrEmpty(namePattern) ? !namePattern.equals(that.namePattern) : !Strings.isNullOrEmpty(that.namePattern))
            return false;
        if (!Strings.isNullOrEmpty(packageName) ? !packageName.equals(that.packageName) : !Strings.isNullOrEmpty(that.packageName))
            return false;
        if (parent != null ? !parent.equals(that.parent) : that.parent != null) return false;
        if (!Strings.isNullOrEmpty(parentClassName) ? !parentClassName.equals(that.parentClassName) : !Strings.isNullOrEmpty(that.parentClassName))
            return false;
        if (!Strings.isNullOrEmpty(parentPackage) ? !parentPackage.equals(that.parentPackage) : !Strings.isNullOrEmpty(that.parentPackage))
            return false;
        if (!Strings.isNullOrEmpty(primaryKeyJoinColumnName) ? !primaryKeyJoinColumnName.equals(that.primaryKeyJoinColumnName) : !Strings.isNullOrEmpty(that.primaryKeyJoinColumnName))
            return false;
        if (!Strings.isNullOrEmpty(primaryKeyReferencedColumnName) ? !primaryKeyReferencedColumnName.equals(that.primaryKeyReferencedColumnName) : !Strings.isNullOrEmpty(that.primaryKeyReferencedColumnName))
            return false;
        if (!Strings.isNullOrEmpty(reference) ? !reference.equals(that.reference) : !Strings.isNullOrEmpty(that.reference))
            return false;
        if (!Strings.isNullOrEmpty(source) ? !source.equals(that.source) : !Strings.isNullOrEmpty(that.source))
            return false;
        if (!Strings.isNullOrEmpty(table) ? !table.equals(that.table) : !Strings.isNullOrEmpty(that.table)) return false;
        if (!isEmptyCollection(nestedEnums) ? !nestedEnums.equals(that.nestedEnums) : !isEmptyCollection(that.nestedEnums))
            return false;

        return true;
    }

    /**
     * Every field hashed here is also compared in equals, so equal descriptors get equal hashes.
     * parent is left out, so hashing does not walk the ancestor chain.
     */
    @Override
    public int hashCode() {
        int result = mappedSuperclass ? 1 : 0;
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

    public int compareFqn(AttributeType another) {
        // ObjectUtils.compare is null-safe and orders a null FQN before any non-null one.
        return ObjectUtils.compare(getFqn(), another.getFqn());
    }

    @Nullable
    public View getLastView(String name) {
        // Views with the same name are kept in declaration order, and the one added last is
        // returned.
        List<View> viewList = getViewsByName(name);
        return viewList.isEmpty() ? null : viewList.get(viewList.size() - 1);
    }

    /**
     * A view's null name is compared as "", so a null argument never matches and an empty name
     * matches views that have no name.
     */
    private List<View> getViewsByName(String name) {
        return views.stream()
                .filter(view -> Strings.nullToEmpty(view.getName()).equals(name))
                .collect(Collectors.toList());
    }

    /**
     * Works on a fresh filtered list, so removing the given view (matched by equals) leaves the
     * views field untouched. Positions from the last down to 1 are compared with the given view's
     * config. On a match at i, the view at i-1 is returned. Otherwise, the last remaining view is.
     * For example, with [v0, v1, v2] left and v2's config equal to the given one, the result is
     * v1.
     */
    @Nullable
    public View getPreviousView(String name, View view) {
        List<View> viewList = getViewsByName(name);
        viewList.remove(view);
        if (viewList.isEmpty()) {
            return null;
        }
        int index = viewList.size() - 1; // default
        for (int i = index; i > 0; i--) {
            if (viewList.get(i).getViewConfig().equals(view.getViewConfig())) {
                index = i - 1;
                break;
            }
        }
        return viewList.get(index);
    }

    @Nullable
    public EnumType getNestedEnum(String fqn) {
        // A nested enum's null FQN is compared as "", so a null argument matches nothing and ""
        // matches enums without an FQN.
        for (EnumType enumType : nestedEnums) {
            if (Strings.nullToEmpty(enumType.getFqn()).equals(fqn)) {
                return enumType;
            }
        }
        return null;
    }

    @Override
    public int compareTo(Object another) {
        // The argument is cast to AttributeType, so anything else throws ClassCastException.
        // Ordering is then by FQN through compareFqn.
        return compareFqn((AttributeType) another);
    }
}
