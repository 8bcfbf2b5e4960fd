/*
 * Holds a mutable in-memory description of an entity, answering the Entity getters from plain
 * fields and offering setters for most of them. A new instance starts with empty strings and empty
 * lists and a null design support. It is then filled field by field or from another Entity through
 * copyFrom, which copies scalar values and rebuilds the attribute, method, index and
 * unique-constraint lists from new element objects. Fields are volatile, so a value written on one
 * thread is visible to readers on another, but a run of setter calls is not applied as one unit.
 * isExtends and the *Ex flag getters answer for the whole parent chain by recursing through the
 * parent field.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class EntityModel extends Entity {
    /**
     * packageName stays null until set, while className, name, table and discriminator start as
     * empty strings; getFqn treats null and empty alike.
     */
    protected volatile String packageName;
    protected volatile String className;
    protected volatile String name;
    protected volatile String table;
    protected volatile String discriminator;
    protected volatile List<EntityAttribute> attributes;
    protected volatile List<Method> methods;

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
    protected volatile boolean publishEvents;

    /**
     * These inheritance, naming and link fields get no constructor default and stay null until
     * set, except primaryKeyJoinColumnName, which starts as an empty string.
     */
    protected volatile InheritanceType inheritanceType;
    protected volatile String discriminatorColumnName;
    protected volatile DiscriminatorType discriminatorType;
    protected volatile String primaryKeyJoinColumnName;
    protected volatile String primaryKeyReferencedColumnName;
    protected volatile Entity parent;
    protected volatile DataStore dataStore;
    protected volatile String namePattern;

    protected volatile List<Index> indexes;
    protected volatile List<Index> uniqueConstraints;
    protected volatile List<String> listeners;
    protected volatile List<View> views;
    protected volatile List<Enum> nestedEnums;

    /**
     * getAttributeOverrides returns this map itself, so changes made through it reach this model;
     * only copyFrom takes a copy.
     */
    private LinkedHashMap<String, String> attributeOverrides;
    /**
     * Null means no design-support JSON; setDbView and setGenerateDdl create the object on demand.
     */
    private JSONObject designSupport;

    /**
     * Every list starts as a new mutable ArrayList, so callers can add directly to
     * getAttributes(), getMethods() and the other list getters.
     */
    public EntityModel() {
        className = "";
        name = "";
        table = "";
        discriminator = "";
        primaryKeyJoinColumnName = "";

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
     * Calls the default constructor, then fills the fields through copyFrom. listeners and
     * nestedEnums therefore start as empty lists.
     */
    public EntityModel(Entity entity) {
        this();
        copyFrom(entity);
    }

    /**
     * Sets only the naming fields; everything else keeps the defaults of the no-argument
     * constructor.
     */
    public EntityModel(String className, String packageName) {
        this();
        this.className = className;
        this.packageName = packageName;
    }

    @Nullable
    @Override
    @IgnoreChanges
    public JSONObject getDesignSupport() {
        return designSupport;
    }

    public void setDesignSupport(JSONObject designSupport) {
        this.designSupport = designSupport;
    }

    /**
     * Sets or clears the "dbView" key in the design-support JSON. true creates the object if
     * needed and stores true. false removes the key when the object exists and does nothing when
     * it is null, so false never creates an empty object.
     */
    public void setDbView(boolean dbView) {
        if (this.designSupport != null && !dbView) {
            this.designSupport.remove("dbView");
        } else if (dbView) {
            if (this.designSupport == null) {
                designSupport = new JSONObject();
            }
            designSupport.put("dbView", true);
        }
    }

    /**
     * Inverted relative to setDbView: the key is only ever written with the value false, and true
     * removes it, so an absent "generateDdl" key stands for true. Passing false while
     * designSupport is null creates a new object holding {"generateDdl": false}.
     */
    public void setGenerateDdl(boolean generateDdl) {
        if (this.designSupport != null && generateDdl) {
            this.designSupport.remove("generateDdl");
        } else if (!generateDdl) {
            if (this.designSupport == null) {
                designSupport = new JSONObject();
            }
            designSupport.put("generateDdl", false);
        }
    }


    @Override
    public boolean isPersistentEntity() {
        return persistentEntity;
    }

    public void setPersistentEntity(boolean persistentEntity) {
        this.persistentEntity = persistentEntity;
    }

    @Override
    public boolean isNonPersistent() {
        return nonPersistent;
    }

    public void setNonPersistent(boolean nonPersistent) {
        this.nonPersistent = nonPersistent;
    }

    @Override
    public boolean isMappedSuperclass() {
        return mappedSuperclass;
    }

    public void setMappedSuperclass(boolean mappedSuperclass) {
        this.mappedSuperclass = mappedSuperclass;
    }

    @Override
    public InheritanceType getInheritanceType() {
        return inheritanceType;
    }

    public void setInheritanceType(InheritanceType inheritanceType) {
        this.inheritanceType = inheritanceType;
    }

    @Override
    public String getDiscriminatorColumnName() {
        return discriminatorColumnName;
    }

    public void setDiscriminatorColumnName(String discriminatorColumnName) {
        this.discriminatorColumnName = discriminatorColumnName;
    }

    @Override
    public DiscriminatorType getDiscriminatorType() {
        return discriminatorType;
    }

    public void setDiscriminatorType(DiscriminatorType discriminatorType) {
        this.discriminatorType = discriminatorType;
    }

    @Override
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return attributeOverrides;
    }

    public void setAttributeOverrides(LinkedHashMap<String, String> attributeOverrides) {
        this.attributeOverrides = attributeOverrides;
    }

    @Override
    public String getPrimaryKeyJoinColumnName() {
        return primaryKeyJoinColumnName;
    }

    public void setPrimaryKeyJoinColumnName(String primaryKeyJoinColumnName) {
        this.primaryKeyJoinColumnName = primaryKeyJoinColumnName;
    }

    @Override
    public String getPrimaryKeyReferencedColumnName() {
        return primaryKeyReferencedColumnName;
    }

    public void setPrimaryKeyReferencedColumnName(String primaryKeyReferencedColumnName) {
        this.primaryKeyReferencedColumnName = primaryKeyReferencedColumnName;
    }

    public void setListeners(List<String> listeners) {
        this.listeners = listeners;
    }

    @NotNull
    @Override
    public List<Index> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<Index> indexes) {
        this.indexes = indexes;
    }

    @NotNull
    @Override
    public List<Index> getUniqueConstraints() {
        return uniqueConstraints;
    }

    public void setUniqueConstraints(List<Index> uniqueConstraints) {
        this.uniqueConstraints = uniqueConstraints;
    }

    @NotNull
    @Override
    @IgnoreChanges
    public List<View> getViews() {
        return views;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }

    @Override
    @IgnoreChanges
    @NotNull
    public List<Enum> getNestedEnums() {
        return nestedEnums;
    }

    @Override
    public String getNamePattern() {
        return namePattern;
    }

    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }

    @Override
    public boolean isEmbeddable() {
        return embeddable;
    }

    public void setEmbeddable(boolean embeddable) {
        this.embeddable = embeddable;
    }

    @Override
    public boolean isReplaceParent() {
        return replaceParent;
    }

    public void setReplaceParent(boolean replaceParent) {
        this.replaceParent = replaceParent;
    }

    @NotNull
    @Override
    public List<Method> getMethods() {
        return methods;
    }

    /**
     * Joins package and class with a dot, e.g. "com.example" and "Order" give "com.example.Order".
     * If either part is null or empty, only className is returned, so an unset package yields just
     * "Order".
     */
    @Override
    public String getFqn() {
        if (Strings.isNullOrEmpty(packageName) || Strings.isNullOrEmpty(className)) {
            return className;
        }
        return packageName + "." + className;
    }

    @Nullable
    @Override
    public Entity getParent() {
        return parent;
    }

    public void setParent(Entity parent) {
        this.parent = parent;
    }

    @Nullable
    @Override
    public DataStore getDataStore() {
        return dataStore;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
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
     * The label is the simple class name, not the entity name.
     */
    @Override
    public String getLabel() {
        return className;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    @Override
    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }

    @Override
    public boolean isAbstractClass() {
        return abstractClass;
    }

    public void setAbstractClass(boolean abstractClass) {
        this.abstractClass = abstractClass;
    }

    @NotNull
    @Override
    public List<EntityAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<EntityAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean isUpdatable() {
        return updatable;
    }

    @Override
    public boolean isCreatable() {
        return creatable;
    }

    public void setCreatable(boolean creatable) {
        this.creatable = creatable;
    }

    @Override
    public boolean isHasUuid() {
        return hasUuid;
    }

    public void setHasUuid(boolean hasUuid) {
        this.hasUuid = hasUuid;
    }

    /**
     * Walks up the parent chain and returns true when andEntity equals, by Objects.equals, the
     * direct parent or any further ancestor; the entity itself is not counted. With C extending B
     * extending A, C.isExtends(A) checks B, then asks B, whose parent A matches.
     */
    @Override
    public boolean isExtends(Entity andEntity) {
        Entity entity = getParent();
        return (Objects.equals(andEntity, entity) || entity != null && entity.isExtends(andEntity));
    }

    /**
     * Each *Ex getter ORs the local flag with the parent's *Ex result, so a flag set anywhere up
     * the chain counts as set here; the recursion stops at the first null parent.
     */
    @Override
    public boolean isUpdatableEx() {
        return updatable || (parent != null && parent.isUpdatableEx());
    }

    @Override
    public boolean isCreatableEx() {
        return creatable || (parent != null && parent.isCreatableEx());
    }

    @Override
    public boolean isHasUuidEx() {
        return hasUuid || (parent != null && parent.isHasUuidEx());
    }

    @Override
    public boolean isSoftDeleteEx() {
        return softDelete || (parent != null && parent.isSoftDeleteEx());
    }

    @Override
    public boolean isVersionedEx() {
        return versioned || (parent != null && parent.isVersionedEx());
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    @Override
    public boolean isSoftDelete() {
        return softDelete;
    }

    public void setSoftDelete(boolean softDelete) {
        this.softDelete = softDelete;
    }

    @Override
    public boolean isVersioned() {
        return versioned;
    }

    public void setVersioned(boolean versioned) {
        this.versioned = versioned;
    }

    @Override
    public boolean isMetaClass() {
        return metaClass;
    }

    public void setMetaClass(boolean metaClass) {
        this.metaClass = metaClass;
    }

    @Override
    public boolean isSystemLevel() {
        return systemLevel;
    }

    @Override
    public boolean isPublishEntityChangedEvents() {
        return publishEvents;
    }

    public void setPublishEntityChangedEvents(boolean publishEntityChangedEvents) {
        this.publishEvents = publishEntityChangedEvents;
    }


    /**
     * Returns this same instance, not a copy.
     */
    @Override
    public EntityModel getModel() {
        return this;
    }

    public void setSystemLevel(boolean systemLevel) {
        this.systemLevel = systemLevel;
    }

    /**
     * Overwrites this model's fields from source and returns this for chaining. Scalar values and
     * the parent and data-store references are taken as returned, while attribute overrides are
     * put into a new LinkedHashMap.
     */
    public EntityModel copyFrom(Entity source) {
        setName(source.getName());
        setClassName(source.getClassName());
        setDiscriminator(source.getDiscriminator());
        setPackageName(source.getPackageName());
        setDataStore(source.getDataStore());
        setTable(source.getTable());
        setParent(source.getParent());
        setReplaceParent(source.isReplaceParent());
        setDiscriminatorColumnName(source.getDiscriminatorColumnName());
        setDiscriminatorType(source.getDiscriminatorType());
        setPrimaryKeyJoinColumnName(source.getPrimaryKeyJoinColumnName());
        setPrimaryKeyReferencedColumnName(source.getPrimaryKeyReferencedColumnName());
        setInheritanceType(source.getInheritanceType());
        setNamePattern(source.getNamePattern());
        setPersistentEntity(source.isPersistentEntity());
        setNonPersistent(source.isNonPersistent());
        setUpdatable(source.isUpdatable());
        setCreatable(source.isCreatable());
        setHasUuid(source.isHasUuid());
        setSoftDelete(source.isSoftDelete());
        setVersioned(source.isVersioned());
        setEmbeddable(source.isEmbeddable());
        setMappedSuperclass(source.isMappedSuperclass());
        setMetaClass(source.isMetaClass());
        setAbstractClass(source.isAbstractClass());
        setSystemLevel(source.isSystemLevel());
        setAttributeOverrides(new LinkedHashMap<>(source.getAttributeOverrides()));
        // The JSONObject returned by source is stored as is, without a copy here, so a later
        // setDbView or setGenerateDdl on this model alters that same object.
        setDesignSupport(source.getDesignSupport());
        setPublishEntityChangedEvents(source.isPublishEntityChangedEvents());

        // Each attribute is wrapped in a new EntityAttributeModel and selected back as
        // EntityAttribute. Methods, indexes and unique constraints are rebuilt the same way
        // through their copy constructors, so these lists hold new element objects.
        this.attributes = StreamEx.of(source.getAttributes())
                .map(EntityAttributeModel::new)
                .select(EntityAttribute.class)
                .toList();
        this.methods = StreamEx.of(source.getMethods())
                .map(Method::new)
                .toList();
        this.indexes = StreamEx.of(source.getIndexes())
                .map(Index::new)
                .toList();
        this.uniqueConstraints = StreamEx.of(source.getUniqueConstraints())
                .map(Index::new)
                .toList();
        // Views are the one list taken by reference, so this model and source share the same list
        // object. listeners and nestedEnums are not touched by copyFrom and keep their current
        // values.
        this.views = source.getViews();

        return this;
    }
}
