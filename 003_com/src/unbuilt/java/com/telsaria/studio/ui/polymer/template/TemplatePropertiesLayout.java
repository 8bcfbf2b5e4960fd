/*
 * Template property form for creating Polymer components, extending the shared panel with a target
 * directory field and an add-to-menu checkbox. init builds these controls and wires listeners on
 * the entity, component and service-method pickers. Each change derives a hyphenated view prefix
 * and rewrites every property of Polymer-component-name type as that prefix followed by the
 * property's default value. applyTemplate must run after init, since it reads dirField. It seeds
 * the directory with the namespace and attaches a name-exists validator to each component-name
 * field.
 */
package com.telsaria.studio.ui.polymer.template;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.polymer.PolymerNameGenerator;
import com.telsaria.studio.backend.sd.template.TemplateApi;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.ComponentDescriptor;
import com.telsaria.studio.common.model.ComponentRegistry;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.template.ServiceMethodInfo;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.validation.MalformedPathValidator;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.template.browse.TemplatePropertyPanel;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class TemplatePropertiesLayout extends TemplatePropertyPanel {
    PolymerNameGenerator nameGenerator;
    private ReferencePackageField dirField;
    private CheckBox addToMenuBox;

    public TemplatePropertiesLayout(Messages messages, Project dataService, App app,
                                    PolymerNameGenerator nameGenerator, TemplateApi api) {
        super(messages, dataService, app, api);
        this.nameGenerator = nameGenerator;
    }

    public void applyTemplate(@Nullable CommonTemplate template, String namespace) {
        super.setTemplate(template);
        boolean isSet = template != null;

        // The namespace is only a default: a directory already entered is kept. Without a template
        // the field is hidden.
        if (isSet && Strings.isNullOrEmpty(dirField.getValue())) {
            dirField.setValue(namespace);
        }

        dirField.setVisible(isSet);

        //set validation for all properties names which represent component names
        for (Map.Entry<TemplateProperty, Field> propertyFieldEntry : propertyFields.entrySet()) {
            if (propertyFieldEntry.getKey().getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME) {
                addExistenceValidator(propertyFieldEntry.getValue());
            }
        }
    }

    public String getDirName() {
        return dirField.getValue();
    }

    /**
     * True only once init has created the box and it is checked; a null box value counts as false
     * through BooleanUtils.isTrue.
     */
    public boolean applyPreviousValues() {
        return addToMenuBox != null && BooleanUtils.isTrue(addToMenuBox.getValue());
    }

    @Override
    protected void init() {
        VerticalLayout root = new VerticalLayout();
        root.setWidth("100%");

        FormGridLayout dataLayout = new FormGridLayout();

        dirField = new ReferencePackageField(app);
        dirField.setCaption(messages.getMessage("PolymerTemplatePropertiesLayout.dirName"));
        dirField.setComponentRegistry(dataModel.getModel(ComponentRegistry.class));
        dirField.setStrict(false);
        dirField.setWidth("100%");
        dirField.addValidator(new MalformedPathValidator(messages.getMessage("PolymerComponent.validation.pathMalformed")));
        dataLayout.addField(dirField);

        addToMenuBox = new CheckBox(messages.getMessage("PolymerTemplatePropertiesLayout.addToMenu"));
        // Checked by default, so applyPreviousValues returns true unless the user clears it.
        addToMenuBox.setValue(true);
        dataLayout.addField(addToMenuBox);

        propertiesLayout.addEntityChangeListener((Consumer<ValueChangeEvent>) e -> {
            Entity entity = getEntityValue();
            if (entity != null) {
                // Unlike applyTemplate, selecting an entity overwrites the directory even if the
                // user typed one, and uses the same generated name as the view prefix.
                dirField.setValue(nameGenerator.generateName(entity));
                getRelatedViewFields(nameGenerator.generateName(entity));
            }
        });
        propertiesLayout.addComponentChangeListener((Consumer<ValueChangeEvent>) e -> {
            ComponentDescriptor descriptor = (ComponentDescriptor) e.getProperty().getValue();
            // A null selection or a descriptor without a name leaves the fields unchanged.
            if (descriptor != null && descriptor.getName() != null) {
                // Converts the descriptor name from UpperCamel to lower-hyphen, e.g.
                // "CustomerEdit" becomes "customer-edit"; with namespace "app" the prefix is
                // "app-customer-edit".
                String viewPrefix = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, descriptor.getName());
                getRelatedViewFields(dataModel.getNamespace() + "-" + viewPrefix);
            }
        });
        propertiesLayout.addServiceMethodChangeListener(e -> {
            ServiceMethodInfo info = (ServiceMethodInfo) e.getProperty().getValue();
            if (info != null && info.getMethod() != null) {
                // The service method name is converted the same way, e.g. "loadOrders" gives
                // "load-orders".
                String viewPrefix = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, info.getMethod().getName());
                getRelatedViewFields(dataModel.getNamespace() + "-" + viewPrefix);
            }
        });

        root.addComponent(dataLayout);

        contentLayout.addComponent(root);
    }

    /**
     * Validate if component with the same name exists already
     */
    private void addExistenceValidator(Field field) {
        // The validator checks names through the owner's component creator and runs only for
        // non-empty values; the message key supplies the error text.
        field.addValidator(new ComponentExistsValidator(this, messages.getMessage("PolymerComponent.validation.exist")));
    }

    /**
     * Sets each component-name field to the prefix, with null treated as empty, followed by the
     * property's default value. For example, prefix "app-customer-edit" and default "-browse" give
     * "app-customer-edit-browse". Other property types are left as they are.
     */
    @SuppressWarnings("unchecked")
    private void getRelatedViewFields(String viewPrefix) {

        for (Map.Entry<TemplateProperty, Field> propertyFieldEntry : propertyFields.entrySet()) {
            TemplateProperty property = propertyFieldEntry.getKey();
            if (property.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME) {
                Field field = propertyFieldEntry.getValue();
                field.setValue(StringUtils.defaultString(viewPrefix) + property.getDefaultValue());
            }
        }
    }
}
