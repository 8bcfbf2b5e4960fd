/*
 * Applies a new parent chosen in the parent combo to the edited entity and its form. Warnings
 * about embeddable references and string-id base entities come first, while the edited entity
 * still holds the old parent; then the parent is set, inherited flags and parent name fields are
 * copied, and the form is switched into a non-persistent, embeddable or normal state. Dependent
 * field groups are refreshed and form listeners notified only in the normal state and outside
 * presenter updates.
 */
package com.telsaria.studio.ui.entitytree.editor;

import com.telsaria.studio.backend.entity.BaseEntityFinder;
import com.telsaria.studio.backend.entity.BaseEntityType;
import com.telsaria.studio.backend.entity.DatabaseSupport;
import com.telsaria.studio.backend.project.ProjectFeatures;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.entitytree.form.EntityFormListener;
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

import static com.telsaria.studio.ui.common.vaadin.FormHelper.setPropertyValue;

class ParentEntityChangeListener implements Property.ValueChangeListener {

    private Item item;

    final EntityPropertyFieldFactory factory;

    ParentEntityChangeListener(EntityPropertyFieldFactory factory, Item item) {
        this.factory = factory;
        this.item = item;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Entity newParent = (Entity) event.getProperty().getValue();
        onParentChanged(newParent);
    }

    private void onParentChanged(Entity newParent) {
        boolean mappedSuperclass = factory.presenter.entity.isMappedSuperclass();
        // Both checks compare against editedEntity.getParent(), so they must run before setParent
        // below replaces it with the new parent.
        warnAboutEmbeddableEntities();
        checkBaseStringIdEntity(newParent);

        EntityEditor.applyParentChange(factory.presenter, newParent);

        factory.presenter.editedEntity.setParent(newParent);

        // A cleared parent is allowed only for a mapped superclass, which just loses its parent
        // class name and package; for any other entity this throws IllegalStateException after
        // setParent(null) has already run.
        if (newParent == null) {
            if (!mappedSuperclass) {
                throw new IllegalStateException("Entity's superclass cannot be null");
            } else {
                setPropertyValue(item.getItemProperty("parentClassName"), null);
                setPropertyValue(item.getItemProperty("parentPackage"), null);
                return;
            }
        }

        // Each flag comes from the parent's isUpdatableEx-style getter and is applied by
        // updateInheritedFlag, which may lock the checkbox.
        updateInheritedFlag(newParent, newParent.isUpdatableEx(), "updatable", factory.presenter.form);
        updateInheritedFlag(newParent, newParent.isCreatableEx(), "creatable", factory.presenter.form);
        updateInheritedFlag(newParent, newParent.isHasUuidEx(), "hasUuid", factory.presenter.form);
        updateInheritedFlag(newParent, newParent.isVersionedEx(), "versioned", factory.presenter.form);
        updateInheritedFlag(newParent, newParent.isSoftDeleteEx(), "softDelete", factory.presenter.form);

        String parentClassName = newParent.getClassName();
        setPropertyValue(item.getItemProperty("parentClassName"), parentClassName);
        setPropertyValue(item.getItemProperty("parentPackage"), newParent.getPackageName());
        updateReplaceParent(newParent);

        // A non-persistent parent ends processing here, so embeddable and inheritance states are
        // not applied, nothing is marked modified and no listener is notified.
        if (applyNonPersistentState(newParent)) return;

        applyEmbeddableState(newParent);
        updateInheritanceEnabled(newParent);

        // Refreshes and notifications happen only for user changes to a non-embeddable entity; an
        // embeddable entity stops once its fields are set.
        if (factory.presenter.updating) return;
        if (factory.presenter.entity.isEmbeddable()) return;

        factory.presenter.markModified();
        factory.presenter.updateParentFields();
        factory.presenter.updateInheritanceFields();
        factory.presenter.updatePersistenceFields();
        factory.presenter.updatePrimaryKeyFields();

        for (Map.Entry<?, EntityFormListener> entry : factory.presenter.formListeners.entrySet()) {
            ((EntityFormListener) entry.getValue()).onParentChanged(newParent, null);
        }
    }

