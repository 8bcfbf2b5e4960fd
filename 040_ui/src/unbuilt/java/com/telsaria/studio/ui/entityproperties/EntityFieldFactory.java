/*
 * Builds the editor field for each entity property. It starts from the default field for the
 * property's type, then replaces or decorates it where a property needs a combo box, an action
 * button or an extra validator. It also attaches listeners that push changes back into the
 * presenter. Every field ends up immediate, captionless and full width, because
 * EntityPropertiesForm lays out captions itself. The presenter is shared with every listener
 * created here, and several listeners receive the factory itself to reach it.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.backend.entities.MetadataService;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DiscriminatorType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.designer.MaxLengthValidator;
import com.vaadin.data.Item;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class EntityFieldFactory extends DefaultFieldFactory {

    /**
     * Source of the entity, project, messages, form and panels that the created fields and their
     * listeners read.
     */
    final EntityPropertiesPresenter presenter;

    EntityFieldFactory(EntityPropertiesPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        Field field = super.createField(item, propertyId, uiContext);

        // Checkboxes stay optional, and every other default field starts as required. Fields
        // replaced below are new objects, so they carry neither this required flag nor the
        // text-field listener, and must set their own.
        if (!(field instanceof CheckBox))
            field.setRequired(true);

        if (field instanceof AbstractTextField) {
            field.addValueChangeListener(new EntityEditorChangeListener(presenter));
        }

        if ("parent".equals(propertyId)) {
            // The entity itself is passed as the set to exclude from the parent choices. Only a
            // mapped superclass may leave the parent empty; for any other entity the null choice
            // is removed and the field is required.
            List options = EntityPropertiesPresenter.buildParentOptions(presenter, Collections.singleton(presenter.entity));
            field = new ComboBox(presenter.messages.getMessage("EntityPropertiesPanel.parent"), options);
            ((ComboBox) field).setFilteringMode(FilteringMode.CONTAINS);
            if (!presenter.entity.isMappedSuperclass()) {
                ((ComboBox) field).setNullSelectionAllowed(false);
                field.setRequired(true);
            }
            field.addValueChangeListener(new ParentEntityListener(this, item));
        } else if ("discriminator".equals(propertyId)) {
            field.addValidator(new DiscriminatorValidator(presenter, item));
        } else if ("className".equals(propertyId)) {
            field = new ClassNameField(presenter, field);
        } else if ("name".equals(propertyId)) {
            // The name is changed through the action button rather than typed: the box is not
            // editable and the button runs EntityNameAction.
            ActionField nameField = new ActionField("Name", new EntityNameAction(this, item));
            nameField.setButtonVisible(true);
            nameField.setEditable(false);
            nameField.setId("EntityName");
            field = nameField;
            field.addValueChangeListener(new EntityEditorChangeListener(presenter));
        } else if ("dataStore".equals(propertyId)) {
            // The data store choices depend on whether the entity is non-persistent. When the
            // entity requires a data store, the empty selection is removed.
            field = new ComboBox(presenter.messages.getMessage("EntityPropertiesPanel.dataSource"),
                    MetadataService.isNonPersistent(presenter.entity) ? DataStore.listForNonPersistent(presenter.project) : DataStore.listForPersistent(presenter.project));
            ((ComboBox) field).setTextInputAllowed(false);
            if (MetadataService.requiresDataStore(presenter.entity))
                ((ComboBox) field).setNullSelectionAllowed(false);
            field.addValueChangeListener(new DataStoreListener(presenter));
        } else if ("packageName".equals(propertyId)) {
            field.setReadOnly(true);
        } else if ("table".equals(propertyId)) {
            // Table names get a length limit from the main database type: 30 for Oracle, 63 for
            // PostgreSQL, and no limit for any other type.
            DbType type = presenter.project.getMainDbProperties().getType();
            if (type == DbType.ORACLE)
                field.addValidator(new MaxLengthValidator(30));
            else if (type == DbType.POSTGRES)
                field.addValidator(new MaxLengthValidator(63));
            field.addValueChangeListener(new TableNameListener(presenter));
        } else if ("discriminatorType".equals(propertyId)) {
            field = new ComboBox(presenter.messages.getMessage("EntityPropertiesPanel.discriminatorType"), Arrays.asList(DiscriminatorType.values()));
            ((ComboBox) field).setTextInputAllowed(false);
            // Changing the discriminator type lets DiscriminatorValueListener decide whether the
            // discriminator field is required.
            field.addValueChangeListener(new DiscriminatorValueListener(this));
        } else if ("discriminatorColumnName".equals(propertyId)) {
            field = new TextField(presenter.messages.getMessage("EntityPropertiesPanel.discriminatorColumnName"));
            ((TextField) field).setInputPrompt("DTYPE");
        } else if ("inheritanceType".equals(propertyId)) {
            field = new ComboBox(presenter.messages.getMessage("EntityPropertiesPanel.inheritanceType"), Arrays.asList(InheritanceType.values()));
            ((ComboBox) field).setTextInputAllowed(false);
            field.addValueChangeListener(new InheritanceTypeListener(this));
            ((ComboBox) field).setImmediate(true);
            ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        } else if ("primaryKeyJoinColumnName".equals(propertyId)) {
            // the default text field is kept
        } else if ("primaryKeyReferencedColumnName".equals(propertyId)) {
            // Reference column choices come from the parent's primary key. A null entity passes a
            // null parent to buildPrimaryKeyOptions.
            Entity parentEntity = presenter.entity != null ? presenter.entity.getParent() : null;
            List options = EntityPropertiesPresenter.buildPrimaryKeyOptions(presenter, parentEntity);
            field = new ComboBox(presenter.messages.getMessage("EntityPropertiesPanel.primaryKeyReferencedColumnName"), options);
        } else if ("mappedSuperclass".equals(propertyId)) {
            field.addValueChangeListener(new MappedSuperclassListener(this));
        } else if ("softDelete".equals(propertyId)) {
            field.addValueChangeListener(new SoftDeleteListener(presenter));
        }

        if (field instanceof AbstractField)
            ((AbstractField) field).setImmediate(true);

        // Shows a null property value as an empty box instead of the literal text null.
        if (field instanceof AbstractTextField)
            ((AbstractTextField) field).setNullRepresentation("");

        // The caption is dropped because EntityPropertiesForm puts a label beside each field, or
        // sets the caption again on checkboxes. The required message names the raw property id,
        // e.g. "Field table is required".
        field.setCaption(null);
        field.setRequiredError(String.format("Field %s is required\n", propertyId));
        field.setWidth("100%");
        return field;
    }
}
