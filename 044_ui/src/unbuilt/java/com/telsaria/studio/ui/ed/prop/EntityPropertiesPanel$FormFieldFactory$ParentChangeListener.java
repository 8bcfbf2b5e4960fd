package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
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

import static com.telsaria.studio.backend.ed.IdTypeHelper.IdType.STRING;

/**
 * Reacts to a new value of the "parent" combo box and reshapes the entity form to match the chosen
 * superclass.
 */
class EntityPropertiesPanel$FormFieldFactory$ParentChangeListener implements Property.ValueChangeListener {

    private Item item;

    private final EntityPropertiesPanel panel;

    EntityPropertiesPanel$FormFieldFactory$ParentChangeListener(EntityPropertiesPanel$FormFieldFactory factory, Item item) {
        this.panel = factory.panel;
        this.item = item;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The value can be null only when null selection is allowed, which the factory permits
        // just for mapped superclasses.
        Entity parent = (Entity) event.getProperty().getValue();
        changeParent(parent);
    }

    private void changeParent(Entity parent) {
        boolean mappedSuperClass = panel.entity.isMappedSuperclass();

        // Both warnings compare the old parent held in entityPrev with the new one, so they must
        // run before entityPrev.setParent below; afterwards the two would be equal.
        warningEmbeddable();

        warningBaseStringIdEntity(parent);

        panel.modifyNamePattern(parent);

        panel.entityPrev.setParent(parent);

        // A null parent is accepted only for a mapped superclass, and only after the warnings,
        // name pattern and entityPrev have been updated.
        if (parent == null) {
            if (mappedSuperClass){
                return;
            }
            throw new IllegalStateException("Entity's superclass cannot be null");
        }
        // Each interface the parent already implements is forced on and locked for this entity.
        checkInterface(parent, parent.isUpdatableEx(), "updatable", panel.form);
        checkInterface(parent, parent.isCreatableEx(), "creatable", panel.form);
        checkInterface(parent, parent.isHasUuidEx(), "hasUuid", panel.form);
        checkInterface(parent, parent.isVersionedEx(), "versioned", panel.form);
        checkInterface(parent, parent.isSoftDeleteEx(), "softDelete", panel.form);

        initReplaceParent(parent);
        checkEmbeddable(parent);

        checkExtendsEntityWithTable(parent);

        // Field state is left as is during activation
        if (panel.activating) {
            return;
        }
        if (panel.entity.isEmbeddable()) {
            // Inheritance settings are not applied to embeddable entities
            return;
        }
        panel.initInheritanceFields();
        panel.initInheritanceTypeOptions();
        panel.setInheritanceFieldsDefaultValues();
        panel.initMappedSuperclassField();
        panel.updateDataStoreField();

        // Every attribute panel is told about the new parent as well.
        for (Map.Entry<String, AttributePropertiesPanel> entry : panel.attributePanels.entrySet()) {
            entry.getValue().changeParent(parent, null);
        }
    }

    /**
     * Walks up the parent chain to the nearest ancestor with a non-blank table. If there is one,
     * the inheritance type comes from that ancestor: the field is cleared and disabled, and the
     * ancestor's type becomes the null-selection item, so the empty value shows it. Otherwise the
     * field is editable and has no null-selection item.
     */
    private void checkExtendsEntityWithTable(Entity parent) {
        Entity entityWithTable = parent;
        while (entityWithTable != null && StringUtils.isBlank(entityWithTable.getTable())) {
            entityWithTable = entityWithTable.getParent();
        }

        ComboBox inheritanceTypeField = (ComboBox) panel.form.getField("inheritanceType");

        if (entityWithTable != null) {
            inheritanceTypeField.setEnabled(false);
            inheritanceTypeField.setValue(null);

            Entity.InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(entityWithTable);
            inheritanceTypeField.setNullSelectionItemId(inheritanceType);
        } else {
            inheritanceTypeField.setEnabled(true);
            inheritanceTypeField.setNullSelectionItemId(null);
        }
    }

