/*
 * Abstract panel that shows a template's description and one input field per template property,
 * and writes the edited values back into those properties. setTemplate rebuilds the fields through
 * the properties layout. It remembers the old values by property code, creates the new fields,
 * fills in the stored entity and view, then restores remembered values for properties that allow
 * it, so values carry over between templates that share codes. saveValues validates everything,
 * copies field values into the properties and hands off to afterSave. Subclasses hook in through
 * init, onValidate and afterSave, and the view actions in this package use its app and
 * getRelatedViewFields.
 */
package com.telsaria.studio.ui.template.browse;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.sd.template.TemplateApi;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.TableType;
import com.telsaria.studio.common.model.Project;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TemplatePropertyPanel extends Panel {

    Logger logger = LoggerFactory.getLogger(TemplatePropertyPanel.class);

    /**
     * Name of the layout field whose value is stored as the hierarchical property when a
     * table-type property is set to a tree table.
     */
    private static final String PROPERTY_HIERARCHICAL_FIELD = "propertyHierarchicalField";
    private static final String EXTEND_SCREEN = "extendScreen";
    private static final String DESCRIPTOR_NAME = "descriptorName";

    private final Label descriptionLabel;
    protected final Project dataModel;
    public final Messages messages;
    public final App app;
    protected final VerticalLayout contentLayout;
    protected final DynamicPropertiesLayout propertiesLayout;

    /**
     * Fields of the current template, keyed by property object. Iteration order is unspecified, so
     * code that takes the first ENTITY property picks an arbitrary one if a template has several.
     */
    public Map<TemplateProperty, Field> fieldsByProperty = new HashMap<>();
    /**
     * Field values keyed by property code, gathered before each rebuild; entries are only added or
     * overwritten, so a value lives on through templates that lack its code.
     */
    protected Map<String, Object> previousValues = new HashMap<>();

    /**
     * Entity and view are held here and only pushed into fields during the next setTemplate.
     */
    private Entity entity;
    private View view;

    TemplateApi templateApi;

    protected CommonTemplate template;

    public TemplatePropertyPanel(Messages messages, Project dataModel, App app, TemplateApi templateApi) {
        this.messages = messages;
        this.dataModel = dataModel;
        this.app = app;
        this.templateApi = templateApi;

        contentLayout = new VerticalLayout();
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);
        // MarginInfo takes top, right, bottom, left, so only the left margin is set.
        contentLayout.setMargin(new MarginInfo(false, false, false, true));
        setContent(contentLayout);

        descriptionLabel = new Label();
        descriptionLabel.setStyleName("description-lab");
        // The template description is rendered as HTML, not plain text.
        descriptionLabel.setContentMode(ContentMode.HTML);
        descriptionLabel.setWidth("100%");
        contentLayout.addComponent(descriptionLabel);

        propertiesLayout = new DynamicPropertiesLayout(this);
        contentLayout.addComponent(propertiesLayout);
        contentLayout.setExpandRatio(propertiesLayout, 1.0f);

        // Runs inside the constructor, so a subclass override runs before the subclass's own field
        // initializers.
        init();
    }

    protected void init() { }

    /**
     * Returns the value of the first ENTITY property met in map order. Returns null if there is no
     * such property or its field is empty.
     */
    @Nullable
    protected Entity getEntityValue() {
        for (TemplateProperty property : fieldsByProperty.keySet()) {
            if (property.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                return (Entity) fieldsByProperty.get(property).getValue();
            }
        }
        return null;
    }

    /**
     * A null template hides the description and properties and empties the fields, but the old
     * values are still remembered.
     */
    protected void setTemplate(@Nullable CommonTemplate template) {
        this.template = template;

        boolean visible = template != null;
        propertiesLayout.setVisible(visible);
        descriptionLabel.setVisible(visible);

        propertiesLayout.clear();
        // Must run before the map is cleared, since it reads the old fields through it.
        collectPreviousValues();
        fieldsByProperty.clear();

        if (visible) {
            descriptionLabel.setCaption(template.getName());
            descriptionLabel.setValue(template.getDescription());

            for (TemplateProperty property : template.getProperties()) {
                Field field = propertiesLayout.createField(property);
                fieldsByProperty.put(property, field);
            }

            // The entity goes in first, so previous values applied after it may overwrite it where
            // a property allows.
            applyEntity();
            applyPreviousValues();
        }
    }

    private void applyPreviousValues() {
        List<TemplateProperty> propertyList = new ArrayList<>(fieldsByProperty.keySet());
        // entity properties go first so that dependent values are applied after them
        propertyList.sort((property1, property2) -> {
            if (property1 == null || property2 == null) {
                return 0;
            } else if (property1.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                return -1;
            } else if (property2.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                return 1;
            }
            return 0;
        });
        for (TemplateProperty property : propertyList) {
            if (!property.isApplyPreviousValue()) continue;

            String propertyCode = property.getCode();
            // containsKey is used rather than a null check, so a remembered null is still written
            // back.
            if (!previousValues.containsKey(propertyCode)) continue;

            Object value = previousValues.get(propertyCode);
            Field field = fieldsByProperty.get(property);

            // A failing value is logged and skipped so the remaining properties still get theirs;
            // the exception itself is not logged.
            try {
                FormHelper.setPropertyValue(field, value);
            } catch (Exception e) {
                logger.error("Unable to set property value. Property: {}, Value: {}", property.getCode(), value);
            }
        }
    }

    private void collectPreviousValues() {
        if (fieldsByProperty.isEmpty()) return;

        for (Map.Entry<TemplateProperty, Field> entry : fieldsByProperty.entrySet()) {
            previousValues.put(entry.getKey().getCode(), entry.getValue().getValue());
        }
    }

    /**
     * Sets the stored entity into the first ENTITY property only. Then, if a view is stored, it
     * selects that view in every view picker linked to that property's code.
     */
    private void applyEntity() {
        if (entity == null) return;

        String entityPropertyName = null;
        for (TemplateProperty property : fieldsByProperty.keySet()) {
            if (property.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                fieldsByProperty.get(property).setValue(entity);
                entityPropertyName = property.getCode();
                break;
            }
        }

        if (view != null && !StringUtils.isBlank(entityPropertyName)) {
            getRelatedViewFields(entityPropertyName).forEach(field -> field.setValue(view));
        }
    }

    /**
     * Collects the pickers of VIEW properties whose related property equals the given code; the
     * code must not be null, because equals is called on it.
     */
    Collection<LookupPickerField> getRelatedViewFields(String entityPropertyName) {
        List<LookupPickerField> fields = new ArrayList<>();

        for (TemplateProperty property : fieldsByProperty.keySet()) {
           if (property.getPropertyType() == TemplateProperty.PropertyType.VIEW &&
                   entityPropertyName.equals(property.getRelatedProperty())) {
               Field field = fieldsByProperty.get(property);
               if (field instanceof LookupPickerField) {
                   fields.add((LookupPickerField) field);
               }
           }
        }

        return fields;
    }

    /**
     * Returns false and writes nothing if validation fails. Otherwise it copies each field's value
     * into the current template's property objects, then calls afterSave with the given template.
     */
    public boolean saveValues(CommonTemplate template) {
        if (!validateFields()) {
            return false;
        }

        for (Map.Entry<TemplateProperty, Field> entry : fieldsByProperty.entrySet()) {

            TemplateProperty property = entry.getKey();
            Field field = entry.getValue();

            Object value = field.getValue();
            TemplateProperty.PropertyType propertyType = property.getPropertyType();
            if (propertyType == TemplateProperty.PropertyType.INTEGER) {
                // Integer fields are parsed from their text; for example "42" stores 42, while
                // "4x" stores null.
                property.setValue(value == null ? null : Ints.tryParse(value.toString()));
            } else {
                property.setValue(value);
            }

            // Compares enum identity; for tree tables the named layout field, if present, supplies
            // the hierarchical property as a String.
            if (propertyType == TemplateProperty.PropertyType.TABLE_TYPE && value == TableType.TREE_TABLE) {
                Field hierarchicalPropertyField = propertiesLayout.getField(PROPERTY_HIERARCHICAL_FIELD);
                if (hierarchicalPropertyField != null) {
                    property.setHierarchicalProperty((String) hierarchicalPropertyField.getValue());
                }
            }
        }

        afterSave(template);

        return true;
    }


    protected void afterSave(CommonTemplate template) {
    }

    protected void onValidate() { }

    /**
     * onValidate runs first and may throw to abort. Then every property field and every extra
     * layout field is validated, and the first InvalidValueException is shown as an error and
     * yields false.
     */
    private boolean validateFields() {
        try {
            onValidate();
            fieldsByProperty.values().forEach(Validatable::validate);
            propertiesLayout.getFields().forEach(Validatable::validate);
        } catch (Validator.InvalidValueException e) {
            app.showError(messages.get(Messages.Common.VALIDATION_ERROR), e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Takes effect only when setTemplate next rebuilds the fields.
     */
    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Returns the first field whose property code equals the given one, comparing null-safely, or
     * null when none matches.
     */
    @Nullable
    Field findFieldByCode(String code) {
        for (Map.Entry<TemplateProperty, Field> entry : fieldsByProperty.entrySet()) {
            if (Objects.equals(entry.getKey().getCode(), code)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Disables the editView action when no view is selected and enables it only for a view with a
     * non-blank name that is not a system view. Pickers without that action are left alone.
     */
    void updateEditButton(LookupPickerField lookupPickerField) {
        Button editViewButton = lookupPickerField.getActionButton("editView");
        if (editViewButton == null) return;
        View value = (View) lookupPickerField.getValue();
        if (value == null) {
            editViewButton.setEnabled(false);
            return;
        }
        editViewButton.setEnabled(StringUtils.isNotBlank(value.getName()) && !value.isSystem());
    }

}