    /**
     * Acts only when the project's base group restricts inheritance. It walks up from the new
     * parent to the first ancestor with a non-blank table; if it finds one, the inheritance combo
     * is disabled and cleared, otherwise it is enabled. Example: parent A with a blank table whose
     * parent B has table "B" disables the combo.
     */
    private void updateInheritanceEnabled(Entity newParent) {
        boolean isProjectBamSeparate = ProjectFeatures.isInheritanceRestricted(factory.presenter.project.getBaseProjectsGroup());
        if (isProjectBamSeparate == false) {
            return;
        }

        Entity parent = newParent;
        while (parent != null && StringUtils.isBlank(parent.getTable())) {
            parent = parent.getParent();
        }

        ComboBox inheritanceField = (ComboBox) factory.presenter.form.getField("inheritanceType");

        if (parent != null) {
            inheritanceField.setEnabled(false);
            inheritanceField.setValue(null);
        } else {
            inheritanceField.setEnabled(true);
        }
    }

    /**
     * Applies only when the entity's base type is STRING_ID and its old parent exists and differs
     * from the new one. Moving onto the string-id base entity warns if the entity has no id
     * attribute, and moving away from it always warns; because the parents differ, at most one of
     * the two warnings appears.
     */
    private void checkBaseStringIdEntity(Entity newParent) {
        Entity currentParent = factory.presenter.editedEntity.getParent();
        if (BaseEntityFinder.getBaseEntityType(factory.presenter.entity) == BaseEntityType.STRING_ID && currentParent != null && !currentParent.equals(newParent)) {
            Entity baseStringIdEntity = BaseEntityFinder.findBaseEntity(BaseEntityType.STRING_ID, factory.presenter.project);

            if (newParent != null && newParent.equals(baseStringIdEntity)) {
                Object primaryKey = DatabaseSupport.findIdAttribute(factory.presenter.entity);
                if (primaryKey == null) {
                    factory.presenter.frame.showWarning(factory.presenter.messages.getMessage("EntityPropertiesPanel.warningBaseStringIdEntity"), null);
                }
            }

            if (currentParent.equals(baseStringIdEntity)) {
                factory.presenter.frame.showWarning(factory.presenter.messages.getMessage("EntityPropertiesPanel.warningNotBaseStringIdEntity"), null);
            }
        }
    }

    /**
     * Warns only when the old parent in the edited entity is the project's embeddable base entity
     * and differs from the entity's stored parent; the message lists every entity that references
     * this one, one per line after a leading newline, inserted into the localized text with
     * String.format.
     */
    private void warnAboutEmbeddableEntities() {
        Entity currentParent = factory.presenter.editedEntity.getParent();
        if (currentParent != null &&
                !currentParent.equals(factory.presenter.entity.getParent()) &&
                currentParent.equals(DatabaseSupport.getEmbeddableBaseEntity(factory.presenter.project))) {

            Set<Entity> embeddableRefEntities = DatabaseSupport.findReferencingEntities(factory.presenter.project.getEntities(), factory.presenter.entity);
            if (embeddableRefEntities.size() > 0) {
                StringBuilder message = new StringBuilder();
                message.append("\n");
                for (Entity entity : embeddableRefEntities) {
                    message.append(entity.getName());
                    message.append("\n");
                }

                factory.presenter.frame.showWarning(String.format(factory.presenter.messages.getMessage("EntityPropertiesPanel.warningEmbeddable"), message.toString()), null);
            }
        }
    }

    private void updateReplaceParent(Entity newParent) {
        // Replace-parent is enabled only for a persistent parent that is neither a mapped
        // superclass nor embeddable and is not among the project's own entities; otherwise the
        // checkbox is also forced to false.
        boolean parentReplaceable = newParent != null && canReplaceParent(newParent);
        EntityEditor.setFieldEnabled(factory.presenter, factory.presenter.form.getField("replaceParent"), parentReplaceable);

        if (!parentReplaceable) {
            FormHelper.setPropertyValue(factory.presenter.form.getField("replaceParent"), false);
        }
    }

    private boolean canReplaceParent(Entity newParent) {
        return !newParent.isMappedSuperclass()
                && !newParent.isEmbeddable()
                && !factory.presenter.project.getEntities().contains(newParent)
                && !DatabaseSupport.isNonPersistent(newParent);
    }

