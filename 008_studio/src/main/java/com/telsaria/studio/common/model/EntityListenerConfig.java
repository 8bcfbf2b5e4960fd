/*
 * Holds the settings for one entity listener class: eight flags choosing which lifecycle callbacks
 * it has, the entity type it is typed on, the set of entities it applies to, and an optional bean
 * name. Inherited fields such as className, packageName, beanName, source, module and reference
 * also take part in copyFrom, equals and hashCode. The string constants name properties of this
 * model. Every field declared here is volatile, so each single read or write is seen across
 * threads, but a run of setter calls is not atomic.
 */
package com.telsaria.studio.common.model;

import java.util.LinkedHashSet;

import org.apache.commons.lang.StringUtils;

public class EntityListenerConfig extends AbstractListener {

    /**
     * Property names for the fields below, each spelled exactly as its field.
     */
    public static final String BEFORE_DETACH_ENTITY_LISTENER = "beforeDetachEntityListener";
    public static final String BEFORE_INSERT_ENTITY_LISTENER = "beforeInsertEntityListener";
    public static final String AFTER_INSERT_ENTITY_LISTENER = "afterInsertEntityListener";
    public static final String BEFORE_UPDATE_ENTITY_LISTENER = "beforeUpdateEntityListener";
    public static final String AFTER_UPDATE_ENTITY_LISTENER = "afterUpdateEntityListener";
    public static final String BEFORE_DELETE_ENTITY_LISTENER = "beforeDeleteEntityListener";
    public static final String AFTER_DELETE_ENTITY_LISTENER = "afterDeleteEntityListener";
    public static final String BEFORE_ATTACH_ENTITY_LISTENER = "beforeAttachEntityListener";
    public static final String ENTITY_TYPE = "entityType";
    public static final String USE_FOR_ENTITIES = "useForEntities";

    public static final String ENTITY_LISTENERS = "entityListeners";

    /**
     * Each flag marks one callback the listener takes part in; all start false.
     */
    private volatile boolean beforeDetachEntityListener;

    private volatile boolean beforeInsertEntityListener;
    private volatile boolean afterInsertEntityListener;

    private volatile boolean beforeUpdateEntityListener;
    private volatile boolean afterUpdateEntityListener;

    private volatile boolean beforeDeleteEntityListener;
    private volatile boolean afterDeleteEntityListener;

    private volatile boolean beforeAttachEntityListener;

    /**
     * Plain name of the entity type, kept apart from entityType and copied and compared on its
     * own; nothing here keeps the two in step.
     */
    private volatile String simpleEntityType;
    private volatile Entity entityType;

    /**
     * Starts empty rather than null, but setUseForEntities can store null, which equals and
     * hashCode both allow.
     */
    private volatile LinkedHashSet<Entity> useForEntities = new LinkedHashSet<>();

    public boolean isBeforeDetachEntityListener() {
        return beforeDetachEntityListener;
    }

    public void setBeforeDetachEntityListener(boolean beforeDetachEntityListener) {
        this.beforeDetachEntityListener = beforeDetachEntityListener;
    }

    public boolean isBeforeInsertEntityListener() {
        return beforeInsertEntityListener;
    }

    public void setBeforeInsertEntityListener(boolean beforeInsertEntityListener) {
        this.beforeInsertEntityListener = beforeInsertEntityListener;
    }

    public boolean isAfterInsertEntityListener() {
        return afterInsertEntityListener;
    }

    public void setAfterInsertEntityListener(boolean afterInsertEntityListener) {
        this.afterInsertEntityListener = afterInsertEntityListener;
    }

    public boolean isBeforeUpdateEntityListener() {
        return beforeUpdateEntityListener;
    }

    public void setBeforeUpdateEntityListener(boolean beforeUpdateEntityListener) {
        this.beforeUpdateEntityListener = beforeUpdateEntityListener;
    }

    public boolean isAfterUpdateEntityListener() {
        return afterUpdateEntityListener;
    }

    public void setAfterUpdateEntityListener(boolean afterUpdateEntityListener) {
        this.afterUpdateEntityListener = afterUpdateEntityListener;
    }

    public boolean isBeforeDeleteEntityListener() {
        return beforeDeleteEntityListener;
    }

    public void setBeforeDeleteEntityListener(boolean beforeDeleteEntityListener) {
        this.beforeDeleteEntityListener = beforeDeleteEntityListener;
    }

    public boolean isAfterDeleteEntityListener() {
        return afterDeleteEntityListener;
    }

    public void setAfterDeleteEntityListener(boolean afterDeleteEntityListener) {
        this.afterDeleteEntityListener = afterDeleteEntityListener;
    }

    public boolean isBeforeAttachEntityListener() {
        return this.beforeAttachEntityListener;
    }

    public void setBeforeAttachEntityListener(boolean beforeAttachEntityListener) {
        this.beforeAttachEntityListener = beforeAttachEntityListener;
    }

    /**
     * True only when beanName has a non-whitespace character, so null, empty and spaces-only names
     * all count as no bean.
     */
    public boolean isBean() {
        return StringUtils.isNotBlank(beanName);
    }

    public Entity getEntityType() {
        return entityType;
    }

    public void setEntityType(Entity entityType) {
        this.entityType = entityType;
    }

    public String getSimpleEntityType() {
        return simpleEntityType;
    }

    /**
     * With no entity type set, this falls back to a fixed base Entity name rather than returning
     * null.
     */
    public String getFqnEntityType() {
        return entityType == null ? "com.telsaria.cuba.core.entity.Entity" : entityType.getFqn();
    }

