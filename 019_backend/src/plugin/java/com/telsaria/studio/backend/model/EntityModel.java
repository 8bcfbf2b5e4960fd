/*
 * Holds an editable, in-memory description of an entity: its class and package, table and
 * discriminator settings, inheritance options, flags, attributes, methods, indexes, views and
 * nested enums. Most getters read a field directly. A few substitute a default when the field is
 * null or empty, and the "Ex" queries walk up the chain of parent entities. copyFrom fills a model
 * from any other Entity by reading it through that entity's getters, so it can turn another
 * implementation into this editable form. The constructors that take arguments first run the
 * no-arg one, which seeds empty strings and lists.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.common.model.Method;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Most fields are volatile, so a reference or flag written on one thread is seen by later reads on
 * others. That guarantee covers only the field itself, not the lists and sets it points to, and a
 * read followed by a write across two calls is not atomic.
 */
public class EntityModel extends Entity {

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

    protected volatile InheritanceType inheritanceType;

    protected volatile String discriminatorColumnName;
    /**
     * for JOINED and SINGLE_TABLE strategy
     */
    protected volatile DiscriminatorType discriminatorType;
    protected volatile String discriminatorLength;
    /**
     * for JOINED strategy
     */
    protected volatile String primaryKeyJoinColumnName;
    protected volatile String primaryKeyReferencedColumnName;

    protected volatile boolean isDbView;
    /**
     * Both sets start empty rather than null, so their getters return something iterable from
     * construction on; LinkedHashSet keeps names in the order they were added.
     */
    protected volatile Set<String> unmappedColumns = new LinkedHashSet<>();
    protected volatile Set<String> unmappedConstraints = new LinkedHashSet<>();

    protected volatile DbScriptGenerationMode dbScriptGenerationMode;

    protected volatile Entity parent;
    protected volatile DataStore dataStore;

    protected volatile String namePattern;
    protected volatile List<Index> indexes;
    protected volatile List<Index> uniqueConstraints;
    protected volatile List<String> listeners;
    protected volatile List<View> views;
    protected volatile List<Enum> nestedEnums;

    /**
     * Unlike the fields above, this map is not volatile. LinkedHashMap keeps overrides in
     * insertion order, and copyFrom gives each model its own map.
     */
    private LinkedHashMap<String, String> attributeOverrides;

    /**
     * Strings start as "" and collections start empty, so getters such as getAttributes can be
     * iterated right away. Fields not listed here, like packageName, namePattern and
     * discriminatorLength, stay null until set, and some getters replace that null with a default.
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
     * Although this field is written after the constructor, its initializer runs before any
     * constructor body, so every instance starts with true.
     */
    private boolean generateDdl = true;

    /**
     * Starts from the no-arg constructor's empty lists, then fills the model through copyFrom.
     */
    public EntityModel(Entity entity) {
        this();
        copyFrom(entity);
    }

    /**
     * Only the class and package are set; all else keeps the no-arg defaults. getFqn already
     * works, e.g. ("Order", "com.acme") yields "com.acme.Order".
     */
    public EntityModel(String className, String packageName) {
        this();
        this.className = className;
        this.packageName = packageName;
    }

    @Override
    public boolean isDbView() {
        return isDbView;
    }

    public void setDbView(boolean dbView) {
        isDbView = dbView;
    }

    /**
     * Without a design-support annotation the flag lives in the model; true by default, as for
     * entities read from source.
     */
    @Override
    public boolean isGenerateDdl() {
        return generateDdl;
    }

    public void setGenerateDdl(boolean generateDdl) {
        this.generateDdl = generateDdl;
    }

    @Override
    public Set<String> getUnmappedColumns() {
        return unmappedColumns;
    }

    public void setUnmappedColumns(Set<String> unmappedColumns) {
        this.unmappedColumns = unmappedColumns;
    }

    /**
     * An in-memory model is not read from source, so it carries no design-support annotation.
     */
    @Override
    @Nullable
    public JSONObject getDesignSupport() {
        return null;
    }

    /**
     * A null mode, the state after construction, reads as CREATE_AND_DROP, so callers never see
     * null. Passing null to the setter restores that default.
     */
    @Override
    @NotNull
    public DbScriptGenerationMode getDbScriptGenerationMode() {
        DbScriptGenerationMode result = dbScriptGenerationMode == null ? DbScriptGenerationMode.CREATE_AND_DROP : dbScriptGenerationMode;
        //noinspection ConstantConditions
        return result;
    }

