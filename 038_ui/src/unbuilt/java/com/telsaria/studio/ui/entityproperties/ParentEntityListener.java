/*
 * Applies a newly selected parent to the entity being edited. valueChange passes the selection to
 * applyParentEntity. That method first warns about and confirms id changes by comparing with the
 * previous parent, still held in panel.baseEntity. It then rebuilds the inherited attributes,
 * stores the new parent and updates the item properties and fields that depend on it: the flag
 * checkboxes, parent class and package, replaceParent, embeddable state and inheritance type. Only
 * when the panel is not loading and the entity is not embeddable does it also refresh the rest of
 * the panel and pass the parent to each attribute panel.
 */
package com.telsaria.studio.ui.entityproperties;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.ed.EntityHelper;
import com.telsaria.studio.backend.ed.EntityIdTypes;
import com.telsaria.studio.backend.ed.IdType;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.CommonCaptions;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeKind;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.NamedEntity;
import com.telsaria.studio.ui.common.DialogCallback;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.datamodel.attributes.AttributeSwitch;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;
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

class ParentEntityListener implements ValueChangeListener {
    final EntityFieldFactory factory;

    /**
     * This is the form's bean item. The parent-derived properties are written into it through
     * FormHelper.
     */
    private Item item;

    ParentEntityListener(EntityFieldFactory factory,Item item) {
        this.factory = factory;
        this.item = item;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Entity newParent = (Entity) event.getProperty().getValue();
        applyParentEntity(newParent);
    }

    private void applyParentEntity(Entity newParent) {
        // This is read before any item property below is changed, because updateEmbeddableState
        // can reset mappedSuperclass.
        boolean mappedSuperclass = factory.panel.entity.isMappedSuperclass();

        // Both checks run before baseEntity.setParent because they read the previous parent from
        // baseEntity.
        warnEmbeddableEntities();
        checkIdConfirmation(newParent);

        factory.panel.fillAttributes(newParent);
        factory.panel.baseEntity.setParent(newParent);

        // A null parent is accepted only for a mapped superclass, in which case the parent class
        // name and package are cleared and nothing else is updated. For any other entity, the
        // exception comes after the attributes have been refilled and baseEntity's parent has been
        // set to null.
        if (newParent == null) {
            if (!mappedSuperclass) {
                throw new IllegalStateException("Entity's superclass cannot be null");
            }
            FormHelper.setPropertyValue(item.getItemProperty("parentClassName"), null);
            FormHelper.setPropertyValue(item.getItemProperty("parentPackage"), null);
            return;
        }

        // Each flag is taken from the parent's matching Ex method and applied to the checkbox with
        // the same property id.
        updateFlagCheckbox(newParent,newParent.isUpdatableEx(),"updatable",factory.panel.form);
        updateFlagCheckbox(newParent,newParent.isCreatableEx(),"creatable",factory.panel.form);
        updateFlagCheckbox(newParent,newParent.isHasUuidEx(),"hasUuid",factory.panel.form);
        updateFlagCheckbox(newParent,newParent.isVersionedEx(),"versioned",factory.panel.form);
        updateFlagCheckbox(newParent,newParent.isSoftDeleteEx(),"softDelete",factory.panel.form);

        String parentClassName = newParent.getClassName();
        FormHelper.setPropertyValue(item.getItemProperty("parentClassName"), parentClassName);
        FormHelper.setPropertyValue(item.getItemProperty("parentPackage"), newParent.getPackageName());

        updateReplaceParent(newParent);
        updateEmbeddableState(newParent);
        updateInheritanceEnabled(newParent);

        // While loading, and for an embeddable entity, processing stops after the item and form
        // updates above. The panel-wide refresh and the attribute panels are skipped.
        if (factory.panel.loading) {
            return;
        }

        if (factory.panel.entity.isEmbeddable()) {
            return;
        }

        factory.panel.updateFieldStates();
        factory.panel.updateInheritanceOptions();
        factory.panel.setDefaultValues();
        factory.panel.updateInheritanceFields();
        factory.panel.updateDataStoreEnabled();

        // Each attribute panel receives the new parent with null as its second argument.
        for (Map.Entry<String, AttributeSwitch> e : factory.panel.itemPanels.entrySet()) {
            e.getValue().setParentEntity(newParent,null);
        }
    }

