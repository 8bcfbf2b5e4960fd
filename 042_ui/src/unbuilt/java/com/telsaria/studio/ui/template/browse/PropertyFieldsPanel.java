/*
 * Abstract panel that shows one input field per property of a template, under an HTML description,
 * and writes the field values back into the properties on commit. The fields map links each
 * TemplateProperty to its field. It is the shared state used by findEntity, findRelatedFields,
 * findFieldByCode and commit, and showTemplate rebuilds it together with the layout. An entity and
 * view set beforehand are pushed into the first ENTITY field and into the VIEW fields tied to it.
 * Subclasses hook in through initFields, beforeValidate and afterCommit.
 */
package com.telsaria.studio.ui.template.browse;

import com.google.common.primitives.Ints;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TableType;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.TemplatePropertyType;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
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

/**
 * Property fields panel
 */
public abstract class PropertyFieldsPanel extends Panel {
    protected final Messages messages;
    protected final App app;
    protected final Project metadata;
    protected final VerticalLayout contentLayout;
    private final Label descriptionLabel;
    protected final PropertyFieldsLayout fieldContainer;
    /**
     * A HashMap has no fixed iteration order. When a template has several ENTITY properties, which
     * one counts as "first" here is unspecified.
     */
    protected Map<TemplateProperty, Field> fields = new HashMap<>();

    /**
     * Code of an extra field in the container that holds the hierarchy property for tree tables.
     */
    private final static String hierarchicalFieldName = "propertyHierarchicalField";

    /**
     * The entity and view are applied only inside showTemplate. Setting them later has no effect
     * until the next showTemplate call.
     */
    private Entity entity;
    private View view;

    public PropertyFieldsPanel(Messages messages, Project metadata, App app) {
        this.messages = messages;
        this.metadata = metadata;
        this.app = app;

        contentLayout = new VerticalLayout();
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);
        contentLayout.setMargin(new MarginInfo(false, false, false, true));
        setContent(contentLayout);

        descriptionLabel = new Label();
        descriptionLabel.setStyleName("description-lab");
        descriptionLabel.setContentMode(ContentMode.HTML);
        descriptionLabel.setWidth("100%");
        contentLayout.addComponent(descriptionLabel);

        fieldContainer = new PropertyFieldsLayout(this);
        contentLayout.addComponent(fieldContainer);
        contentLayout.setExpandRatio(fieldContainer, 1);

