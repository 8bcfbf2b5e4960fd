/*
 * Builds the front component creation form and keeps its component name text fields in step with
 * the user's choices. The overridden field factories attach listeners to the entity, REST query
 * and service method combos. Each listener computes a hyphenated prefix and passes it to
 * updateComponentNameFields, which rewrites every POLYMER_COMPONENT_NAME field. getEntityPrefix
 * supplies the entity prefix both when fields are first created and when the entity selection
 * changes.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import com.google.common.base.CaseFormat;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.TemplateStep;
import com.telsaria.studio.backend.model.template.ServiceMethodInfo;
import com.telsaria.studio.intellij.action.creation.template.BaseTemplateCreationForm;
import com.telsaria.studio.intellij.action.creation.template.CommonTemplateWizardKeys;
import com.telsaria.studio.intellij.action.creation.template.TemplateWizardContext;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBTextField;

import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FrontComponentCreationForm$Builder extends BaseTemplateCreationForm.Builder<FrontComponentCreationForm, FrontComponentCreateModel> {

    public FrontComponentCreationForm$Builder(Project studioProject, FrontComponentCreateModel frontComponentCreateModel,
                                              TemplateStep step, TemplateWizardContext context) {
       super(studioProject, step, context, frontComponentCreateModel);
    }



    @Override
    protected FrontComponentCreationForm createDialog(Project studioProject, TemplateWizardContext context, FrontComponentCreateModel frontComponentCreateModel) {
       return new FrontComponentCreationForm(studioProject, context, frontComponentCreateModel);
    }

    @Override
    protected SGroupEntityCombo<Entity> createEntityField(TemplateProperty property) {
        SGroupEntityCombo<Entity> entityField = super.createEntityField(property);

        // only the first entity field drives the component names
        boolean isFirstEntityField = true;
        // Scans properties in map iteration order and stops at the first ENTITY property; the flag
        // ends true only when that is the property being built, so later entity combos neither
        // preselect nor rename.
        for (TemplateProperty p : dialog.properties.values()) {
            if (p.getPropertyType() != TemplateProperty.PropertyType.ENTITY) continue;
            isFirstEntityField = p == property;
            break;
        }

        if(isFirstEntityField){
            // The listener is added after the preselection, so selecting the context entity here
            // does not fire a name update; the initial names come from createField instead.
            entityField.selectItem(CommonTemplateWizardKeys.ENTITY.getData(context));
            entityField.addItemListener(e -> updateComponentNameFields(getEntityPrefix(entityField.getSelectedObject())));
        }

        return entityField;
    }

    @Override
    protected ComboBox<RestQuery> createRestQueryField(TemplateProperty property) {
        final ComboBox<RestQuery> restQueryField = super.createRestQueryField(property);
        restQueryField.addItemListener(e -> {
            RestQuery restQuery = (RestQuery) restQueryField.getSelectedItem();
            // Returns early when nothing is selected or the query has no name, leaving the name
            // fields as they are.
            if (restQuery == null || restQuery.getName() == null) return;

            String name = restQuery.getName();
            // For example, a query named ActiveOrders in namespace demo gives the prefix
            // demo-active-orders.
            String restQueryEntityName = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, name);
            updateComponentNameFields(studioProject.getNamespace() + "-" + restQueryEntityName);
        });
        return restQueryField;
    }

    @Override
    protected ComboBox<ServiceMethodInfo> createRestServiceMethodField(TemplateProperty property) {
        final ComboBox<ServiceMethodInfo> serviceMethodField = super.createRestServiceMethodField(property);
        serviceMethodField.addItemListener(e -> {
            ServiceMethodInfo serviceMethodInfo = (ServiceMethodInfo) serviceMethodField.getSelectedItem();
            if (serviceMethodInfo == null || serviceMethodInfo.getMethod() == null) return;

            String name = serviceMethodInfo.getMethod().getName();
            // Uses the same rule with the Java method name: getOrderList in namespace demo gives
            // demo-get-order-list.
            String serviceMethodInfoName = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, name);
            updateComponentNameFields(studioProject.getNamespace() + "-" + serviceMethodInfoName);
        });
        return serviceMethodField;
    }

    @Override
    protected JComponent createField(TemplateProperty property) {
        Entity entity = CommonTemplateWizardKeys.ENTITY.getData(context);
        // Component name fields are built here as plain text fields prefilled from the context
        // entity; updateComponentNameFields depends on this when it casts them to JBTextField.
        JComponent component =property.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME ?
                new JBTextField(getEntityPrefix(entity) + StringUtil.notNullize(property.getDefaultValue()))
                : super.createField(property);
        return component;
    }


    /**
     * Each name becomes prefix plus that property's default value, with null treated as empty on
     * both sides. The component is found under the same key as its property.
     */
    private void updateComponentNameFields(@Nullable String entityPrefix) {
        for (Map.Entry<String, TemplateProperty> entry : dialog.properties.entrySet()) {
            TemplateProperty property = entry.getValue();
            if (property.getPropertyType() != TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME) {
                continue;
            }

            JBTextField textField = (JBTextField) dialog.components.get(entry.getKey());
            textField.setText(StringUtil.notNullize(entityPrefix) + StringUtil.notNullize(property.getDefaultValue()));
        }
    }

    /**
     * Returns an empty string when the entity or its name is missing, and returns the bare class
     * name for front projects that are not Polymer based.
     */
    public @NotNull String getEntityPrefix(@Nullable Entity entity) {
        if (entity == null || entity.getName() == null) return "";

        if (studioProject.getFrontProject().isPolymerBased()) {
            // Takes the part of the name before the first $ or _ and appends it to the namespace
            // only when it differs. With namespace demo, demo_Customer of class Customer gives
            // demo-customer, and sec$User of class User gives demo-sec-user.
            String entityPrefix = entity.getName().split("[$_]")[0];
            String classPrefix = studioProject.getNamespace();

            if (!studioProject.getNamespace().equals(entityPrefix)) {
                classPrefix += "-" + entityPrefix;
            }

            return classPrefix + "-" + CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, entity.getClassName());
        }
        return entity.getClassName();
    }
}
