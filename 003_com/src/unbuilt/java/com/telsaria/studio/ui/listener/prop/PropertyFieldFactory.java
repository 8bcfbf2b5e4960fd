/*
 * Builds each form field for the properties the panel binds. It starts from Vaadin's default
 * field, gives it a localized caption keyed by property id and clears the required flag. For five
 * property ids it then replaces or configures the component: a filtering entity combo box,
 * validated class and package fields, a bean-name validator, and a language option group.
 * Listeners attached here send later edits back to the owner panel, and every returned field gets
 * a required-error text and full width.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.validators.BeanNameValidator;
import com.telsaria.studio.ui.common.validators.ClassNameValidator;
import com.telsaria.studio.ui.common.validators.PackageNameValidator;
import com.telsaria.studio.ui.common.validators.RootPackageValidator;
import com.vaadin.data.Item;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;

class PropertyFieldFactory extends DefaultFieldFactory {
    final EntityListenerPropertiesPanel owner;

    public PropertyFieldFactory(EntityListenerPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        Field field = super.createField(item, propertyId, uiContext);
        // The key is the property id prefixed with the panel name; for example, className looks up
        // EntityListenerPropertiesPanel.className.
        String caption = owner.messages.getMessage(String.format("EntityListenerPropertiesPanel.%s", propertyId));
        field.setCaption(caption);
        field.setRequired(false);

        if ("entityType".equals(propertyId)) {
            // Options are read from getAllEntities when the field is built, and null selection
            // lets the type be cleared.
            ComboBox comboBox = new ComboBox(caption, owner.getAllEntities());
            comboBox.setFilteringMode(FilteringMode.CONTAINS);
            comboBox.setNullSelectionAllowed(true);
            comboBox.addValueChangeListener(new EntityTypeChangeListener(owner));
            field = comboBox;

        } else if ("className".equals(propertyId)) {
            field.addValidator(new ClassNameValidator());
            field.setRequired(true);

        } else if ("packageName".equals(propertyId)) {
            // The default field is discarded here, so the caption must be set again on the
            // replacement.
            field = new ReferencePackageField(owner.app);
            field.setCaption(caption);
            ((ReferencePackageField) field).setElement(owner.project.getElement(BeanAnnotation.class));
            ((ReferencePackageField) field).setBasePath(owner.project.getRootPackage().replace('.', '/'));
            field.addValidator(new PackageNameValidator());
            field.addValidator(new RootPackageValidator(owner.project.getRootPackage()));
            field.setRequired(true);

        } else if ("beanName".equals(propertyId)) {
            field.addValidator(new BeanNameValidator(owner.project.getNamespace()));

        } else if ("language".equals(propertyId)) {
            OptionGroup languageGroup = new OptionGroup(caption);
            ScriptLanguage[] languages = ScriptLanguage.values();
            for (ScriptLanguage language : languages) {
                languageGroup.addItem(language);
            }
            // Each option's caption is the toString of its ScriptLanguage value.
            languageGroup.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            languageGroup.setStyleName("horizontal");
            languageGroup.addValueChangeListener(new LanguageChangeListener(owner));
            languageGroup.setImmediate(true);
            field = languageGroup;
        }

        // Text fields show an empty string instead of the text null when the bound value is null.
        if (field instanceof AbstractTextField)
            ((AbstractTextField) field).setNullRepresentation("");
        // These settings come after the branches so replaced components get them too. Because
        // required was cleared earlier, only className and packageName end up required.
        field.setRequiredError(String.format("Field %s is required\n", caption));
        field.setWidth("100%");
        return field;
    }
}
