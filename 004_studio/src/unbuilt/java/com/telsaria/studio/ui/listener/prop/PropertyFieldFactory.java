/*
 * Builds the form fields for EntityListenerPropertiesPanel: it starts from Vaadin's default field
 * for each property, gives it a localized caption, then specializes it by property id. entityType
 * is replaced by a filtering combo box over the owner's getAllEntities that reports changes to
 * EntityTypeChangeListener. className and packageName become required and get name validators, and
 * beanName gets a validator built with the project namespace.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.ui.common.validation.BeanNameValidator;
import com.telsaria.studio.ui.common.validation.ClassNameValidator;
import com.telsaria.studio.ui.common.validation.PackageNameValidator;
import com.telsaria.studio.ui.common.validation.RootPackageValidator;
import com.vaadin.data.Item;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;

class PropertyFieldFactory extends DefaultFieldFactory {
        final EntityListenerPropertiesPanel owner;

        public PropertyFieldFactory(EntityListenerPropertiesPanel entityListenerPropertiesPanel) {
            owner = entityListenerPropertiesPanel;
        }

        @Override
        public Field createField(Item item, Object propertyId, Component uiContext) {
            Field field = super.createField(item, propertyId, uiContext);

            // The key is the panel prefix plus the property id, e.g. className gives
            // EntityListenerPropertiesPanel.className.
            String caption = owner.messages.getMessage(String.format("EntityListenerPropertiesPanel.%s", propertyId));
            field.setCaption(caption);
            // Cleared for every field, then set back to true only for className and packageName.
            field.setRequired(false);

            if ("entityType".equals(propertyId)) {
                // Replaces the default field; its options are read from getAllEntities once, when
                // the form creates the field.
                ComboBox comboBox = new ComboBox(caption, owner.getAllEntities());
                comboBox.setFilteringMode(FilteringMode.CONTAINS);
                comboBox.setNullSelectionAllowed(true);
                comboBox.addValueChangeListener(new EntityTypeChangeListener(owner));
                field = comboBox;
            } else if ("className".equals(propertyId)) {
                field.addValidator(new ClassNameValidator());
                field.setRequired(true);
            } else if ("packageName".equals(propertyId)) {
                field.addValidator(new PackageNameValidator());
                // packageName must pass both the general package-name check and a
                // RootPackageValidator built with the project's root package.
                field.addValidator(new RootPackageValidator(owner.project.getRootPackage()));
                field.setRequired(true);
            } else if ("beanName".equals(propertyId)) {
                field.addValidator(new BeanNameValidator(owner.project.getNamespace()));
            }

            // Null property values show as an empty box instead of Vaadin's default null text.
            if (field instanceof AbstractTextField) {
                ((AbstractTextField) field).setNullRepresentation("");
            }
            field.setRequiredError(String.format("Field %s is required\n", caption));
            field.setWidth("100%");

            return field;
        }
    }
