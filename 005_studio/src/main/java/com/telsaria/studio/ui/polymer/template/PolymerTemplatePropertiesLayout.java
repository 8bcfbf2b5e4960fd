/*
 * Adds Polymer-specific inputs to the template properties form: a target directory checked by
 * SrcSubdirectoryValidator and, only for Polymer-based projects, an "add to menu" checkbox.
 * Listeners on the entity, query and service-method fields prefill the directory and every
 * component-name property from the chosen item. Each activate call attaches an existence validator
 * to the component-name fields. PolymerTemplateBrowse reads getDirName and addToMenu after a
 * successful commit to create the component.
 */
package com.telsaria.studio.ui.polymer.template;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.polymer.PolymerComponentCreator;
import com.telsaria.studio.backend.sd.template.TemplateApi;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.template.ServiceMethodInfo;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.validator.SrcSubdirectoryValidator;
import com.telsaria.studio.ui.template.browse.TemplatePropertiesLayout;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class PolymerTemplatePropertiesLayout extends TemplatePropertiesLayout {

    /**
     * Supplies the entity prefixes used to prefill the directory and component names.
     */
    PolymerComponentCreator componentCreator;

    private ReferencePackageField dirNameField;
    /**
     * Stays null unless the project is Polymer-based; addToMenu treats that case as false.
     */
    private CheckBox addToMenuCheckbox;

    public PolymerTemplatePropertiesLayout(Messages msg,
                                           Project project,
                                           App app,
                                           PolymerComponentCreator componentCreator,
                                           TemplateApi templateApi) {
        super(msg, project, app, templateApi);
        this.componentCreator = componentCreator;
    }

    public void activate(@Nullable CommonTemplate commonTemplate, String dirName) {
        super.activate(commonTemplate);

        final boolean isTemplateSpecified = commonTemplate != null;
        // A directory is only filled when the field is empty, so a value already typed or set from
        // an entity pick survives switching templates.
        if (isTemplateSpecified && Strings.isNullOrEmpty(dirNameField.getValue()))
            dirNameField.setValue(dirName);

        // With no template selected the directory field is hidden.
        dirNameField.setVisible(isTemplateSpecified);

        // Every property of type POLYMER_COMPONENT_NAME gets a ComponentExistsValidator on its
        // field.
        for (Map.Entry<TemplateProperty, Field> entry : fields.entrySet()) {
            if (entry.getKey().getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME) {
                initComponentNameField(entry.getValue());
            }
        }
    }

    public String getDirName() {
        return dirNameField.getValue();
    }

    public boolean addToMenu() {
        // False when the checkbox is absent or its value is false or null, since
        // BooleanUtils.isTrue maps null to false.
        return addToMenuCheckbox != null &&
                BooleanUtils.isTrue(addToMenuCheckbox.getValue());
    }

    @Override
    protected void initCommonProperties() {
        VerticalLayout commonPropertiesLayout = new VerticalLayout();
        commonPropertiesLayout.setWidth("100%");

        FormGridLayout commonPropertiesForm = new FormGridLayout();

        // dirNameField is created only here, so activate and getDirName depend on this method
        // having run first.
        dirNameField = new ReferencePackageField(app);
        dirNameField.setCaption(msg.get("PolymerTemplatePropertiesLayout.dirName"));
        dirNameField.setModule(project.getModule(Module.PolymerClient.class));
        dirNameField.setPackageMode(false);
        dirNameField.setWidth("100%");
        dirNameField.addValidator(new SrcSubdirectoryValidator(msg.get("PolymerComponent.validation.pathMalformed")));

        commonPropertiesForm.addField(dirNameField);

        if (project.getPolymerProject().isPolymerBased()) {
            addToMenuCheckbox = new CheckBox(msg.get("PolymerTemplatePropertiesLayout.addToMenu"));
            addToMenuCheckbox.setValue(true);

            commonPropertiesForm.addField(addToMenuCheckbox);
        }

        // On an entity pick, Polymer-based projects use the plain entity prefix for the directory
        // and others use the hyphen-separated form. The component names take the plain prefix in
        // both cases.
        dynamicPropertiesLayout.onEntityFieldValueChange(valueChangeEvent -> {
            Entity firstEntity = getFirstEntity();
            if (firstEntity != null) {
                if (project.getPolymerProject().isPolymerBased())
                    dirNameField.setValue(componentCreator.getEntityPrefix(firstEntity));
                else
                    dirNameField.setValue(componentCreator.getHyphenSeparatedEntityPrefix(firstEntity, false));

                updateComponentNameFields(componentCreator.getEntityPrefix(firstEntity));
            }
        });

        dynamicPropertiesLayout.onQueryFieldValueChange(valueChangeEvent -> {
            RestQuery query = (RestQuery) valueChangeEvent.getProperty().getValue();
            if (query != null && query.getName() != null) {
                // Example: query "FindActiveUsers" in namespace "app" gives
                // "app-find-active-users", and a component-name property with default "-list"
                // becomes "app-find-active-users-list".
                String prefix = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, query.getName());

                updateComponentNameFields(project.getNamespace() + "-" + prefix);
            }
        });

        dynamicPropertiesLayout.onServiceMethodFieldValueChange(valueChangeEvent -> {
            ServiceMethodInfo serviceMethod = (ServiceMethodInfo) valueChangeEvent.getProperty().getValue();
            if (serviceMethod != null && serviceMethod.getMethod() != null) {
                // Same scheme for service methods: a method named "getOrders" becomes
                // "get-orders", which is then prefixed with the namespace and a hyphen.
                String prefix =
                        CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, serviceMethod.getMethod().getName());

                updateComponentNameFields(project.getNamespace() + "-" + prefix);
            }
        });

        commonPropertiesLayout.addComponent(commonPropertiesForm);

        panelContent.addComponent(commonPropertiesLayout);
    }

    private void initComponentNameField(Field componentNameField) {
        componentNameField.addValidator(new ComponentExistsValidator(this, msg.get("PolymerComponent.validation.exist")));
    }

    private void updateComponentNameFields(String componentNamePrefix) {
        for (Map.Entry<TemplateProperty, Field> entry : fields.entrySet()) {
            TemplateProperty templateProperty = entry.getKey();

            if (templateProperty.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME) {
                Field field = entry.getValue();
                // defaultString turns a null prefix into "", leaving just the property's default
                // value.
                field.setValue(StringUtils.defaultString(componentNamePrefix) + templateProperty.getDefaultValue());
            }
        }
    }
}