    /**
     * Acts only for String-id entities, and only when an already set parent changes. Moving onto
     * the default String-id base with no id attribute offers to add a mandatory String "id" of
     * length 10. Moving off that base offers to remove the String id. Any other change shows no
     * dialog.
     */
    private void warningBaseStringIdEntity(Entity parent) {
        Entity prevParent = panel.entityPrev.getParent();

        if (IdTypeHelper.getIdType(panel.entity) == STRING) {
            if (prevParent != null && !parent.equals(prevParent)) {
                Entity baseStringEntity = IdTypeHelper.getDefaultParent(STRING, panel.studioProject);
                String message;
                Consumer<Entity> action;
                if (parent.equals(baseStringEntity) && EntityDesignHelper.getIdAttributeOrNull(panel.entity) == null) {
                    message = EntityResourceBundle.message("EntityPropertiesPanel.warningBaseStringIdEntity");
                    action = (Consumer<Entity>) e -> {
                        EntityAttributeModel attr = new EntityAttributeModel("id", Datatypes.BasicDatatype.String,
                                EntityAttribute.MappingType.DATATYPE, "ID");
                        attr.setId(true);
                        attr.setMandatory(true);
                        attr.setLength("10");
                        panel.attrs.addBean(attr);
                    };
                } else if (prevParent.equals(baseStringEntity)) {
                    // The name shown in the message is that of the entity's first id attribute, or
                    // "id" if it has none.
                    String name = panel.entity
                            .getAttributes()
                            .stream()
                            .filter(EntityAttribute::isId)
                            .map(EntityAttribute::getName)
                            .findFirst().orElse("id");

                    message = EntityResourceBundle.message("EntityPropertiesPanel.warningNotBaseStringIdEntity", name);
                    action = (Consumer<Entity>) e -> {
                        // Works on the form's attribute rows rather than on panel.entity, and
                        // removes only the first String id row it finds.
                        List<Integer> list = (List<Integer>) panel.attrs.getItemIds();
                        for (Integer idx: list) {
                            EntityAttribute entityAttribute = (EntityAttribute) panel.attrs.getItem(idx).getBean();
                            if (entityAttribute.isId() && entityAttribute.getType() == Datatypes.BasicDatatype.String) {
                                panel.attrs.removeItem(idx);
                                break;
                            }
                        }
                    };
                } else {
                    return;
                }
                panel.mainUi.showOptionsDialog(
                        AppResourceBundle.message("ConfirmDialog.title"),
                        message,
                        new String[] {
                                MainResourceBundle.message(MainResourceBundle.Common.YES),
                                MainResourceBundle.message(MainResourceBundle.Common.NO)
                        },
                        idx -> {
                            // the first option is "yes"
                            if (idx == 0) {
                                action.accept(panel.entity);
                            }
                        });
            }
        }
    }

    /**
     * When the entity leaves the default embeddable base, lists the entities that embed it, one
     * name per line, in a confirmation dialog. It compares with panel.entity's current parent, not
     * with the event value.
     */
    private void warningEmbeddable() {
        Entity prevParent = panel.entityPrev.getParent();
        Entity parent = panel.entity.getParent();
        if (prevParent != null && !prevParent.equals(parent)) {
            Entity embeddableParent = EntityDesignHelper.getDefaultEmbeddableEntity(panel.studioProject);
            if (prevParent.equals(embeddableParent)) {
                Set<Entity> entities = EntityDesignHelper.getEntityForAttributeEmbedded(panel.studioProject.getEntities(), panel.entity);
                if (entities.size() > 0) {
                    StringBuilder ent = new StringBuilder("\n");
                    for (Entity e : entities) {
                        ent.append(e.getName());
                        ent.append("\n");
                    }
                    panel.mainUi.showConfirmDialog(EntityResourceBundle.message("EntityPropertiesPanel.warningEmbeddable", ent.toString()), null);
                }
            }
        }
    }

    /**
     * "replaceParent" is shown only for a parent that is not a mapped superclass, not embeddable,
     * not non-persistent and not one of this project's entities. When hidden, it is reset to false
     * so no stale true remains.
     */
    private void initReplaceParent(Entity parent) {
        boolean visible = parent != null && canReplaceParent(parent);

        panel.setFormFieldVisible(panel.form.getField("replaceParent"), visible);

        if (!visible) {
            FormHelper.setPropertyValue(panel.form.getField("replaceParent"), false);
        }
    }

