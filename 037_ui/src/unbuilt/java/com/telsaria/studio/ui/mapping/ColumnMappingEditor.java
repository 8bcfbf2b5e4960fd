/*
 * Modal window that edits how one attribute of an entity maps to a database column. The
 * constructor uses MappingRules.isMappable to pick between a new-column form, where the target and
 * attribute are read-only and only a value prefilled with the rule's default can change, and an
 * existing-column form with a map-to choice, a system-attribute combo and a validated name field.
 * The OK and Cancel listeners receive this editor, and save() writes the result through
 * MappingService, reporting validation failures rather than throwing them.
 */
package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.backend.mapping.MappingRules;
import com.telsaria.studio.backend.mapping.MappingService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DataTypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.attribute.AttributeNameChangeListener;
import com.telsaria.studio.ui.attribute.CamelCaseValidator;
import com.telsaria.studio.ui.attribute.ReservedKeywordValidator;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;

public class ColumnMappingEditor extends Window {

    Messages messages;
    private App app;
    private MappingService service;

    private final TextField columnField;
    final VerticalLayout fieldsLayout;
    private final VerticalLayout contentLayout;

    /**
     * valueField is package-visible and not assigned in this class; save() treats null as nothing
     * to map.
     */
    Field valueField;
    ComboBox attributeCombo;
    TextField newNameField;
    private TextField newValueField;
    ComboBox mappingCombo;

    final Attribute attribute;
    Entity entity;
    boolean accepted;

    private final boolean newColumn;
    /**
     * Captured at construction, so save() passes the attribute's name as it was when the editor
     * opened.
     */
    private final String columnName;
    /**
     * Both captions are the text shown and also the item ids of mappingCombo.
     */
    private final String businessAttrCaption;
    final String systemAttrCaption;

    public ColumnMappingEditor(Entity entity, Attribute getAttribute, Messages messages, App app, MappingService service) {
        this.entity = entity;
        this.attribute = getAttribute;
        this.messages = messages;
        this.app = app;
        this.service = service;
        this.columnName = getAttribute.getName();
        this.businessAttrCaption = messages.getMessage("TableMappingEditor.businessAttr");
        this.systemAttrCaption = messages.getMessage("TableMappingEditor.systemAttribute");

        setModal(true);
        setCaption(messages.getMessage("ColumnMappingEditor.caption"));
        setWidth(400, Unit.PIXELS);
        setHeightUndefined();

        contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);

        fieldsLayout = new VerticalLayout();
        fieldsLayout.setWidth(100, Unit.PERCENTAGE);
        fieldsLayout.setSpacing(true);

        // The read-only column field is added first so it stays at the top of either form.
        columnField = buildColumnField();
        fieldsLayout.addComponent(columnField);
        contentLayout.addComponent(fieldsLayout);

        // Kept in a final field so the form built here and the branch taken later in save() always
        // agree.
        newColumn = MappingRules.isMappable(entity, getAttribute);
        if (newColumn) {
            buildNewColumnFields();
        } else {
            buildExistingColumnFields();
        }