    public void setDbScriptGenerationMode(DbScriptGenerationMode dbScriptGenerationMode) {
        this.dbScriptGenerationMode = dbScriptGenerationMode;
    }

    @Override
    public Set<String> getUnmappedConstraints() {
        return unmappedConstraints;
    }

    public void setUnmappedConstraints(Set<String> unmappedConstraints) {
        this.unmappedConstraints = unmappedConstraints;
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

    /**
     * A null or "" length reads as "31"; any other string, even one that is not a number, is
     * returned unchanged.
     */
    @Override
    @NotNull
    public String getDiscriminatorLength() {
        String result = StringUtil.isEmpty(discriminatorLength) ? "31" : discriminatorLength;
        //noinspection ConstantConditions
        return result;
    }

    public void setDiscriminatorLength(String discriminatorLength) {
        this.discriminatorLength = discriminatorLength;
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

    /**
     * Returns the live map, so changes a caller makes to it change this model.
     */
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

    /**
     * This setter and the other collection setters store the given object itself, so later changes
     * through the caller's reference show up here, and the reverse.
     */
    public void setListeners(List<String> listeners) {
        this.listeners = listeners;
    }

    @Override
    @NotNull
    public List<Index> getIndexes() {
        //noinspection ConstantConditions
        return indexes;
    }

    public void setIndexes(List<Index> indexes) {
        this.indexes = indexes;
    }

    @Override
    @NotNull
    public List<Index> getUniqueConstraints() {
        //noinspection ConstantConditions
        return uniqueConstraints;
    }

    public void setUniqueConstraints(List<Index> uniqueConstraints) {
        this.uniqueConstraints = uniqueConstraints;
    }

    @Override
    @NotNull
    public List<View> getViews() {
        //noinspection ConstantConditions
        return views;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }

    @Override
    @NotNull
    public List<Enum> getNestedEnums() {
        //noinspection ConstantConditions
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

    @Override
    @NotNull
    public List<Method> getMethods() {
        //noinspection ConstantConditions
        return methods;
    }

    /**
     * Joins package and class with a dot only when both are non-empty; otherwise className is
     * returned as it stands. For example, package null and class "Order" gives "Order", while
     * package "com.acme" and class "" gives "".
     */
    @Override
    public String getFqn() {
        return Strings.isNullOrEmpty(packageName) || Strings.isNullOrEmpty(className) ? className : packageName + "." + className;
    }

    /**
     * Delegates to the parent's own getFqn, so the result follows whatever rule the parent's type
     * uses; null when no parent is set.
     */
    @Override
    @Nullable
    public String getParentFqn() {
        return parent == null ? null : parent.getFqn();
    }

    @Override
    @javax.annotation.Nullable
    public Entity getParent() {
        return parent;
    }

    public void setParent(Entity parent) {
        this.parent = parent;
    }

    @Override
    @javax.annotation.Nullable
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
     * The label is the class name, so a fresh model from the no-arg constructor has label "".
     */
    @Override
    public String getLabel() {
        return className;
    }

    @Override
    @Nullable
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
        return this.abstractClass;
    }

    public void setAbstractClass(boolean abstractClass) {
        this.abstractClass = abstractClass;
    }

    @Override
    @NotNull
    public List<EntityAttribute> getAttributes() {
        //noinspection ConstantConditions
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
     * Compares the argument with the direct parent first, then recurses through parent.isExtends,
     * so a match anywhere up the chain returns true. For C with parent B and grandparent A,
     * C.isExtends(A) fails the first test at B, then succeeds inside B's call. The walk ends at an
     * entity whose parent is null.
     */
    @Override
    public boolean isExtends(Entity extendsMetaClass) {
        Entity parent = getParent();
        return Objects.equals(extendsMetaClass, parent)
                || (parent != null && parent.isExtends(extendsMetaClass));
    }

    /**
     * This and the next four Ex queries are true when this entity or any ancestor sets the flag.
     * || short-circuits, so the walk stops at the first true. For example, updatable false here
     * but true on the parent returns true without asking the grandparent.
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
        return this.metaClass;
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

    /**
     * The method name speaks of entity-changed events while the field is called publishEvents;
     * both name the same flag.
     */
    public void setPublishEntityChangedEvents(boolean publishEntityChangedEvents) {
        this.publishEvents = publishEntityChangedEvents;
    }


    /**
     * Returns the instance itself, so a caller asking any Entity for its model gets this object
     * with no copy.
     */
    @Override
    public EntityModel getModel() {
        return this;
    }

    public void setSystemLevel(boolean systemLevel) {
        this.systemLevel = systemLevel;
    }

    /**
     * Overwrites each value it sets with the source's and returns this for chaining. Values are
     * read through the source's getters, so defaults substituted there become stored values here.
     * Copying a fresh EntityModel stores "31" as discriminator length and CREATE_AND_DROP as the
     * script mode, where the source held null for both.
     */
    public EntityModel copyFrom(Entity entity) {
        setName(entity.getName());
        setClassName(entity.getClassName());
        setDiscriminator(entity.getDiscriminator());
        setPackageName(entity.getPackageName());
        // The data store and parent are shared references, not copies, so the new model's Ex
        // queries and isExtends walk the same parent objects as the source's.
        setDataStore(entity.getDataStore());
        setTable(entity.getTable());
        setParent(entity.getParent());
        setReplaceParent(entity.isReplaceParent());

        setDiscriminatorColumnName(entity.getDiscriminatorColumnName());
        setDiscriminatorType(entity.getDiscriminatorType());
        setDiscriminatorLength(entity.getDiscriminatorLength());
        setPrimaryKeyJoinColumnName(entity.getPrimaryKeyJoinColumnName());
        setPrimaryKeyReferencedColumnName(entity.getPrimaryKeyReferencedColumnName());
        setInheritanceType(entity.getInheritanceType());

        setNamePattern(entity.getNamePattern());

        setPersistentEntity(entity.isPersistentEntity());
        setNonPersistent(entity.isNonPersistent());
        setUpdatable(entity.isUpdatable());
        setCreatable(entity.isCreatable());
        setHasUuid(entity.isHasUuid());
        setSoftDelete(entity.isSoftDelete());
        setVersioned(entity.isVersioned());

        setEmbeddable(entity.isEmbeddable());
        setMappedSuperclass(entity.isMappedSuperclass());
        setMetaClass(entity.isMetaClass());
        setSystemLevel(entity.isSystemLevel());
        setAbstractClass(entity.isAbstractClass());

        // A new LinkedHashMap keeps the source's order and lets the two models' overrides change
        // independently. A null map from the source would throw a NullPointerException here.
        setAttributeOverrides(new LinkedHashMap<>(entity.getAttributeOverrides()));

        setDbView(entity.isDbView());
        setGenerateDdl(entity.isGenerateDdl());
        // The unmapped column and constraint sets are stored as the source's getters return them;
        // no new set is built, unlike the override map above.
        setUnmappedColumns(entity.getUnmappedColumns());
        setUnmappedConstraints(entity.getUnmappedConstraints());
        setDbScriptGenerationMode(entity.getDbScriptGenerationMode());
        setPublishEntityChangedEvents(entity.isPublishEntityChangedEvents());

        // Each source attribute is wrapped in an EntityAttributeModel built from it. select then
        // keeps only elements that are EntityAttribute instances and gives the stream that element
        // type, so the result fits the field. Edits to the new attribute objects go through these
        // wrappers rather than the list the source holds.
        this.attributes = StreamEx.of(entity.getAttributes())
                .map(EntityAttributeModel::new)
                .select(EntityAttribute.class)
                .toList();
        // Methods, indexes and unique constraints are each rebuilt through a copy constructor, one
        // new object per source element, in source order.
        this.methods = StreamEx.of(entity.getMethods())
                .map(Method::new)
                .toList();
        this.indexes = StreamEx.of(entity.getIndexes())
                .map(Index::new)
                .toList();
        this.uniqueConstraints = StreamEx.of(entity.getUniqueConstraints())
                .map(Index::new)
                .toList();
        // Views and nested enums get new lists holding the same element objects. Adding to or
        // removing from either list leaves the source's list alone, but a change made to an
        // element is seen by both models.
        this.views = new ArrayList<>(entity.getViews());
        this.nestedEnums = new ArrayList<>(entity.getNestedEnums());

        return this;
    }


}
