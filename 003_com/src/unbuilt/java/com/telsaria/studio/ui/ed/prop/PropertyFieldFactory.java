/*
 * Builds each form field for an entity property. It starts from the default Vaadin field for the
 * property type, then, for known property ids, swaps in a combo box, wrapped or localizable field,
 * or adds validators and change listeners that call back into the owner panel. Each flag field
 * registers its FlagValueListener in the owner's attributeBindings under its property id. Before
 * it is returned, every field loses its caption and gets a required-error text and full width;
 * fields that allow it are made immediate, and text fields show null as an empty string.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.ui.common.LocalizableTextField;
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
import com.telsaria.studio.ui.designer.MaxLengthValidator;

class PropertyFieldFactory extends DefaultFieldFactory {
    final EntityPropertiesPanel owner;

    PropertyFieldFactory(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        Field field = super.createField(item, propertyId, uiContext);

        // Each non-checkbox default field starts out required. Fields replaced below lose this
        // unless they set it again, as the parent combo box does.
        if(!(field instanceof CheckBox)) {
            field.setRequired(true);
        }

        if(field instanceof AbstractTextField) {
            field.addValueChangeListener(new TrimListener(owner));
        }

        if("parent".equals(propertyId)) {
            List<Entity> parentCandidates = owner.getParentCandidates(Collections.singleton(owner.entity));
            field = new ComboBox(owner.messages.getMessage("EntityPropertiesPanel.parent"), parentCandidates);
            ((ComboBox) field).setFilteringMode(FilteringMode.CONTAINS);
            // A parent is mandatory unless the entity is a mapped superclass, in which case an
            // empty selection stays allowed.
            if(!owner.entity.isMappedSuperclass()) {
                ((ComboBox) field).setNullSelectionAllowed(false);
                field.setRequired(true);
            }
            field.addValueChangeListener(new EntityValueListener(this, item));
        } else if("discriminator".equals(propertyId)) {
            field.addValidator(new DiscriminatorValidator(owner, item));
        } else if("className".equals(propertyId)) {
            // The default field becomes the inner field of the class name composite instead of
            // being discarded.
            field = new ReferencePackageField(owner, field);
        } else if("dbView".equals(propertyId)) {
            field.addValueChangeListener(new RefreshOnChangeListener(owner));
        } else if("name".equals(propertyId)) {
            LocalizableTextField nameField = new LocalizableTextField("Name", new MessageBundleAction(this, item));
            nameField.setActionVisible(true);
            nameField.setMultiline(false);
            nameField.setId("EntityName");
            field = nameField;
            // The trim listener is added again because the one attached above went to the
            // discarded default field.
            field.addValueChangeListener(new TrimListener(owner));
        } else if("dataStore".equals(propertyId)) {
            // The data stores offered depend on whether the entity is non-persistent. An empty
            // choice stays allowed unless EntityDesignHelper reports that the entity requires a
            // data store.
            field = new ComboBox(owner.messages.getMessage("EntityPropertiesPanel.dataSource"),
                    owner.entity.isNonPersistent() ?
                            DataStore.getNonPersistentDataStores(owner.project) :
                            DataStore.getPersistentDataStores(owner.project));
            ((ComboBox) field).setTextInputAllowed(false);
            if(EntityDesignHelper.requiresDataStore(owner.entity)) {
                ((ComboBox) field).setNullSelectionAllowed(false);
            }
            field.addValueChangeListener(new ParentItemsUpdateListener(owner));
        } else if("packageName".equals(propertyId)) {
            field.setReadOnly(true);
        } else if("table".equals(propertyId)) {
            // Table names get a length cap of 30 for ORACLE and 63 for POSTGRES; any other main
            // database type gets no length validator.
            DbType dbType = owner.project.getMainDbProperties().getType();
            if(dbType == DbType.ORACLE) {
                field.addValidator(new MaxLengthValidator(30));
            } else if(dbType == DbType.POSTGRES) {
                field.addValidator(new MaxLengthValidator(63));
            }
            field.addValueChangeListener(new TableNameListener(owner));
        } else if("discriminatorType".equals(propertyId)) {
            field = new ComboBox(owner.messages.getMessage("EntityPropertiesPanel.discriminatorType"),
                    Arrays.asList(Entity.DiscriminatorType.values()));
            ((ComboBox) field).setTextInputAllowed(false);
            field.addValueChangeListener(new DiscriminatorChangeListener(this));
        } else if("discriminatorColumnName".equals(propertyId)) {
            // DTYPE appears only as a prompt and is not written to the value. This replacement
            // field is not marked required.
            field = new TextField(owner.messages.getMessage("EntityPropertiesPanel.discriminatorColumnName"));
            ((TextField) field).setInputPrompt("DTYPE");
        } else if("inheritanceType".equals(propertyId)) {
            // Items are captioned by the enum constants' toString, and SINGLE_TABLE is shown as
            // the prompt while nothing is selected.
            field = new ComboBox(owner.messages.getMessage("EntityPropertiesPanel.inheritanceType"),
                    Arrays.asList(Entity.InheritanceType.values()));
            ((ComboBox) field).setTextInputAllowed(false);
            field.addValueChangeListener(new UpdateChangeListener(this));
            ((ComboBox) field).setImmediate(true);
            ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);

            ((ComboBox) field).setInputPrompt(Entity.InheritanceType.SINGLE_TABLE.toString());
        } else if("primaryKeyJoinColumnName".equals(propertyId)) {
            // the default field is used as is
        } else if("primaryKeyReferencedColumnName".equals(propertyId)) {
            // A null entity gives a null ancestor, which is passed to getPrimaryKeyOptions as is.
            Entity ancestor = (owner.entity != null) ? owner.entity.getParent() : null;
            List<String> candidates = owner.getPrimaryKeyOptions(ancestor);
            field = new ComboBox(owner.messages.getMessage("EntityPropertiesPanel.primaryKeyReferencedColumnName"), candidates);
        } else if("mappedSuperclass".equals(propertyId)) {
            field.addValueChangeListener(new MappedSuperclassChangeListener(this));
        } else if("softDelete".equals(propertyId)) {
            // softDelete gets a ToggleAllListener in addition to the FlagValueListener that each
            // of the five flag properties receives.
            field.addValueChangeListener(new ToggleAllListener(owner));
            FlagValueListener flagValueListener = new FlagValueListener(owner, "com.telsaria.cuba.core.entity.SoftDelete");
            field.addValueChangeListener(flagValueListener);
            owner.attributeBindings.put(propertyId, flagValueListener);
        } else if("creatable".equals(propertyId)) {
            FlagValueListener flagValueListener = new FlagValueListener(owner, "com.telsaria.cuba.core.entity.Creatable");
            field.addValueChangeListener(flagValueListener);
            owner.attributeBindings.put(propertyId, flagValueListener);
        } else if("updatable".equals(propertyId)) {
            FlagValueListener flagValueListener = new FlagValueListener(owner, "com.telsaria.cuba.core.entity.Updatable");
            field.addValueChangeListener(flagValueListener);
            owner.attributeBindings.put(propertyId, flagValueListener);
        } else if("versioned".equals(propertyId)) {
            FlagValueListener flagValueListener = new FlagValueListener(owner, "com.telsaria.cuba.core.entity.Versioned");
            field.addValueChangeListener(flagValueListener);
            owner.attributeBindings.put(propertyId, flagValueListener);
        } else if("hasUuid".equals(propertyId)) {
            FlagValueListener flagValueListener = new FlagValueListener(owner, "com.telsaria.cuba.core.entity.HasUuid");
            field.addValueChangeListener(flagValueListener);
            owner.attributeBindings.put(propertyId, flagValueListener);
        }

        if(field instanceof AbstractField){
            ((AbstractField) field).setImmediate(true);
        }

        if(field instanceof AbstractTextField) {
            ((AbstractTextField) field).setNullRepresentation("");
        }

        // The caption is cleared because the form either shows titles as grid labels or sets them
        // on flag fields itself; this also drops the captions given to the combo boxes above.
        field.setCaption(null);
        // For example, an empty table field reports "Field table is required" followed by a
        // newline.
        field.setRequiredError(String.format("Field %s is required\n", propertyId));
        field.setWidth("100%");
        return field;
    }
}