        // initFields runs inside this constructor, before any subclass field initializers.
        // Overrides must not rely on subclass instance state.
        initFields();
    }

    /**
     * Override for create custom fields
     */
    protected void initFields() {
    }

    @Nullable
    protected Entity findEntity() {
        // Returns the value of the first ENTITY field reached. The result is null if there is no
        // such property or if that field is empty.
        for (TemplateProperty property : fields.keySet()) {
            if (property.getPropertyType() == TemplatePropertyType.ENTITY) {
                Field field = fields.get(property);
                return (Entity) field.getValue();
            }
        }
        return null;
    }

    protected void showTemplate(@Nullable Template template) {
        // A null template hides the description and the fields and leaves both empty.
        boolean visible = template != null;
        fieldContainer.setVisible(visible);
        descriptionLabel.setVisible(visible);
        // The layout and the map are cleared together so they always describe the same set of
        // fields.
        fieldContainer.removeAllFields();
        fields.clear();

        if (visible) {
            descriptionLabel.setCaption(template.getName());
            descriptionLabel.setValue(template.getDescription());
            for (TemplateProperty property : template.getProperties()) {
                Field field = fieldContainer.addPropertyField(property);
                fields.put(property, field);
            }
            // Runs after every field exists, so the VIEW fields tied to the entity property can be
            // found.
            applyParentValue();
        }
    }

    private void applyParentValue() {
        if (entity == null)
            return;

        String parentPropName = null;
        // Only the first ENTITY property reached gets the entity, and its code becomes the parent
        // name used to find related views.
        for (TemplateProperty property : fields.keySet()) {
            if (property.getPropertyType() == TemplatePropertyType.ENTITY) {
                Field field = fields.get(property);
                field.setValue(entity);
                parentPropName = property.getCode();

                break;
            }
        }

        // The view is pushed only when an ENTITY property with a non-blank code was found. For
        // example, an entity property with code "entity" passes the view to each VIEW property
        // whose related property is "entity".
        if (view != null && !StringUtils.isBlank(parentPropName)) {
            Collection<LookupPickerField> childFields =
                    findRelatedFields(parentPropName);
            childFields.forEach(field -> field.setValue(view));
        }
    }

    /**
     * Collects fields of VIEW properties whose related property equals parentPropName and whose
     * field is a LookupPickerField. parentPropName must not be null.
     */
    Collection<LookupPickerField> findRelatedFields(String parentPropName) {
        List<LookupPickerField> relatedFields = new ArrayList<>();
        for (TemplateProperty property : fields.keySet()) {
            if (property.getPropertyType() == TemplatePropertyType.VIEW &&
                    parentPropName.equals(property.getRelatedProperty())) {
                Field field = fields.get(property);
                if (field instanceof LookupPickerField) {
                    relatedFields.add((LookupPickerField) field);
                }
            }
        }
        return relatedFields;
    }

    public boolean commit() {
        // If any field is invalid, nothing is written to the properties.
        if (!validateFields()) {
            return false;
        }

        for (Map.Entry<TemplateProperty, Field> entry : fields.entrySet()) {
            TemplateProperty property = entry.getKey();
            Field field = entry.getValue();

            Object value = field.getValue();
            TemplatePropertyType propType = property.getPropertyType();
            if (propType == TemplatePropertyType.INTEGER) {
                if (value != null) {
                    // Ints.tryParse turns "12" into 12 and an unparseable text such as "12a" into
                    // null, so a bad number is stored as null rather than throwing.
                    property.setValue(Ints.tryParse(value.toString()));
                } else {
                    property.setValue(null);
                }
            } else {
                property.setValue(value);
            }

            if (propType == TemplatePropertyType.TABLE_TYPE) {
                // Only the TREE table type copies the hierarchical field's value as a String. For
                // other types, and when that field is absent, the hierarchical property is left
                // unchanged.
                if (value == TableType.TREE) {
                    Field hierarchicalField = fieldContainer.findField(hierarchicalFieldName);
                    if (hierarchicalField != null) {
                        Object hierarchicalValue = hierarchicalField.getValue();
                        property.setHierarchicalProperty((String) hierarchicalValue);
                    }
                }
            }
        }

        // Called only after a successful validation and write-back.
        afterCommit();
        return true;
    }

    /**
     * Override for manipulate model after commit field values
     */
    protected void afterCommit() {
    }

    /**
     * Override for manipulate model before validating fields
     */
    protected void beforeValidate() {
    }

    private boolean validateFields() {
        try {
            // beforeValidate runs before any check, so it can adjust fields first. The first
            // invalid field stops validation, and its message is shown in the error notification.
            beforeValidate();
            fields.values().forEach(Validatable::validate);
            // Extra fields from the container are validated too, though their values are not
            // written by commit.
            fieldContainer.getExtraFields().forEach(Validatable::validate);
            return true;

        } catch (Validator.InvalidValueException e) {
            app.showErrorNotification(messages.getMessage(MessageKeys.VALIDATION_ERROR), e.getMessage());
            return false;
        }
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Nullable
    Field findFieldByCode(String code) {
        for (Map.Entry<TemplateProperty, Field> entry : fields.entrySet()) {
            TemplateProperty prop = entry.getKey();
            // Matches by code with a null-safe comparison and returns the first match, or null.
            if (Objects.equals(prop.getCode(), code)) {
                return entry.getValue();
            }
        }
        return null;
    }

    void updateEditButton(LookupPickerField lookupField) {
        // Does nothing if the lookup field has no "editView" action button.
        Button editBtn = lookupField.getActionButton("editView");

        if (editBtn != null) {
            Object val = lookupField.getValue();
            if (val == null) {
                editBtn.setEnabled(false);
            } else {
                View view = (View) val;
                String viewName = view.getName();
                // Editing is enabled only for a named view other than "_minimal" and "_local". For
                // example, "orders-view" enables the button, while "_local" or no value disables
                // it.
                editBtn.setEnabled(StringUtils.isNotBlank(viewName) &&
                        !"_minimal".equals(viewName) && !"_local".equals(viewName));
            }
        }
    }
}
