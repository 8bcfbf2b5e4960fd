/*
 * Exposes an EntityModel as JavaBeans-style properties so that binding code in the entity UI can
 * read and write it. Each getter and setter forwards straight to the wrapped model, so the bean
 * keeps no copy of any value and every write reaches the model at once. Extending the JGoodies
 * Model base class gives the bean that class's property-change listener support.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityModel;
import com.jgoodies.binding.beans.Model;

import javax.annotation.Nullable;

public class EntityBean extends Model {

    /**
     * The wrapped model is the bean's only state. The constructor does not check it for null, and
     * every accessor dereferences it, so a null item makes the first get or set throw a
     * NullPointerException.
     */
    private EntityModel item;

    public EntityBean(EntityModel item) {
        this.item = item;
    }

    public String getClassName() {
        return item.getClassName();
    }

    public void setClassName(String name) {
        item.setClassName(name);
    }

    public String getPackageName() {
        return item.getPackageName();
    }

    public void setPackageName(String packageName) {
        item.setPackageName(packageName);
    }

    public String getName() {
        return item.getName();
    }

    public void setName(String name) {
        item.setName(name);
    }

    public String getNamePattern() {
        return item.getNamePattern();
    }

    public void setNamePattern(String namePattern) {
        item.setNamePattern(namePattern);
    }

    /**
     * Marked nullable, so binding code and callers must cope with a null data store coming back
     * from the model.
     */
    @Nullable
    public DataStore getDataStore() {
        return item.getDataStore();
    }

    public void setDataStore(DataStore dataStore) {
        item.setDataStore(dataStore);
    }

    public String getTable() {
        return item.getTable();
    }

    public void setTable(String table) {
        item.setTable(table);
    }

    public boolean isGenerateDdl() {
        return item.isGenerateDdl();
    }

    public void setGenerateDdl(boolean generateDdl) {
        item.setGenerateDdl(generateDdl);
    }

    /**
     * The read goes through isCreatableEx while the write goes through setCreatable. The bean
     * property name "creatable" comes from this isCreatable/setCreatable pair, so rename both
     * methods together or binding will no longer find the property.
     */
    public boolean isCreatable() {
        return item.isCreatableEx();
    }

    public void setCreatable(boolean value) {
        item.setCreatable(value);
    }

    /**
     * Under JavaBeans naming the isHasUuid/setHasUuid pair forms the property "hasUuid". The
     * getter reads isHasUuidEx on the model, not a plain isHasUuid.
     */
    public boolean isHasUuid() {
        return item.isHasUuidEx();
    }

    public void setHasUuid(boolean hasUuid) {
        item.setHasUuid(hasUuid);
    }

    /**
     * Like creatable and hasUuid, the updatable, softDelete and versioned getters read the model's
     * Ex-suffixed method while the setters call the plain setter.
     */
    public boolean isUpdatable() {
        return item.isUpdatableEx();
    }

    public void setUpdatable(boolean updatable) {
        item.setUpdatable(updatable);
    }

    public boolean isDbView() {
        return item.isDbView();
    }

    public void setDbView(boolean dbView) {
        item.setDbView(dbView);
    }

    public boolean isSoftDelete() {
        return item.isSoftDeleteEx();
    }

    public void setSoftDelete(boolean softDelete) {
        item.setSoftDelete(softDelete);
    }

    public boolean isVersioned() {
        return item.isVersionedEx();
    }

    public void setVersioned(boolean versioned) {
        item.setVersioned( versioned);
    }

    public boolean isReplaceParent() {
        return item.isReplaceParent();
    }

    public void setReplaceParent(boolean replaceParent) {
        item.setReplaceParent(replaceParent);
    }

    public boolean isMappedSuperclass() {
        return item.isMappedSuperclass();
    }

    public void setMappedSuperclass(boolean mappedSuperclass) {
        item.setMappedSuperclass(mappedSuperclass);
    }

    /**
     * The inheritance type, the discriminator fields and the primary-key join column names pass
     * through to the model one by one, with no checks here that they agree with each other.
     */
    public InheritanceType getInheritanceType() {
        return item.getInheritanceType();
    }

    public void setInheritanceType(InheritanceType inheritanceType) {
        item.setInheritanceType(inheritanceType);
    }

    public String getDiscriminatorColumnName() {
        return item.getDiscriminatorColumnName();
    }

    public void setDiscriminatorColumnName(String discriminatorColumnName) {
        item.setDiscriminatorColumnName(discriminatorColumnName);
    }

    public DiscriminatorType getDiscriminatorType() {
        return item.getDiscriminatorType();
    }

    public void setDiscriminatorType(DiscriminatorType discriminatorType) {
        item.setDiscriminatorType(discriminatorType);
    }

    /**
     * Marked nullable: the model may report no parent, and UI code reading this property must
     * allow for that.
     */
    @Nullable
    public Entity getParent() {
        return item.getParent();
    }

    public void setParent(Entity parent) {
        item.setParent(parent);
    }

    public String getDiscriminator() {
        return item.getDiscriminator();
    }

    public void setDiscriminator(String discriminator) {
        item.setDiscriminator(discriminator);
    }

    /**
     * The discriminator length is a String on both sides and is passed through without any
     * parsing, so this bean accepts any text, including an empty string.
     */
    public String getDiscriminatorLength() {
        return item.getDiscriminatorLength();
    }

    public void setDiscriminatorLength(String discriminatorLength) {
        item.setDiscriminatorLength(discriminatorLength);
    }

    public String getPrimaryKeyJoinColumnName() {
        return item.getPrimaryKeyJoinColumnName();
    }

    public void setPrimaryKeyJoinColumnName(String primaryKeyJoinColumnName) {
        item.setPrimaryKeyJoinColumnName(primaryKeyJoinColumnName);
    }

    public String getPrimaryKeyReferencedColumnName() {
        return item.getPrimaryKeyReferencedColumnName();
    }

    public void setPrimaryKeyReferencedColumnName(String primaryKeyReferencedColumnName) {
        item.setPrimaryKeyReferencedColumnName(primaryKeyReferencedColumnName);
    }

    public boolean isEmbeddable() {
        return item.isEmbeddable();
    }

    public void setEmbeddable(boolean embeddable) {
        item.setEmbeddable(embeddable);
    }

    public boolean isPersistentEntity() {
        return item.isPersistentEntity();
    }

    public void setPersistentEntity(boolean persistentEntity) {
        item.setPersistentEntity(persistentEntity);
    }
}
