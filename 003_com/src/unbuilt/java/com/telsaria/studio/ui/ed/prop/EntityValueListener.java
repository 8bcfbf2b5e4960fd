/*
 * Reacts when the user or code picks a parent entity on the entity properties form, and pushes
 * that choice into the form. It first shows warnings, comparing the original entity's old parent
 * with the new one, and only then records the new parent on the original entity. For a non-null
 * parent it copies the inherited flags, the parent's class and package, and the replace-parent,
 * embeddable and inheritance-type state into the form item. When the owner is not loading and the
 * entity is not embeddable, it also asks the owner and every attribute editor to recompute
 * dependent field state.
 */
package com.telsaria.studio.ui.ed.prop;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages.Common;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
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
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;

/**
 * The item is the form's data item whose parent-related properties this listener writes, and
 * panel.owner supplies the entity, form, project and editors it updates.
 */
class EntityValueListener implements Property.ValueChangeListener {

    private Item item;

    final PropertyFieldFactory panel;

    EntityValueListener(PropertyFieldFactory panel, Item item) {
        this.panel = panel;
        this.item = item;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The selected value must be an Entity or null, or the cast fails.
        Entity parentEntity = (Entity) event.getProperty().getValue();
        updateForEntity(parentEntity);
    }

    private void updateForEntity(Entity parentEntity) {
        // This is read before anything changes, and it decides below whether a null parent is
        // allowed.
        boolean baseEntity = panel.owner.entity.isMappedSuperclass();
        // Both checks must run before originalEntity.setParent below, because they read the old
        // parent from originalEntity; after that call, old and new parents would be equal and no
        // warning would appear.
        showEmbeddableWarning();
        checkStringIdEntity(parentEntity);

        panel.owner.applyParentSelection(parentEntity);

        panel.owner.originalEntity.setParent(parentEntity);

        // A null parent is accepted only for a mapped superclass, which then has its parent class
        // name and package cleared; any other entity throws.
        if (parentEntity == null) {
            if (!baseEntity) {
                throw new IllegalStateException("Entity's superclass cannot be null");
            } else {
                FormHelper.setPropertyValue(item.getItemProperty("parentClassName"), null);
                FormHelper.setPropertyValue(item.getItemProperty("parentPackage"), null);
            }
        } else {
            // Each flag gets the value returned by the parent's matching Ex getter;
            // updateFlagCheckBox decides whether the checkbox is locked.
            updateFlagCheckBox(parentEntity, parentEntity.isUpdatableEx(), "updatable", panel.owner.form);
            updateFlagCheckBox(parentEntity, parentEntity.isCreatableEx(), "creatable", panel.owner.form);
            updateFlagCheckBox(parentEntity, parentEntity.isHasUuidEx(), "hasUuid", panel.owner.form);
            updateFlagCheckBox(parentEntity, parentEntity.isVersionedEx(), "versioned", panel.owner.form);
            updateFlagCheckBox(parentEntity, parentEntity.isSoftDeleteEx(), "softDelete", panel.owner.form);
            String className = parentEntity.getClassName();
            FormHelper.setPropertyValue(item.getItemProperty("parentClassName"), className);
            FormHelper.setPropertyValue(item.getItemProperty("parentPackage"), parentEntity.getPackageName());

            updateReplaceParent(parentEntity);

            updateEmbeddableState(parentEntity);

            updateInheritanceType(parentEntity);

            // While the owner is loading, only the form values above are set and the owner-wide
            // recalculations below are skipped.
            if (panel.owner.loading)
                return;

            if (!panel.owner.entity.isEmbeddable()) {

                panel.owner.updateFieldRequirements();
                panel.owner.updateInheritanceOptions();
                panel.owner.updateInheritanceFields();
                panel.owner.updateInheritanceVisibility();
                panel.owner.updateDataStoreEnabled();

                for (Map.Entry<Attribute, AttributePropertiesPanel> entry : panel.owner.attributeEditors.entrySet()) {
                    // Every attribute editor recomputes its column requirement against the new
                    // parent, with null as the second argument.
                    entry.getValue().updateColumnRequired(parentEntity, null);
                }
            }
        }
    }

    private void updateInheritanceType(Entity parentEntity) {
        // If the project's base projects group does not support inheritance, the inheritance field
        // is left untouched.
        if (!BaseProjectVersions.isInheritanceSupported(panel.owner.project.getBaseProjectsGroup()))
            return;

        // nearest ancestor that declares its own table
        Entity anyTableEntity = parentEntity;
        // Example: the parent B has a blank table and its parent A has a table, so anyTableEntity
        // becomes A; if no ancestor has a table, the loop ends at null.
        while (anyTableEntity != null && StringUtils.isBlank(anyTableEntity.getTable())) {
            anyTableEntity = anyTableEntity.getParent();
        }

        ComboBox inheritanceField = (ComboBox) panel.owner.form.getField("inheritanceType");
        // An ancestor with a table fixes the inheritance type, so the field is disabled and
        // cleared, and its null-selection item becomes that ancestor's inheritance type, which the
        // empty selection then displays.
        if (anyTableEntity != null) {
            inheritanceField.setEnabled(false);
            inheritanceField.setValue(null);
            inheritanceField.setNullSelectionItemId(EntityDesignHelper.getInheritanceType(anyTableEntity));
        } else {
            inheritanceField.setEnabled(true);
            inheritanceField.setNullSelectionItemId(null);
        }
    }