    /**
     * Returns true for a non-persistent parent, which tells onParentChanged to stop; in that case
     * table and inheritance are cleared, inheritance is disabled, all six flags including
     * mappedSuperclass are forced false and locked, and the entity becomes non-persistent. For a
     * persistent parent outside updates, the inheritance combo is made optional and enabled and
     * the entity is marked persistent.
     */
    private boolean applyNonPersistentState(Entity newParent) {
        Field tableNameField = factory.presenter.form.getField("table");
        Field inheritanceTypeField = factory.presenter.form.getField("inheritanceType");
        List<Field> commonParentFields = Arrays.asList(
                factory.presenter.form.getField("updatable"),
                factory.presenter.form.getField("creatable"),
                factory.presenter.form.getField("hasUuid"),
                factory.presenter.form.getField("versioned"),
                factory.presenter.form.getField("softDelete"),
                factory.presenter.form.getField("mappedSuperclass")
        );


        if (DatabaseSupport.isNonPersistent(newParent)) {
            //make these fields with empty values
            clearField(tableNameField);
            clearField(inheritanceTypeField);
            EntityEditor.setFieldEnabled(factory.presenter, inheritanceTypeField, false);
            for (Field commonParentField : commonParentFields) {
                // The read-only flag is lifted for the write and restored afterwards, because a
                // read-only field refuses value changes.
                commonParentField.setReadOnly(false);
                FormHelper.setPropertyValue(commonParentField, false);
                commonParentField.setReadOnly(true);
            }

            factory.presenter.entity.setPersistentEntity(false);
            return true;
        } else {
            if (!factory.presenter.updating) {
                factory.presenter.markModified();
                setFieldRequired(inheritanceTypeField, false);
                EntityEditor.setFieldEnabled(factory.presenter, inheritanceTypeField, true);

                factory.presenter.entity.setPersistentEntity(true);
            }
        }

        return false;
    }

    private void applyEmbeddableState(Entity newParent) {
        Field tableNameField = factory.presenter.form.getField("table");
        Field inheritanceTypeField = factory.presenter.form.getField("inheritanceType");
        List<Field> commonParentFields = Arrays.asList(
                factory.presenter.form.getField("updatable"),
                factory.presenter.form.getField("creatable"),
                factory.presenter.form.getField("hasUuid"),
                factory.presenter.form.getField("versioned"),
                factory.presenter.form.getField("softDelete")
        );

        // An embeddable parent, or the embeddable base entity itself, makes this entity embeddable
        // and non-persistent, clears table and inheritance, unsets mappedSuperclass and locks the
        // five inherited flags at false.
        if (newParent.isEmbeddable() || newParent.equals(DatabaseSupport.getEmbeddableBaseEntity(factory.presenter.project))) {
            setPropertyValue(item.getItemProperty("embeddable"), true);
            setPropertyValue(item.getItemProperty("persistentEntity"), false);
            clearField(tableNameField);
            clearField(inheritanceTypeField);
            setPropertyValue(item.getItemProperty("mappedSuperclass"), false);

            EntityEditor.setFieldEnabled(factory.presenter, inheritanceTypeField, false);
            for (Field commonParentField : commonParentFields) {
                commonParentField.setReadOnly(false);
                FormHelper.setPropertyValue(commonParentField, false);
                commonParentField.setReadOnly(true);
            }
        } else if (!newParent.isEmbeddable() && !newParent.equals(DatabaseSupport.getEmbeddableBaseEntity(factory.presenter.project))
                && factory.presenter.entity.isEmbeddable()) {
            setPropertyValue(item.getItemProperty("embeddable"), false);
            setPropertyValue(item.getItemProperty("persistentEntity"), true);
            factory.presenter.markModified();
            setFieldRequired(inheritanceTypeField, false);
            EntityEditor.setFieldEnabled(factory.presenter, inheritanceTypeField, true);
        }
    }

    /**
     * Null fields are skipped. The required flag is dropped before writing so the empty value is
     * not rejected on commit; checkboxes get false instead of null, and commit writes the value
     * through to the data source before the field is locked again.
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
     * Null fields are skipped; whatever the required argument, the field is unlocked and enabled.
     */
    private void setFieldRequired(Field field, boolean required) {
        if (field != null) {
            field.setReadOnly(false);
            field.setRequired(required);
            EntityEditor.setFieldEnabled(factory.presenter, field, true);
        }
    }

    /**
     * A parent flag of true forces the checkbox on and locks it. A false flag on a persistent
     * parent, or on one with a persistent ancestor, forces it off and locks it; otherwise the
     * checkbox takes the item's own value and stays editable.
     */
    private void updateInheritedFlag(Entity parent, boolean parentFlagValue, Object propertyName, Form form) {
        Field checkBox = form.getField(propertyName);
        checkBox.setReadOnly(false);
        if (parentFlagValue) {
            FormHelper.setPropertyValue(checkBox, true);
            checkBox.setReadOnly(true);
        } else {
            if (parent.isPersistentEntity() || DatabaseSupport.findPersistentAncestor(parent) != null) {
                FormHelper.setPropertyValue(checkBox, false);
                checkBox.setReadOnly(true);
            } else {
                FormHelper.setPropertyValue(checkBox, item.getItemProperty(propertyName).getValue());
            }
        }
    }
}