    public void setSimpleEntityType(String simpleEntityType) {
        this.simpleEntityType = simpleEntityType;
    }

    public LinkedHashSet<Entity> getUseForEntities() {
        return useForEntities;
    }

    public void setUseForEntities(LinkedHashSet<Entity> useForEntities) {
        this.useForEntities = useForEntities;
    }

    /**
     * Prefers a non-blank bean name, otherwise the fully qualified class name from getFqn; e.g.
     * bean "orderListener" gives "orderListener", while a blank bean name gives the FQN.
     */
    public String getIdentifier() {
        return StringUtils.isNotBlank(beanName) ? beanName : getFqn();
    }

    /**
     * Copies every listener field from src, including the inherited ones and language, and returns
     * this for chaining. entityType and the useForEntities set are assigned by reference, so
     * afterwards both configs hold the same set instance.
     */
    public EntityListenerConfig copyFrom(EntityListenerConfig src) {
        setClassName(src.getClassName());
        setPackageName(src.getPackageName());

        setAfterDeleteEntityListener(src.isAfterDeleteEntityListener());
        setAfterInsertEntityListener(src.isAfterInsertEntityListener());
        setAfterUpdateEntityListener(src.isAfterUpdateEntityListener());
        setBeforeDeleteEntityListener(src.isBeforeDeleteEntityListener());
        setBeforeInsertEntityListener(src.isBeforeInsertEntityListener());
        setBeforeUpdateEntityListener(src.isBeforeUpdateEntityListener());
        setBeforeDetachEntityListener(src.isBeforeDetachEntityListener());
        setBeforeAttachEntityListener(src.isBeforeAttachEntityListener());

        setBeanName(src.getBeanName());

        setSimpleEntityType(src.getSimpleEntityType());
        setEntityType(src.getEntityType());
        setUseForEntities(src.getUseForEntities());

        setSource(src.getSource());
        setModule(src.getModule());
        setReference(src.getReference());
        setLanguage(src.getLanguage());

        return this;
    }

    /**
     * Gives the generic type argument: the entity's plain class name, or "Entity" when no type is
     * set. getFqnEntityType gives the full name instead.
     */
    public String getGenericType() {
        return entityType == null ? "Entity" : entityType.getClassName();
    }

    /**
     * Compares class name, package, all eight flags, bean name, both entity type fields, the
     * target set, source, module and reference. Language is left out here, as it is in hashCode,
     * so configs that differ only in language are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals an instance
        // of this class.
        if (o == null || getClass() != o.getClass()) return false;

        EntityListenerConfig that = (EntityListenerConfig) o;

        if (className != null ? !className.equals(that.className) : that.className != null) return false;
        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null) return false;
        if (afterDeleteEntityListener != that.afterDeleteEntityListener) return false;
        if (beforeAttachEntityListener != that.beforeAttachEntityListener) return false;
        if (afterInsertEntityListener != that.afterInsertEntityListener) return false;
        if (afterUpdateEntityListener != that.afterUpdateEntityListener) return false;
        if (beforeDeleteEntityListener != that.beforeDeleteEntityListener) return false;
        if (beforeDetachEntityListener != that.beforeDetachEntityListener) return false;
        if (beforeInsertEntityListener != that.beforeInsertEntityListener) return false;
        if (beforeUpdateEntityListener != that.beforeUpdateEntityListener) return false;
        if (beanName != null ? !beanName.equals(that.beanName) : that.beanName != null) return false;
        if (simpleEntityType != null ? !simpleEntityType.equals(that.simpleEntityType) : that.simpleEntityType != null)
            return false;
        if (entityType != null ? !entityType.equals(that.entityType) : that.entityType != null) return false;
        if (useForEntities != null ? !useForEntities.equals(that.useForEntities) : that.useForEntities != null)
            return false;
        if (source != null ? !source.equals(that.source) : that.source != null) return false;
        if (module != null ? !module.equals(that.module) : that.module != null) return false;
        if (reference != null ? !reference.equals(that.reference) : that.reference != null) return false;
        return true;
    }

    /**
     * Mixes the same fields as equals with the multiply-by-31 scheme, counting flags as 1 or 0.
     * For example, if only beforeAttach is true and every other field is false or null, the result
     * is 31 to the 16th power, wrapped to int.
     */
    @Override
    public int hashCode() {
        int result = (beforeAttachEntityListener ? 1 : 0);
        result = 31 * result + (beforeDetachEntityListener ? 1 : 0);
        result = 31 * result + (beforeDeleteEntityListener ? 1 : 0);
        result = 31 * result + (beforeInsertEntityListener ? 1 : 0);
        result = 31 * result + (beforeUpdateEntityListener ? 1 : 0);
        result = 31 * result + (afterDeleteEntityListener ? 1 : 0);
        result = 31 * result + (afterInsertEntityListener ? 1 : 0);
        result = 31 * result + (afterUpdateEntityListener ? 1 : 0);
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (beanName != null ? beanName.hashCode() : 0);
        result = 31 * result + (simpleEntityType != null ? simpleEntityType.hashCode() : 0);
        result = 31 * result + (entityType != null ? entityType.hashCode() : 0);
        result = 31 * result + (useForEntities != null ? useForEntities.hashCode() : 0);
        result = 31 * result + (reference != null ? reference.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (module != null ? module.hashCode() : 0);
        return result;
    }
}