    private void checkStringIdEntity(Entity parentEntity) {
        Entity oldParent = panel.owner.originalEntity.getParent();
        // A prompt appears only for string-id entities that already had a parent which now
        // changes; a first assignment, where oldParent is null, never prompts.
        if (IdTypeHelper.getIdType(panel.owner.entity) == IdType.STRING && oldParent != null && !oldParent.equals(parentEntity)) {
            String message = null;
            Consumer<Entity> consumer;
            Entity parentString = IdTypeHelper.getBaseEntity(IdType.STRING, panel.owner.project);
            // Moving under the string-id base entity while no id attribute exists offers to add a
            // mandatory String id attribute named id, with length 10, to the attribute container.
            if (parentEntity != null && parentEntity.equals(parentString) && EntityDesignHelper.getIdAttribute(panel.owner.entity) == null) {
                message = panel.owner.messages.getMessage("EntityPropertiesPanel.warningBaseStringIdEntity");
                consumer = (Entity e) -> {
                    EntityAttribute idAttr = new EntityAttribute("id", BasicDatatype.String, MappingType.DATATYPE, "ID");
                    idAttr.setId(true);
                    idAttr.setMandatory(true);
                    idAttr.setLength("10");
                    panel.owner.attributeContainer.addBean(idAttr);
                };
            } else if (oldParent.equals(parentString)) {
                // Leaving the string-id base entity puts the first id attribute's name, or id if
                // there is none, into the message.
                String idAttrName = panel.owner.entity.getAttributes().stream()
                        .filter(EntityAttribute::isId)
                        .map(Attribute::getName)
                        .findFirst().orElse("id");
                message = panel.owner.messages.getMessage("EntityPropertiesPanel.warningNotBaseStringIdEntity", new Object[] {idAttrName});

                consumer = (Entity e) -> {
                    // On confirmation, only the first String id attribute in the container is
                    // removed, and the entity editor then refreshes getId and setId.
                    List<Integer> itemIds = (List<Integer>) panel.owner.attributeContainer.getItemIds();
                    for (Integer itemId : itemIds) {
                        EntityAttribute attr = (EntityAttribute) panel.owner.attributeContainer.getItem(itemId).getBean();
                        if (attr.isId() && attr.getType() == BasicDatatype.String) {
                            panel.owner.attributeContainer.removeItem(itemId);
                            break;
                        }
                    }
                    panel.owner.entityEditor.updateMethods(panel.owner.entity, ImmutableSet.of("getId", "setId"));
                };
            } else {
                // Any other parent change needs no confirmation.
                return;
            }

            // Option 0 is Yes, so the chosen consumer runs only on Yes; it ignores its argument
            // and works on the owner's state.
            panel.owner.app.showOptionDialog(panel.owner.messages.getMessage("ConfirmDialog.title"),
                    message,
                    new String[] {
                            panel.owner.messages.get(Common.YES),
                            panel.owner.messages.get(Common.NO),
                    }, answer -> {
                        if (answer == 0) {
                            consumer.accept(panel.owner.entity);
                        }
                    });
        }
    }

    private void showEmbeddableWarning() {
        Entity oldParentEntity = panel.owner.originalEntity.getParent();
        // The warning applies only when the original parent differs from the entity's current
        // parent and that original parent was the project's embeddable base entity.
        if (oldParentEntity != null && !oldParentEntity.equals(panel.owner.entity.getParent())) {
            Entity embeddableEntity = EntityDesignHelper.getEmbeddableBaseEntity(panel.owner.project);
            if (oldParentEntity.equals(embeddableEntity)) {
                Set<Entity> affectedEntities = EntityDesignHelper.findAffectedEntities(panel.owner.project.getEntities(), panel.owner.entity);
                // Nothing is shown when no entity is affected; otherwise each affected name goes
                // on its own line after a leading newline and is passed as the format argument.
                if (affectedEntities.size() > 0) {
                    StringBuilder sb = new StringBuilder("\n");
                    for (Entity affectedEntity : affectedEntities) {
                        sb.append(affectedEntity.getName()).append("\n");
                    }
                    String message = String.format(panel.owner.messages.getMessage("EntityPropertiesPanel.warningEmbeddable"), sb.toString());
                    panel.owner.app.showNotification(message, null);
                }
            }
        }
    }

    private void updateReplaceParent(Entity parentEntity) {
        boolean entityChanging = parentEntity != null;
        // replaceParent is enabled only for a parent that isReplaceableParent accepts; otherwise
        // it is disabled and forced to false, so an earlier true cannot remain.
        boolean preventEntityChanging = entityChanging
                ? isReplaceableParent(parentEntity) : false;

        panel.owner.setFieldEnabled(panel.owner.form.getField("replaceParent"), preventEntityChanging);
        if (!preventEntityChanging) {
            FormHelper.setPropertyValue(panel.owner.form.getField("replaceParent"), Boolean.FALSE);
        }
    }

