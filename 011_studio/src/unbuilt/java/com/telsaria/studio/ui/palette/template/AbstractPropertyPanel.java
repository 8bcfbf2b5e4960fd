/*
 * Builds a form panel whose inputs are generated from a Template's properties, and writes the
 * entered values back into those properties. fillFields rebuilds the inputs when a template is
 * chosen: it first stores the current values by property code, then creates new fields, applies
 * the default entity and view, and reapplies stored values where a property allows it.
 * saveTemplate validates every field, copies each value into its TemplateProperty and then calls
 * afterSave. fieldsByProperty, the map from property to field, is the state that every step reads,
 * including the helpers used by the layout and the lookup actions.
 */
package com.telsaria.studio.ui.palette.template;

import com.google.common.primitives.Ints;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.HierarchyMode;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Validatable;
import com.vaadin.data.Validator;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPropertyPanel extends Panel {
    Logger logger = LoggerFactory.getLogger(AbstractPropertyPanel.class);

    private final static String HIERARCHICAL_FIELD_PROPERTY = "propertyHierarchicalField";
    private final static String EXTEND_SCREEN_PROPERTY = "extendScreen";
    private final static String DESCRIPTOR_NAME_PROPERTY = "descriptorName";

    private final Label descriptionLabel;

    public final Messages messages;
    protected final Project entityClass;
    public final App app;

    protected final VerticalLayout formLayout;
    protected final DynamicPropertiesLayout fieldsLayout;
    public Map<TemplateProperty, Field> fieldsByProperty = new HashMap<>();
    protected Map<String, Object> savedValues = new HashMap<>();
    private EntityModel defaultEntity;
    private View defaultView;

    public AbstractPropertyPanel(Messages messages, Project entityClass, App app) {
        this.messages = messages;
        this.entityClass = entityClass;
        this.app = app;

        formLayout = new VerticalLayout();
        formLayout.setSizeFull();
        formLayout.setSpacing(true);
        formLayout.setMargin(new MarginInfo(false, false, false, true));

        setContent(formLayout);

        descriptionLabel = new Label();
        descriptionLabel.setStyleName("description-lab");
        descriptionLabel.setContentMode(ContentMode.HTML);
        descriptionLabel.setWidth("100%");
        formLayout.addComponent(descriptionLabel);

        // The layout receives this panel so it can call back into it, and expand ratio 1 gives it
        // all the height left below the description label.
        fieldsLayout = new DynamicPropertiesLayout(this);
        formLayout.addComponent(fieldsLayout);
        formLayout.setExpandRatio(fieldsLayout, 1f);

        // Runs last in the base constructor. A subclass override therefore runs before the
        // subclass's own field initializers and constructor body, so it must not rely on subclass
        // fields.
        initialize();
    }

    protected void initialize() {
    }

    @Nullable
    protected EntityModel getEntityValue() {
        // Returns the value of the first ENTITY property met. If several exist, HashMap iteration
        // order decides which one is used.
        for (TemplateProperty templateProperty : fieldsByProperty.keySet()) {
            if (templateProperty.getPropertyType() == PropertyType.ENTITY) {
                return (EntityModel) fieldsByProperty.get(templateProperty).getValue();
            }
        }
        return null;
    }

    protected void fillFields(@Nullable Template template) {
        // A null template hides the form and leaves fieldsByProperty empty.
        boolean templateSelected = template != null;
        fieldsLayout.setVisible(templateSelected);
        descriptionLabel.setVisible(templateSelected);
        fieldsLayout.clear();
        // Must run before fieldsByProperty.clear(), otherwise no values would remain to store.
        rememberValues();
        fieldsByProperty.clear();
        if (templateSelected) {
            descriptionLabel.setCaption(template.getName());
            descriptionLabel.setValue(template.getDescription());

            for (TemplateProperty property : template.getProperties()) {
                Field field = fieldsLayout.createField(property);
                fieldsByProperty.put(property, field);
            }

            // Defaults go first so that remembered values, applied next, override them for
            // properties that opt in.
            applyDefaults();
            applyPreviousValues();
        }
    }

    private void applyPreviousValues() {
        // move entity properties to the beginning of the list
        List<TemplateProperty> propertiesList = new ArrayList<>(fieldsByProperty.keySet());
        // Restoring ENTITY properties first means the entity field already holds its value when
        // the other fields are restored.
        propertiesList.sort((Comparator<TemplateProperty>) (o1, o2) -> {
            if (o1 != null && o2 != null) {
                if (o1.getPropertyType() == PropertyType.ENTITY) {
                    return -1;
                } else if (o2.getPropertyType() == PropertyType.ENTITY) {
                    return 1;
                }
            }
            return 0;
        });

        for (TemplateProperty property : propertiesList) {
            // Only properties flagged isApplyPreviousValue take over values from an earlier
            // template, matched by code. For example, a value under code "entity" from the
            // previous template lands in the new template's "entity" field.
            if (!property.isApplyPreviousValue()) {
                continue;
            }
            String code = property.getCode();
            // containsKey is used rather than a null check, so a stored null is also reapplied.
            if (!savedValues.containsKey(code)) {
                continue;
            }
            Object value = savedValues.get(code);
            Field field = fieldsByProperty.get(property);
            // A value the new field rejects is logged and skipped, and the loop goes on with the
            // remaining properties.
            try {
                FormHelper.setPropertyValue(field, value);
            } catch (Exception e) {
                logger.error("Unable to set property value. Property: {}, Value: {}", property.getCode(), value);
            }
        }
    }

    private void rememberValues() {
        // savedValues is never cleared here. It collects values from every template shown, and a
        // later template overwrites earlier entries that share a code.
        if (fieldsByProperty.isEmpty()) {
            return;
        }
        for (Map.Entry<TemplateProperty, Field> entry : fieldsByProperty.entrySet()) {
            savedValues.put(entry.getKey().getCode(), entry.getValue().getValue());
        }
    }

    private void applyDefaults() {
        // Without a default entity nothing is applied, not even the default view.
        if (defaultEntity == null) {
            return;
        }
        String entityCode = null;
        // Only the first ENTITY property in map order gets the default entity. Its code then
        // selects which VIEW pickers get the default view.
        for (TemplateProperty templateProperty : fieldsByProperty.keySet()) {
            if (templateProperty.getPropertyType() == PropertyType.ENTITY) {
                fieldsByProperty.get(templateProperty).setValue(defaultEntity);
                entityCode = templateProperty.getCode();
                break;
            }
        }
        // With no ENTITY property, entityCode stays null and isBlank returns true, so no view is
        // set.
        if (defaultView == null || StringUtils.isBlank(entityCode)) {
            return;
        }
        Collection<LookupPickerField> relatedPickers = findRelatedPickers(entityCode);
        relatedPickers.forEach(relatedPicker -> relatedPicker.setValue(defaultView));
    }

    /**
     * Collects the pickers of VIEW properties whose related property equals the given code,
     * skipping fields of any other type. The result is empty if none match. The code must be
     * non-null because equals is called on it.
     */
    Collection<LookupPickerField> findRelatedPickers(String code) {
        List<LookupPickerField> result = new ArrayList<>();
        for (TemplateProperty templateProperty : fieldsByProperty.keySet()) {
            if (templateProperty.getPropertyType() != PropertyType.VIEW ||
                    !code.equals(templateProperty.getRelatedProperty())) {
                continue;
            }
            Field field = fieldsByProperty.get(templateProperty);
            if (field instanceof LookupPickerField) {
                result.add((LookupPickerField) field);
            }
        }
        return result;
    }

    public boolean saveTemplate(Template template) {
        // On a failed validation no property is changed and false is returned.
        if (!validateFields()) {
            return false;
        }

        // get values from fields
        for (Map.Entry<TemplateProperty, Field> entry : fieldsByProperty.entrySet()) {
            final TemplateProperty property = entry.getKey();
            Object value = entry.getValue().getValue();
            PropertyType propertyType = property.getPropertyType();
            if (propertyType == PropertyType.INTEGER) {
                // Integer fields are parsed from their string form with Guava's tryParse. For
                // example "12" becomes 12, while "abc" becomes null instead of throwing.
                property.setValue(value == null ? null : Ints.tryParse(value.toString()));
            } else {
                property.setValue(value);
            }

            //set hierarchical property
            if (propertyType == PropertyType.HIERARCHY_MODE && value == HierarchyMode.HIERARCHICAL) {
                Field hierarchicalPropertyField = fieldsLayout.getField(HIERARCHICAL_FIELD_PROPERTY);
                if (hierarchicalPropertyField != null) {
                    property.setHierarchicalProperty((String) hierarchicalPropertyField.getValue());
                }
            }
        }

        // The template argument is used only here, to hand it to afterSave.
        afterSave(template);
        return true;
    }

    protected void afterSave(Template template) {
        //To be overridden
    }

    protected void beforeValidate() {
        //To be overridden
    }

    private boolean validateFields() {
        try {
            // Runs before any field is checked, so overrides can adjust fields first. Validation
            // stops at the first field that throws, and that field's message is shown in the
            // notification.
            beforeValidate();
            fieldsByProperty.values().forEach(Validatable::validate);
            // Fields held by the layout are validated too, besides the per-property ones, for
            // example the hierarchical field read in saveTemplate.
            fieldsLayout.getFields().forEach(Validatable::validate);
            return true;
        } catch (Validator.InvalidValueException e) {
            app.showTrayNotificationWithDescription(messages.getMessage(MessageKeys.VALIDATION_ERROR), e.getMessage());
            return false;
        }
    }

    public void setDefaultEntity(EntityModel defaultEntity) {
        this.defaultEntity = defaultEntity;
    }

    public EntityModel getDefaultEntity() {
        return defaultEntity;
    }

    public void setDefaultView(View defaultView) {
        this.defaultView = defaultView;
    }

    @Nullable
    Field findField(String propertyCode) {
        // Linear scan by code. Returns null when no property has that code.
        for (Map.Entry<TemplateProperty, Field> entry : fieldsByProperty.entrySet()) {
            if (Objects.equals(entry.getKey().getCode(), propertyCode)) {
                return entry.getValue();
            }
        }
        return null;
    }

    void updateEditButton(LookupPickerField picker) {
        // Pickers without an "editView" action are left as they are.
        Button editButton = picker.getActionButton("editView");
        if (editButton == null) {
            return;
        }
        View value = (View) picker.getValue();
        if (value == null) {
            editButton.setEnabled(false);
            return;
        }
        String viewName = value.getName();
        // The edit button stays disabled for a blank view name and for the names "_minimal" and
        // "_local".
        editButton.setEnabled(StringUtils.isNotBlank(viewName) && !"_minimal".equals(viewName) && !"_local".equals(viewName));
    }
}
