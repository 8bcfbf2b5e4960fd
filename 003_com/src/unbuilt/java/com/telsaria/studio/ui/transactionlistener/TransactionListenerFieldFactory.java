/*
 * Builds the fields of the listener properties form on top of DefaultFieldFactory. Each caption
 * comes from the message key TransactionListenerPropertiesPanel.<propertyId>, and each property
 * gets the validators it needs. packageName and language get their own components in place of the
 * default ones.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.validation.BeanNameValidator;
import com.telsaria.studio.ui.common.validation.ClassNameValidator;
import com.telsaria.studio.ui.common.validation.PackageNameValidator;
import com.telsaria.studio.ui.common.validation.RootPackageValidator;
import com.vaadin.data.Item;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;

class TransactionListenerFieldFactory extends DefaultFieldFactory {

    final TransactionListenerPropertiesPanel panel;

    public TransactionListenerFieldFactory(TransactionListenerPropertiesPanel panel) {
        this.panel = panel;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        // The default field is replaced for packageName and language, which is why those branches
        // set the caption again.
        Field field = super.createField(item, propertyId, uiContext);
        String caption = panel.messages.a(String.format("TransactionListenerPropertiesPanel.%s", propertyId));
        field.setCaption(caption);

        // Only className and packageName end up required.
        field.setRequired(false);

        if ("className".equals(propertyId)) {
            field.addValidator(new ClassNameValidator());
            field.setRequired(true);
        } else if ("packageName".equals(propertyId)) {
            // A ReferencePackageField takes the default field's place. It is given
            // model.a(BeanAnnotation.class) and the root package as a path, so org.demo becomes
            // org/demo.
            field = new ReferencePackageField(panel.app);
            field.setCaption(caption);
            ((ReferencePackageField)field).a(panel.model.a(BeanAnnotation.class));
            ((ReferencePackageField)field).a(panel.model.getRootPackage().replace('.', '/'));
            field.addValidator(new PackageNameValidator());
            // Packages must also pass a check against the project's root package.
            field.addValidator(new RootPackageValidator(panel.model.getRootPackage()));
            field.setRequired(true);
        } else if ("beanName".equals(propertyId)) {
            // The bean name is optional and is checked against the project namespace.
            field.addValidator(new BeanNameValidator(panel.model.getNamespace()));
        } else if ("language".equals(propertyId)) {
            // Offers every SourceType value, captioned by its toString.
            OptionGroup og = new OptionGroup(caption);
            for (SourceType language : SourceType.values()) {
        og.addItem(language);
      }
        og.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        og.setStyleName("horizontal");
        // Immediate mode sends each new selection at once, so LanguageChangeListener runs as soon
        // as a language is picked.
        og.addValueChangeListener(new LanguageChangeListener(panel));
        og.setImmediate(true);
        field = og;
    }

    // A null text value then shows as an empty box rather than the text null.
    if (field instanceof AbstractTextField)
        ((AbstractTextField) field).setNullRepresentation("");

        // Example: a caption of Class name gives the message "Field Class name is required"
        // followed by a newline.
        field.setRequiredError(String.format("Field %s is required\n", caption));
        field.setWidth("100%");

        return field;
    }
}
