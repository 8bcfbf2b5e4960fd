/*
 * Reacts to a new parent chosen in the parent combo box by reshaping the entity form around that
 * parent. applyParent first issues warnings that compare the draft's previous parent with the new
 * one, then records the new parent on the presenter and the draft. It mirrors the parent's
 * inherited flags and names into the form, then switches the form into non-persistent, embeddable
 * or normal persistent mode. Unless the presenter is updating or the entity is embeddable, it ends
 * by refreshing captions, fields, layout and panels. The helpers unlock a field before each write
 * and lock it again afterwards, since a read-only field rejects value changes.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.backend.entities.EntityIdSupport;
import com.telsaria.studio.backend.entities.IdType;
import com.telsaria.studio.backend.entities.MetadataService;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.DialogCallback;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.designer.panels.EntityPanel;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

class ParentEntityListener implements Property.ValueChangeListener {

    final EntityFieldFactory factory;

    /**
     * Bean item of the edited entity; parent names and the embeddable, persistence and
     * mapped-superclass flags are written to it directly.
     */
    private Item item;

    ParentEntityListener(EntityFieldFactory factory, Item item) {
        this.factory = factory;
        this.item = item;
    }

    public void valueChange(Property.ValueChangeEvent event) {
        Entity parent = (Entity) event.getProperty().getValue();
        applyParent(parent);
    }

    private void applyParent(Entity parent) {
        // Read before any change, so the null-parent rule below uses the flag as it stood when the
        // parent was picked.
        boolean mappedSuperclass = factory.presenter.entity.isMappedSuperclass();

        // Both warning checks read the draft's old parent, so they must run before draft.setParent
        // replaces it.
        warnEmbeddableConflict();

        checkBaseIdWarnings(parent);

        EntityPropertiesPresenter.linkParent(factory.presenter, parent);
        factory.presenter.draft.setParent(parent);

        // Only a mapped superclass may have no parent; in that case the parent names are cleared
        // and nothing else is adjusted. For any other entity the exception is thrown after the
        // null parent has already been recorded.
        if (parent == null) {
            if (!mappedSuperclass)
                throw new IllegalStateException("Entity's superclass cannot be null");
            FormHelper.setPropertyValue(item.getItemProperty("parentClassName"), null);
            FormHelper.setPropertyValue(item.getItemProperty("parentPackage"), null);
            return;
        }

        // Each flag is forced or released according to the parent. For example, a parent whose
        // isUpdatableEx is true leaves updatable checked and read-only.
        syncField(parent, parent.isUpdatableEx(), "updatable", factory.presenter.form);
        syncField(parent, parent.isCreatableEx(), "creatable", factory.presenter.form);
        syncField(parent, parent.isHasUuidEx(), "hasUuid", factory.presenter.form);
        syncField(parent, parent.isVersionedEx(), "versioned", factory.presenter.form);
        syncField(parent, parent.isSoftDeleteEx(), "softDelete", factory.presenter.form);

        String parentClassName = parent.getClassName();
        FormHelper.setPropertyValue(item.getItemProperty("parentClassName"), parentClassName);
        FormHelper.setPropertyValue(item.getItemProperty("parentPackage"), parent.getPackageName());

        updateReplaceParent(parent);

        // A non-persistent parent has already cleared and locked everything, so embeddable
        // handling, inheritance and the refresh are skipped.
        if (applyPersistenceMode(parent)) return;

        applyEmbeddableMode(parent);

        updateInheritanceEnabled(parent);

        if (factory.presenter.updating) return;

        // For embeddable entities all properties have already been updated
        if (factory.presenter.entity.isEmbeddable()) return;

        factory.presenter.clearWarnings();

        factory.presenter.refreshCaptions();
        factory.presenter.refreshFields();
        factory.presenter.updateLayout();
        factory.presenter.reloadPanels();

        // Each panel receives the new parent with a null second argument.
        for (Map.Entry<String, EntityPanel> entry : factory.presenter.panels.entrySet()) {
            entry.getValue().applyParent(parent, null);
        }
    }

    /**
     * Acts only for project groups that restrict inheritance. If any ancestor, starting from the
     * parent, has a table, the inheritance type is cleared and disabled; otherwise it is enabled.
     */
    private void updateInheritanceEnabled(Entity parent) {
        if (!ProjectGroups.restrictsInheritance(factory.presenter.project.getBaseProjectsGroup())) {
            return;
        }
        // Example: a parent without a table whose own parent has table ORDERS stops the loop at
        // that grandparent, so the field is disabled. If no ancestor has a table, e ends as null.
        Entity e = parent;
        while (e != null && StringUtils.isBlank(e.getTable())) {
            e = e.getParent();
        }

        ComboBox field = (ComboBox) factory.presenter.form.getField("inheritanceType");
        if (e != null) {
            field.setEnabled(false);
            field.setValue(null);
        } else {
            field.setEnabled(true);
        }
    }

    /**
     * Warns only for entities with a STRING id type, and only when a previous parent existed and
     * differs from the new one. Moving onto the string-id base entity warns when the entity has no
     * id attribute; moving off it always warns. Both cannot fire at once, since the old and new
     * parents differ.
     */
    private void checkBaseIdWarnings(Entity parent) {
        Entity oldParent = factory.presenter.draft.getParent();
        if (EntityIdSupport.getIdType(factory.presenter.entity) == IdType.STRING) {
            if (oldParent != null && !oldParent.equals(parent)) {
                Entity baseEntity = EntityIdSupport.getBaseEntity(IdType.STRING, factory.presenter.project);
                if (parent != null && parent.equals(baseEntity)) {
                    if (MetadataService.getIdAttribute(factory.presenter.entity) == null) {
                        factory.presenter.view.showWarning(factory.presenter.messages.getMessage("EntityPropertiesPanel.warningBaseStringIdEntity"), (DialogCallback) null);
                    }
                }
                if (oldParent.equals(baseEntity)) {
                    factory.presenter.view.showWarning(factory.presenter.messages.getMessage("EntityPropertiesPanel.warningNotBaseStringIdEntity"), (DialogCallback) null);
                }
            }
        }
    }

    /**
     * Warns when the draft's old parent is set, differs from the entity's current parent and is
     * the embeddable base, provided other project entities reference this entity. Their names are
     * listed one per line inside the localized message.
     */
    private void warnEmbeddableConflict() {
        Entity oldParent = factory.presenter.draft.getParent();
        if (oldParent != null) {
            if (!oldParent.equals(factory.presenter.entity.getParent())) {
                if (oldParent.equals(MetadataService.getEmbeddableBase(factory.presenter.project))) {
                    Set<Entity> conflictingEntities = MetadataService.findReferencingEntities(factory.presenter.project.getEntities(), factory.presenter.entity);
                    if (conflictingEntities.size() > 0) {
                        StringBuilder builder = new StringBuilder("\n");
                        for (Entity e : conflictingEntities) {
                            builder.append(e.getName()).append("\n");
                        }
                        factory.presenter.view.showWarning(String.format(factory.presenter.messages.getMessage("EntityPropertiesPanel.warningEmbeddable"), builder.toString()), (DialogCallback) null);
                    }
                }
            }
        }
    }

    /**
     * When replaceParent is disabled its value is also forced to false, so a stale true is not
     * kept.
     */
    private void updateReplaceParent(Entity parent) {
        boolean enabled = parent != null && canReplaceParent(parent);
        EntityPropertiesPresenter.setFieldEnabled(factory.presenter, factory.presenter.form.getField("replaceParent"), enabled);
        if (!enabled) {
            FormHelper.setPropertyValue(factory.presenter.form.getField("replaceParent"), false);
        }
    }

    /**
     * True only for a persistent, non-embeddable, non-mapped-superclass parent that is not one of
     * the project's own entities.
     */
    private boolean canReplaceParent(Entity parent) {
        return !parent.isMappedSuperclass()
                && !parent.isEmbeddable()
                && !factory.presenter.project.getEntities().contains(parent)
                && !MetadataService.isNonPersistent(parent);
    }

    /**
     * Returns true for a non-persistent parent, telling applyParent to stop. In that case table
     * and inheritance are cleared and locked, the six flags including mappedSuperclass are locked
     * at false, and the entity becomes non-persistent. For a persistent parent outside an update,
     * inheritance is reopened as optional and the entity is marked persistent; during an update
     * nothing changes. Both persistent cases return false.
     */
    private boolean applyPersistenceMode(Entity parent) {
        Field table = factory.presenter.form.getField("table");
        Field inheritance = factory.presenter.form.getField("inheritanceType");
        List<Field> flags = Arrays.asList(
                factory.presenter.form.getField("updatable"),
                factory.presenter.form.getField("creatable"),
                factory.presenter.form.getField("hasUuid"),
                factory.presenter.form.getField("versioned"),
                factory.presenter.form.getField("softDelete"),
                factory.presenter.form.getField("mappedSuperclass"));

        if (MetadataService.isNonPersistent(parent)) {
            clearField(table);
            clearField(inheritance);
            EntityPropertiesPresenter.setFieldEnabled(factory.presenter, inheritance, false);
            for (Field flagField : flags) {
                flagField.setReadOnly(false);
                FormHelper.setPropertyValue(flagField, false);
                flagField.setReadOnly(true);
            }
            factory.presenter.entity.setPersistentEntity(false);
            return true;
        } else if (!factory.presenter.updating) {
            factory.presenter.clearWarnings();
            setFieldRequired(inheritance, false);
            EntityPropertiesPresenter.setFieldEnabled(factory.presenter, inheritance, true);
            factory.presenter.entity.setPersistentEntity(true);
            return false;
        }

        return false;
    }

    /**
     * A parent that is embeddable, or is the project's embeddable base, makes the entity
     * embeddable and non-persistent. Table and inheritance are then cleared and locked,
     * mappedSuperclass is set false on the item, and the five flags are locked at false. Any other
     * parent reverts an embeddable entity to persistent with inheritance reopened; a
     * non-embeddable entity is left as is.
     */
    private void applyEmbeddableMode(Entity parent) {
        Field table = factory.presenter.form.getField("table");
        Field inheritance = factory.presenter.form.getField("inheritanceType");
        List<Field> flags = Arrays.asList(
                factory.presenter.form.getField("updatable"),
                factory.presenter.form.getField("creatable"),
                factory.presenter.form.getField("hasUuid"),
                factory.presenter.form.getField("versioned"),
                factory.presenter.form.getField("softDelete"));
        if (parent.isEmbeddable() || parent.equals(MetadataService.getEmbeddableBase(factory.presenter.project))) {
            FormHelper.setPropertyValue(item.getItemProperty("embeddable"), true);
            FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), false);
            clearField(table);
            clearField(inheritance);
            FormHelper.setPropertyValue(item.getItemProperty("mappedSuperclass"), false);
            EntityPropertiesPresenter.setFieldEnabled(factory.presenter, inheritance, false);
            for (Field flagField : flags) {
                flagField.setReadOnly(false);
                FormHelper.setPropertyValue(flagField, false);
                flagField.setReadOnly(true);
            }
        } else if (!parent.isEmbeddable() && !parent.equals(MetadataService.getEmbeddableBase(factory.presenter.project))) {
            if (factory.presenter.entity.isEmbeddable()) {
                FormHelper.setPropertyValue(item.getItemProperty("embeddable"), false);
                FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), true);
                factory.presenter.clearWarnings();
                setFieldRequired(inheritance, false);
                EntityPropertiesPresenter.setFieldEnabled(factory.presenter, inheritance, true);
            }
        }
    }

    /**
     * Unlocks the field, makes it optional and empties it (false for checkboxes, null otherwise).
     * It then commits the empty value to the data source and locks the field again. A null field
     * is ignored.
     */
    private void clearField(Field field) {
        if (field != null) {
            field.setReadOnly(false);
            field.setRequired(false);
            if (field instanceof CheckBox) {
                FormHelper.setPropertyValue(field, false);
            } else {
                FormHelper.setPropertyValue(field, null);
            }
            field.commit();
            field.setReadOnly(true);
        }
    }

    /**
     * Besides setting the required flag, this also unlocks and enables the field; a null field is
     * ignored.
     */
    private void setFieldRequired(Field field, boolean required) {
        if (field != null) {
            field.setReadOnly(false);
            field.setRequired(required);
            EntityPropertiesPresenter.setFieldEnabled(factory.presenter, field, true);
        }
    }

    /**
     * Three outcomes: a true inherited flag checks and locks the field. Otherwise, a parent that
     * is persistent or has a persistent ancestor unchecks and locks it. Otherwise the field stays
     * editable and is reset to the entity's own value from the item.
     */
    private void syncField(Entity parent, boolean defaultValue, Object propertyId, Form form) {
        Field field = form.getField(propertyId);
        field.setReadOnly(false);
        if (defaultValue) {
            FormHelper.setPropertyValue(field, true);
            field.setReadOnly(true);
        } else if (parent.isPersistentEntity() || MetadataService.findPersistentAncestor(parent) != null) {
            FormHelper.setPropertyValue(field, false);
            field.setReadOnly(true);
        } else {
            FormHelper.setPropertyValue(field, item.getItemProperty(propertyId).getValue());
        }
    }
}