    private boolean isReplaceableParent(Entity entity) {
        // The parent is replaceable only if it is not a mapped superclass, not embeddable, not
        // non-persistent, and not among the project's own entities.
        return !(entity.isMappedSuperclass()
                || entity.isEmbeddable()
                || panel.owner.project.getEntities().contains(entity)
                || entity.isNonPersistent());
    }

    /**
     * If the new parent is embeddable, marks the entity as embeddable and resets the table,
     * inheritance and flag fields.
     *
     * Otherwise, if the entity itself was embeddable, turns it into a persistent entity again.
     */
    private void updateEmbeddableState(Entity parentEntity) {
        final Field tableField = panel.owner.form.getField("table");
        final Field inheritanceField = panel.owner.form.getField("inheritanceType");
        final List<Field> flagFields = Arrays.asList(
                panel.owner.form.getField("updatable"),
                panel.owner.form.getField("creatable"),
                panel.owner.form.getField("hasUuid"),
                panel.owner.form.getField("versioned"),
                panel.owner.form.getField("softDelete")
        );
        // An embeddable parent, or the embeddable base entity itself, makes this entity embeddable
        // and not persistent, clears and locks the table and inheritance fields, and turns off
        // mapped superclass.
        if (parentEntity.isEmbeddable() || parentEntity.equals(EntityDesignHelper.getEmbeddableBaseEntity(panel.owner.project))) {
            FormHelper.setPropertyValue(item.getItemProperty("embeddable"), true);
            FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), false);
            resetField(tableField);
            resetField(inheritanceField);
            FormHelper.setPropertyValue(item.getItemProperty("mappedSuperclass"), false);

            panel.owner.setFieldEnabled(inheritanceField, false);

            for (Field flagField : flagFields) {
                // Each flag is unlocked just long enough to write false and is then locked again,
                // because Vaadin rejects value changes on read-only fields.
                flagField.setReadOnly(false);
                FormHelper.setPropertyValue(flagField, false);
                flagField.setReadOnly(true);
            }
        } else {
            // At this point the parent is neither embeddable nor the embeddable base, so this
            // branch runs only when the entity itself is currently embeddable, and turns it back
            // into a persistent entity.
            if (!parentEntity.isEmbeddable()
                    && !parentEntity.equals(EntityDesignHelper.getEmbeddableBaseEntity(panel.owner.project))
                    && panel.owner.entity.isEmbeddable()) {
                FormHelper.setPropertyValue(item.getItemProperty("embeddable"), false);
                FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), true);

                panel.owner.updateFieldRequirements();

                // These calls come after updateFieldRequirements, so the inheritance field ends up
                // optional and enabled whatever that call set.
                setFieldRequired(inheritanceField, false);
                panel.owner.setFieldEnabled(inheritanceField, true);
            }
        }
    }

    /**
     * A null field is ignored; otherwise checkboxes get false and other fields get null, and
     * commit writes that value to the data source before the field is locked again.
     */
    private void resetField(Field field) {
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
     * The field is left writable and enabled whatever the required value is.
     */
    private void setFieldRequired(Field field, boolean required) {
        if (field != null) {
            field.setReadOnly(false);
            field.setRequired(required);
            panel.owner.setFieldEnabled(field, true);
        }
    }

    private void updateFlagCheckBox(Entity parentEntity, boolean value, Object propertyId, Form form) {
        CheckBox checkBox = (CheckBox) form.getField(propertyId);
        FlagValueListener l = panel.owner.attributeBindings.get(propertyId);
        // The property's listener is disabled during the update so that setting the checkbox from
        // code does not call manageSystemAttributes; it is enabled again at the end.
        l.setEnabled(false);
        checkBox.setReadOnly(false);
        // If the parent's flag is true, the checkbox shows true and is locked, and the owner's
        // flag for this property is set to false.
        if (value) {
            FormHelper.setPropertyValue(checkBox, true);
            checkBox.setReadOnly(true);
            panel.owner.setFlagValue(l.getPropertyName(), false);
        } else {
            boolean v;
            // A non-persistent parent with no persistent ancestor keeps the item's current value
            // and leaves the checkbox editable; otherwise the value becomes false and is locked.
            if (!parentEntity.isPersistentEntity() && EntityDesignHelper.findPersistentParent(parentEntity) == null) {
                v = (Boolean) item.getItemProperty(propertyId).getValue();
            } else {
                v = false;
                checkBox.setReadOnly(true);
            }
            FormHelper.setPropertyValue(checkBox, v);
            // The owner's flag follows the value shown, and Boolean.TRUE.equals maps anything but
            // true to false.
            panel.owner.setFlagValue(l.getPropertyName(), Boolean.TRUE.equals(v));
        }
        l.setEnabled(true);
    }
}