    /**
     * This applies only when ProjectGroupUtils.restrictsInheritance is true for the project group.
     */
    private void updateInheritanceEnabled(Entity newParent) {
        if (!ProjectGroupUtils.restrictsInheritance(factory.panel.project.getBaseProjectsGroup())) {
            return;
        }
        // inheritance type is only selectable when no ancestor has a table
        Entity parentEntity = newParent;
        // The walk starts at newParent itself. For example, if parent A has a blank table and its
        // own parent B has table "B_T", the loop stops at B, so the field is disabled and cleared.
        // If no ancestor has a table, the loop ends at null and the field is enabled.
        while (parentEntity != null && StringUtils.isBlank(parentEntity.getTable())) {
            parentEntity = parentEntity.getParent();
        }

        ComboBox inheritanceField = (ComboBox)factory.panel.form.getField("inheritanceType");
        if (parentEntity != null) {
            inheritanceField.setEnabled(false);
            inheritanceField.setValue(null);
        } else {
            inheritanceField.setEnabled(true);
        }
    }

    /**
     * This asks only when the entity's id type is STRING and a previous parent existed and differs
     * from the new one. It covers two cases. The first is moving to the base string-id entity
     * without an id attribute. The second is leaving that entity.
     */
    private void checkIdConfirmation(Entity newParent) {
        Entity prevSuperclass = factory.panel.baseEntity.getParent();
        if (EntityIdTypes.getIdType(factory.panel.entity) == IdType.STRING && prevSuperclass != null && !prevSuperclass.equals(newParent)) {
            Entity baseStringIdEntity = EntityIdTypes.getBaseEntity(IdType.STRING, factory.panel.project);
            String title;
            Consumer<Entity> cons;

            if (newParent != null && newParent.equals(baseStringIdEntity) && EntityHelper.findIdAttribute(factory.panel.entity) == null) {
                title = factory.panel.context.getMessage("EntityPropertiesPanel.warningBaseStringIdEntity");
                cons = (entity) -> {
                    // Accepting adds an attribute named "id" of type STRING, marked as id,
                    // mandatory and with length "10".
                    Attribute idAttr = new Attribute("id", DataType.STRING, AttributeKind.DATATYPE, "ID");
                    idAttr.setId(true);
                    idAttr.setMandatory(true);
                    idAttr.setLength("10");
                    factory.panel.attributesContainer.addBean(idAttr);
                };
            } else if (prevSuperclass.equals(baseStringIdEntity)) {
                // The title names the entity's first id attribute, or "id" if it has none.
                // Accepting removes the first STRING id attribute from attributesContainer and
                // drops getId and setId through the persister.
                String idName = factory.panel.entity.getAttributes().stream()
                        .filter(Attribute::isId).map(NamedEntity::getName)
                        .findFirst().orElse("id");
                title = factory.panel.context.formatMessage("EntityPropertiesPanel.warningNotBaseStringIdEntity", new Object[]{idName});
                cons = (Entity entity) -> {
                    for (Integer id : (List<Integer>) factory.panel.attributesContainer.getItemIds()) {
                        Attribute attr = (Attribute) factory.panel.attributesContainer.getItem(id).getBean();
                        if (attr.isId() && attr.getType() == DataType.STRING) {
                            factory.panel.attributesContainer.removeItem(id);
                            break;
                        }
                    }
                    factory.panel.persister.removeMethods(factory.panel.entity, ImmutableSet.of("getId", "setId"));
                };
            } else {
                // Any other parent change asks nothing.
                return;
            }
            factory.panel.app.showOptionDialog(factory.panel.context.getMessage("ConfirmDialog.title"), title,
                    new String[]{factory.panel.context.getMessage(CommonCaptions.YES),
                            factory.panel.context.getMessage(CommonCaptions.NO)},
                    (i) -> {
                        // Option 0 is Yes. Any other answer leaves the attributes as they are.
                        if (i == 0) {
                            cons.accept(factory.panel.entity);
                        }
                    });
        }
    }

    /**
     * Warns only when the previous parent was the base embeddable entity and the entity's current
     * parent differs from it. The referencing entities are listed after a leading newline, one
     * name per line, for example "\nA\nB\n".
     */
    private void warnEmbeddableEntities() {
        Entity oldParent = factory.panel.baseEntity.getParent();
        if (oldParent != null && !oldParent.equals(factory.panel.entity.getParent())
                && oldParent.equals(EntityHelper.getBaseEmbeddableEntity(factory.panel.project))) {
            Set<Entity> embeddableEntities = EntityHelper.findReferencingEntities(factory.panel.project.getEntities(), factory.panel.entity);
            if (embeddableEntities.size() > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append("\n");
                for (Entity entity : embeddableEntities) {
                    builder.append(entity.getName());
                    builder.append("\n");
                }
                factory.panel.app.showNotification(String.format(factory.panel.context.getMessage("EntityPropertiesPanel.warningEmbeddable"),
                        builder.toString()), (DialogCallback) null);
            }
        }
    }