        // Buttons are added last so they sit below the fields of whichever form was built.
        buildButtons();
    }

    private void buildButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidthUndefined();
        layout.setSpacing(true);
        Button okBtn = new StudioButton(messages.getMessage("ok"));
        okBtn.addClickListener(new OkButtonListener(this));
        layout.addComponent(okBtn);
        Button cancelBtn = new StudioButton(messages.getMessage("cancel"));
        cancelBtn.addClickListener(new CancelButtonListener(this));
        layout.addComponent(cancelBtn);
        contentLayout.addComponent(layout);
        contentLayout.setComponentAlignment(layout, Alignment.MIDDLE_RIGHT);
    }

    /**
     * Returns true when the mapping was stored or there was nothing to store, and false after
     * showing a validation error.
     */
    final boolean save() {
        try {
            if (newColumn) {
                String value = (String) newValueField.getValue();
                service.mapNewColumn(entity, attribute, value);
            } else {
                if (valueField == null) {
                    return true;
                }
                // validate() throws InvalidValueException when any validator fails; it is caught
                // below, so no mapping call runs with an invalid value.
                valueField.validate();
                Object valueObj = valueField.getValue();
                service.mapExistingColumn(valueObj, entity, attribute, columnName);
                service.commit(entity);
            }
            return true;
        } catch (Validator.InvalidValueException iv) {
            app.showError("Validation error", iv.getMessage());
            return false;
        }
    }

    private void buildExistingColumnFields() {
        columnField.setCaption(messages.getMessage("ColumnMappingEditor.existingColumn"));

        mappingCombo = new ComboBox(messages.getMessage("TableMappingEditor.mapTo"));
        // Null selection is off, so once set below the combo always holds one of the two captions.
        mappingCombo.setNullSelectionAllowed(false);
        mappingCombo.setWidth("100%");
        mappingCombo.addItems(businessAttrCaption, systemAttrCaption);
        fieldsLayout.addComponent(mappingCombo);

        // attributeCombo and newNameField are built here but not placed in fieldsLayout;
        // MapToChangeListener receives this editor and can reach them.
        attributeCombo = new ComboBox();
        fillAttributes(attributeCombo);
        attributeCombo.setNullSelectionAllowed(false);

        newNameField = new TextField();
        newNameField.addValueChangeListener(new AttributeNameChangeListener());

        newNameField.addValidator(new CamelCaseValidator(
                "Entity attribute should have a name written in camelCase naming convention"
        ));
        newNameField.addValidator(new ReservedKeywordValidator(
                "Attribute name is a reserved keyword in Java"));
        // ExistingNameValidator checks names against this editor's entity and attribute;
        // SystemAttributeNameValidator is also given the editor.
        newNameField.addValidator(new ExistingNameValidator(this,
                (messages.getMessage("ExistingAttributeNameValidator.errorMessage"))));
        newNameField.addValidator(new SystemAttributeNameValidator(this,
                "Attribute name is a reserved system attribute names"));

        // Registering the listener before setting the initial value means choosing the caption
        // that matches the attribute's system flag fires it once while the form is built.
        mappingCombo.addValueChangeListener(new MapToChangeListener(this));
        if (attribute.isSystem()) {
            mappingCombo.setValue(systemAttrCaption);
        } else {
            mappingCombo.setValue(businessAttrCaption);
        }
    }

    /**
     * Offers the entity's system attributes that are themselves mappable and whose type and
     * temporal type match the edited attribute. The edited attribute is added when it is a system
     * attribute the filter dropped, so its current mapping remains a choice; a business attribute
     * is never added.
     */
    private void fillAttributes(ComboBox attributeCombo) {
        List<Attribute> list = new ArrayList<>();
        for (Attribute a: entity.getAllAttributes()) {
            if (a.isSystem() && MappingRules.isMappable(entity, a) &&
                    MappingRules.isTypeMatching(attribute, (DataTypes) a.getType(), a.getTemporalType())) {
                list.add(a);
            }
        }
        attributeCombo.addItems(list);
        if (attribute.isSystem() && !list.contains(attribute)) {
            attributeCombo.addItem(attribute);
        }
    }

    private void buildNewColumnFields() {
        // Fill fields with a new column values
        columnField.setCaption(messages.getMessage("ColumnMappingEditor.newColumn"));

        // In this form the target is fixed to the system-attribute caption and the attribute name,
        // both disabled, leaving the value as the only input.
        TextField mappingField = new TextField(messages.getMessage("TableMappingEditor.mapTo"));
        mappingField.setWidth(100, Unit.PERCENTAGE);
        mappingField.setEnabled(false);
        mappingField.setValue(systemAttrCaption);
        fieldsLayout.addComponent(mappingField);

        TextField attributeField = new TextField(messages.getMessage("ColumnMappingEditor.attr"));
        attributeField.setWidth(100, Unit.PERCENTAGE);
        attributeField.setEnabled(false);
        attributeField.setValue(attribute.getName());
        fieldsLayout.addComponent(attributeField);

        newValueField = new TextField(messages.getMessage("TableMappingEditor.value"));
        newValueField.setWidth(100, Unit.PERCENTAGE);
        newValueField.setValue(MappingRules.getDefaultValue(entity, attribute));
        fieldsLayout.addComponent(newValueField);
    }

    private TextField buildColumnField() {
        TextField columnField = new TextField();
        columnField.setWidth(100, Unit.PERCENTAGE);
        columnField.setEnabled(false);
        // Shows the attribute's column, which neither form lets the user edit.
        columnField.setValue(attribute.getColumn());
        return columnField;
    }


    public boolean isAccepted() {
        return accepted;
    }

}
