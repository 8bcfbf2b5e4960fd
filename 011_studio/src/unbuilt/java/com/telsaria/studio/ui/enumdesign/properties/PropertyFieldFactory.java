/*
 * Builds the form fields for an enum's type, class name and package name: the default field is
 * created first and then replaced or extended per property, with captions from the panel's
 * messages and matching validators. Every returned field is required and full width, and a text
 * field shows null as an empty string.
 */
package com.telsaria.studio.ui.enumdesign.properties;

import com.telsaria.studio.ui.enumd.prop.EnumPropertiesPanel;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.ui.common.ClassNameField;
import com.telsaria.studio.ui.common.validators.ClassNameValidator;
import com.telsaria.studio.ui.common.validators.PackageNameValidator;
import com.telsaria.studio.ui.common.validators.RootPackageValidator;
import com.vaadin.data.Item;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;

import java.util.Arrays;

class PropertyFieldFactory extends DefaultFieldFactory {
    final EnumPropertiesPanel panel;

    PropertyFieldFactory(EnumPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        // The default field is created for every property, even when a branch below replaces it.
        Field f = super.createField(item, propertyId, uiContext);

        f.setRequired(true);

        if ("type".equals(propertyId)) {
            // Type becomes a choice among all EnumType constants; a change is passed to the values
            // editor through TypeChangeListener.
            f = new OptionGroup(panel.messages.getMessage("EnumPropertiesPanel.type"), Arrays.asList(EnumType.values()));
            f.addValueChangeListener(new TypeChangeListener(this));
            f.setRequired(true);
        } else if ("className".equals(propertyId)) {
            f.setCaption(panel.messages.getMessage("EnumPropertiesPanel.className"));
            f.addValidator(new ClassNameValidator());
        } else if ("packageName".equals(propertyId)) {
            // Package name uses a ClassNameField scoped to the project's root package, given as a
            // path (com.example becomes com/example), and must pass both the package-name and the
            // root-package validators.
            f = new ClassNameField(panel.app);
            f.setCaption(panel.messages.getMessage("EnumPropertiesPanel.packageName"));
            CoreModuleDependencies dependencies = panel.project.getService(CoreModuleDependencies.class);
            ((ClassNameField) f).setDependencies(dependencies);
            ((ClassNameField) f).setRootPath(panel.project.getRootPackage().replace('.', '/'));
            f.addValidator(new PackageNameValidator());
            f.addValidator(new RootPackageValidator(panel.project.getRootPackage()));
        }

        if (f instanceof AbstractTextField) {
            ((AbstractTextField) f).setNullRepresentation("");
        }
        // Set again because the packageName branch replaces the field made required above; the
        // error names the property, e.g. "Field className is required".
        f.setRequired(true);
        f.setRequiredError(String.format("Field %s is required\n", propertyId));
        f.setWidth("100%");
        return f;
    }
}