    private void updateReplaceParent(Entity newParent) {
        // When replaceParent is hidden, its value is forced to false, so an option the user cannot
        // see never stays set.
        boolean visible = newParent != null && canReplaceParent(newParent);
        factory.panel.setFieldVisible(factory.panel.form.getField("replaceParent"), visible);

        if (!visible) {
            FormHelper.setPropertyValue(factory.panel.form.getField("replaceParent"), false);
        }
    }

    private boolean canReplaceParent(Entity newParent) {
        // Replacing is offered only for a parent that is not a mapped superclass, not embeddable,
        // not non-persistent and not one of the project's own entities.
        return !newParent.isMappedSuperclass()
                && !newParent.isEmbeddable()
                && !factory.panel.project.getEntities().contains(newParent)
                && !newParent.isNonPersistent();
    }

    private void updateEmbeddableState(Entity newParent) {
        Field table = factory.panel.form.getField("table");
        Field inheritanceType = factory.panel.form.getField("inheritanceType");
        List<Field> flags = Arrays.asList(
                factory.panel.form.getField("updatable"),
                factory.panel.form.getField("creatable"),
                factory.panel.form.getField("hasUuid"),
                factory.panel.form.getField("versioned"),
                factory.panel.form.getField("softDelete")
        );

        // An embeddable parent, or the base embeddable entity itself, makes the entity embeddable
        // and non-persistent. Its table and inheritance type are cleared and locked, inheritance
        // is hidden, and mappedSuperclass is turned off.
        if (newParent.isEmbeddable() || newParent.equals(EntityHelper.getBaseEmbeddableEntity(factory.panel.project))) {
            FormHelper.setPropertyValue(item.getItemProperty("embeddable"), true);
            FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), false);
            clearField(table);
            clearField(inheritanceType);
            FormHelper.setPropertyValue(item.getItemProperty("mappedSuperclass"), false);
            factory.panel.setFieldVisible(inheritanceType, false);
            for (Field flag : flags) {
                // Each flag is unlocked only long enough to write false, then locked again.
                flag.setReadOnly(false);
                FormHelper.setPropertyValue(flag, false);
                flag.setReadOnly(true);
            }
        } else if (!newParent.isEmbeddable()
                && !newParent.equals(EntityHelper.getBaseEmbeddableEntity(factory.panel.project))
                && factory.panel.entity.isEmbeddable()) {
            FormHelper.setPropertyValue(item.getItemProperty("embeddable"), false);
            FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), true);
            factory.panel.updateFieldStates();
            setFieldRequired(inheritanceType,false);
            factory.panel.setFieldVisible(inheritanceType, true);
        }
    }

    /**
     * A null field is skipped. Otherwise the field is unlocked, made optional, set to false for a
     * CheckBox or null for any other field, committed and locked again.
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
     * Besides setting the required flag, this unlocks the field and makes it visible. A null field
     * is skipped.
     */
    private void setFieldRequired(Field field, boolean required) {
        if (field != null) {
            field.setReadOnly(false);
            field.setRequired(required);
            factory.panel.setFieldVisible(field, true);
        }
    }

    /**
     * The checkbox for propertyId must have a listener in panel.flagListeners, which
     * EntityFieldFactory registers for the five flag ids.
     */
    private void updateFlagCheckbox(Entity newParent, boolean ancestorFlag, Object propertyId, Form form) {
        CheckBox field = (CheckBox)form.getField(propertyId);
        AttributeFlagListener flagListener = factory.panel.flagListeners.get(propertyId);
        // the listener is muted while the checkbox is set from here
        flagListener.setEnabled(false);
        field.setReadOnly(false);
        // An inherited flag is checked and locked, and refreshAttributes is called with false.
        if (ancestorFlag) {
            FormHelper.setPropertyValue(field,true);
            field.setReadOnly(true);

            factory.panel.refreshAttributes(flagListener.getEntityClassName(),false);
        }
        else {
            boolean newFlag;
            // The checkbox stays editable and keeps the item's current value only when the new
            // parent is not persistent and has no persistent ancestor. Otherwise it is set to
            // false and locked.
            if (!newParent.isPersistentEntity() && EntityHelper.findPersistentAncestor(newParent) == null) {
                newFlag = (boolean) item.getItemProperty(propertyId).getValue();
            }
            else {
                newFlag = false;
                field.setReadOnly(true);
            }

            FormHelper.setPropertyValue(field,newFlag);

            factory.panel.refreshAttributes(flagListener.getEntityClassName(),Boolean.TRUE.equals(newFlag));
        }
        flagListener.setEnabled(true);
    }

}
