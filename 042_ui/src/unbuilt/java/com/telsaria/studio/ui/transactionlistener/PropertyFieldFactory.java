/*
 * Builds the form fields for a transaction listener's properties, taking captions, the app and the
 * project from the owning panel. Each field starts as the default field, then gets validators and
 * a required flag by property name, and packageName is swapped for a package picker.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.common.model.PackageDescriptor;
import com.telsaria.studio.ui.common.PackageSelectField;
import com.telsaria.studio.ui.common.validation.BeanNameValidator;
import com.telsaria.studio.ui.common.validation.ClassNameValidator;
import com.telsaria.studio.ui.common.validation.PackageNameValidator;
import com.telsaria.studio.ui.common.validation.RootPackageValidator;
import com.vaadin.data.Item;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;

class PropertyFieldFactory extends DefaultFieldFactory {
    final TransactionListenerPropertiesPanel panel;

    public PropertyFieldFactory(TransactionListenerPropertiesPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        Field f = super.createField(item, propertyId, uiContext);

        // The key is the panel name plus the property id, so className looks up
        // TransactionListenerPropertiesPanel.className.
        String caption = panel.messages.getMessage(String.format("TransactionListenerPropertiesPanel.%s", propertyId));
        f.setCaption(caption);
        // Optional unless a branch below marks it required; beanName stays optional.
        f.setRequired(false);

        if ("className".equals(propertyId)) {
            f.addValidator(new ClassNameValidator());
            f.setRequired(true);
        } else if ("packageName".equals(propertyId)) {
            f = new PackageSelectField(panel.app);
            // The new field has none of the settings made above, so its caption is set again, and
            // its root path is the root package with dots turned into slashes, so com.example
            // gives com/example.
            f.setCaption(caption);
            ((PackageSelectField) f).setPackages(panel.project.getObjects(PackageDescriptor.class));
            ((PackageSelectField) f).setRootPath(panel.project.getRootPackage().replace('.', '/'));
            f.addValidator(new PackageNameValidator());
            f.addValidator(new RootPackageValidator(panel.project.getRootPackage()));

            f.setRequired(true);
        } else if ("beanName".equals(propertyId)) {
            String namespace = panel.project.getNamespace();
            f.addValidator(new BeanNameValidator(namespace));
        }

        // An empty value shows as an empty box instead of the text null.
        if (f instanceof AbstractTextField) {
            ((AbstractTextField) f).setNullRepresentation("");
        }
        // Set after the branches so the swapped-in package field gets it too, like the width
        // below.
        f.setRequiredError(String.format("Field %s is required\n", caption));
        f.setWidth("100%");

        return f;
    }
}
