/*
 * Builds the form fields for the entity-listener properties form. Each field starts as the Vaadin
 * default for its property and gets a caption looked up under
 * "EntityListenerPropertiesPanel.<propertyId>". Four property ids are then specialised. The entity
 * type becomes a filtering combo box and the package name a ReferenceSelector rooted at the
 * project's root package. The language becomes a horizontal option group of every
 * ControllerLanguage value. Class and bean names get validators. The combo box and option group
 * report changes to listeners that share the same panel, so the panel's app, project and messages
 * must be set before the form asks for fields.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.ControllerLanguage;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.ui.common.ReferenceSelector;
import com.telsaria.studio.ui.common.validation.BeanNameValidator;
import com.telsaria.studio.ui.common.validation.ClassNameValidator;
import com.telsaria.studio.ui.common.validation.PackageNameValidator;
import com.telsaria.studio.ui.common.validation.RootPackageValidator;
import com.vaadin.data.Item;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;

class EntityListenerFieldFactory extends DefaultFieldFactory {

    /**
     * Shared panel read on every createField call for messages, project and app, and handed on to
     * the change listeners.
     */
    final EntityListenerPropertiesPanel panel;

    public EntityListenerFieldFactory(EntityListenerPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        // The default field is created and captioned first, but for entityType, packageName and
        // language it is replaced below, so later settings apply to the replacement.
        Field field = super.createField(item, propertyId, uiContext);
        String caption = panel.messages.getMessage(String.format("EntityListenerPropertiesPanel.%s", propertyId));
        field.setCaption(caption);

        // Every field starts optional; only className and packageName are made required again
        // below.
        field.setRequired(false);

        if ("entityType".equals(propertyId)) {
            ComboBox entitySelect = new ComboBox(caption, panel.loadAllEntities());
            entitySelect.setFilteringMode(FilteringMode.CONTAINS);
            // Allowing an empty selection lets the entity type be cleared without picking another
            // entity.
            entitySelect.setNullSelectionAllowed(true);
            entitySelect.addValueChangeListener(new EntityTypeChangeListener(panel));

            field = entitySelect;
        } else if ("className".equals(propertyId)) {
            // Class name must pass the class-name check and be non-empty before the form commits.
            field.addValidator(new ClassNameValidator());
            field.setRequired(true);
        } else if ("packageName".equals(propertyId)) {
            ReferenceSelector referenceSelector = new ReferenceSelector(panel.app);
            referenceSelector.setModule(panel.project.getModule(BeanSource.class));
            // The selector browses by path, so dots become slashes: a root package
            // "org.example.app" becomes "org/example/app".
            referenceSelector.setRootPath(panel.project.getRootPackage().replace('.', '/'));
            field = referenceSelector;
            field.addValidator(new PackageNameValidator());
            // Both validators run on commit, so the package must be well formed and must also
            // satisfy the check against the project's root package.
            field.addValidator(new RootPackageValidator(panel.project.getRootPackage()));
            field.setRequired(true);
        } else if ("beanName".equals(propertyId)) {
            // Bean name stays optional, but a non-empty value is validated against the project
            // namespace.
            field.addValidator(new BeanNameValidator(panel.project.getNamespace()));
        } else if ("language".equals(propertyId)) {
            OptionGroup formGroup = new OptionGroup(caption);
            for (ControllerLanguage kind : ControllerLanguage.values()) {
                formGroup.addItem(kind);
            }
            // Each option's caption is its enum constant's toString.
            formGroup.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            formGroup.setStyleName("horizontal");
            formGroup.addValueChangeListener(new LanguageChangeListener(panel));
            // Immediate mode sends each click to the server at once, so LanguageChangeListener
            // reacts without waiting for a commit.
            formGroup.setImmediate(true);

            field = formGroup;
        }

        // Text fields show a null property as an empty box rather than the text "null".
        if (field instanceof AbstractTextField) {
            ((AbstractTextField) field).setNullRepresentation("");
        }

        // Runs for every field, but only required fields ever show this message, which names the
        // field by its caption.
        field.setRequiredError(String.format("Field %s is required\n", caption));
        field.setWidth("100%");
        return field;
    }
}