    private boolean canReplaceParent(Entity parent) {
        return !parent.isMappedSuperclass() && !parent.isEmbeddable()
                && !panel.studioProject.getEntities().contains(parent)
                && !parent.isNonPersistent();
    }

    /**
     * An embeddable parent, or the default embeddable base, makes the entity embeddable: it
     * becomes non-persistent, loses its table and inheritance type, and is no longer a mapped
     * superclass. Its interface flags are forced false and locked. Each field is unlocked before
     * the write because a read-only field rejects value changes.
     */
    private void checkEmbeddable(Entity parent) {
        Field table = panel.form.getField("table");
        Field inheritanceType = panel.form.getField("inheritanceType");
        List<Field> intarfaces = Arrays.asList(
                panel.form.getField("updatable"),
                panel.form.getField("creatable"),
                panel.form.getField("hasUuid"),
                panel.form.getField("versioned"),
                panel.form.getField("softDelete")
        );

        if (parent.isEmbeddable() || parent.equals(EntityDesignHelper.getDefaultEmbeddableEntity(panel.studioProject))) {
            FormHelper.setPropertyValue(item.getItemProperty("embeddable"), true);
            FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), false);
            disable(table);
            disable(inheritanceType);
            FormHelper.setPropertyValue(item.getItemProperty("mappedSuperclass"), false);

            panel.setFormFieldVisible(inheritanceType, false);

            for (Field field : intarfaces) {
                field.setReadOnly(false);
                FormHelper.setPropertyValue(field, false);
                field.setReadOnly(true);
            }
        } else if (!parent.isEmbeddable() && !parent.equals(EntityDesignHelper.getDefaultEmbeddableEntity(panel.studioProject))) {
            //Remove embeddable
            if (panel.entity.isEmbeddable()) {
                // Runs only when an embeddable entity is moved under a non-embeddable parent.
                // Persistence is restored and inheritance becomes editable but optional.
                FormHelper.setPropertyValue(item.getItemProperty("embeddable"), false);
                FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), true);

                panel.initInheritanceFields();

                enable(inheritanceType, false);
                panel.setFormFieldVisible(inheritanceType, true);
            }
        }
    }

    /**
     * Clears the value (false for checkboxes, null otherwise), commits it to the data source, then
     * locks the field. It is made non-required first so the empty value passes validation.
     */
    private void disable(Field field) {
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
     * Unlocks and shows the field but leaves its current value unchanged.
     */
    private void enable(Field field, boolean required) {
        if (field != null) {
            field.setReadOnly(false);
            field.setRequired(required);
            panel.setFormFieldVisible(field, true);
        }
    }

    /**
     * The interface listener is muted while the checkbox is set, so the programmatic change
     * doesn't reach manageSystemAttributes; that call is made explicitly here, then the listener
     * is re-enabled.
     */
    private void checkInterface(Entity parent, boolean checked, Object propertyId, Form form) {
        CheckBox checkBox = (CheckBox) form.getField(propertyId);
        EntityPropertiesPanel$InterfaceChangeListener listener = panel.interfaceChangeListenerMap.get(propertyId);
        listener.setEnabled(false);

        checkBox.setReadOnly(false);
        if (checked) {
            FormHelper.setPropertyValue(checkBox, true);
            checkBox.setReadOnly(true);
            panel.manageSystemAttributes(listener.getFqn(), false);
        } else {
            final boolean value;
            // Only when the parent and all its ancestors are non-persistent does the entity keep
            // its own stored value and an editable checkbox. Otherwise the flag is forced false
            // and locked.
            if (!parent.isPersistentEntity()
                    && EntityDesignHelper.getPersistentParent(parent) == null) {
                Property isUpdatable = item.getItemProperty(propertyId);
                value = (Boolean) isUpdatable.getValue();
            } else {
                value = false;
                checkBox.setReadOnly(true);
            }

            FormHelper.setPropertyValue(checkBox, value);

            panel.manageSystemAttributes(listener.getFqn(), Boolean.TRUE.equals(value));
        }

        listener.setEnabled(true);
    }

}
