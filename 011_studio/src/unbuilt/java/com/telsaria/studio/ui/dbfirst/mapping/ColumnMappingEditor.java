/*
 * Modal window for editing how one table column of a mapping entity is mapped. The constructor
 * shows the column name, then builds one of two forms depending on ColumnRules.isNewColumn. One
 * form is a read-only system-attribute form with an editable value. The other offers a choice
 * between business and system mapping, with a type box and a validated name field, reacting
 * through MapToChangeListener. OK and Cancel go to listener classes that receive this window, and
 * commit writes the result through the DbConnectionProvider, reporting validation errors as a tray
 * notification.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.dbfirst.ColumnRules;
import com.telsaria.studio.backend.dbfirst.DbConnectionProvider;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.datamodel.CamelCaseNameValidator;
import com.telsaria.studio.ui.datamodel.FieldChangeListener;
import com.telsaria.studio.ui.datamodel.JavaKeywordValidator;
import com.vaadin.data.Validator;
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

    /**
     * Package-visible, like typeBox, nameField, field and mapToBox, and so reachable by the
     * listener and validator classes of this package that receive this window.
     */
    final VerticalLayout attributeLayout;
    private final TextField columnField;

    MappingEntity entity;
    final Attribute attribute;
    Messages messages;
    private App app;
    private DbConnectionProvider mappingService;
    private final VerticalLayout contentLayout;
    /**
     * Holds the ColumnRules.isNewColumn result for the attribute; true selects the value-field
     * form and the setColumnValue branch of commit.
     */
    private final boolean existing;
    private final String businessAttrLabel;
    final String systemAttrLabel;
    /**
     * Value source for the mapping branch of commit; it is not assigned in this class, and while
     * it is null commit saves nothing and still returns true.
     */
    Field field;
    ComboBox typeBox;
    TextField nameField;
    private TextField valueField;
    boolean committed;
    /**
     * The attribute's name as it was when the window opened, later handed to mapColumn.
     */
    private final String entityName;
    ComboBox mapToBox;

    public ColumnMappingEditor(MappingEntity entity, Attribute attribute, Messages messages,
                               App app, DbConnectionProvider mappingService) {
        this.entity = entity;
        this.attribute = attribute;
        this.messages = messages;
        this.app = app;
        this.mappingService = mappingService;
        this.entityName = attribute.getName();
        this.businessAttrLabel = messages.getMessage("TableMappingEditor.businessAttr");
        this.systemAttrLabel = messages.getMessage("TableMappingEditor.systemAttribute");

        setModal(true);
        setCaption(messages.getMessage("ColumnMappingEditor.caption"));
        setWidth(400, Unit.PIXELS);
        setHeightUndefined();

        contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);

        attributeLayout = new VerticalLayout();
        attributeLayout.setWidth(100, Unit.PERCENTAGE);
        attributeLayout.setSpacing(true);

        columnField = buildColumnField();
        attributeLayout.addComponent(columnField);
        contentLayout.addComponent(attributeLayout);

        // The two branches set different fields: valueField only in the first, and mapToBox,
        // typeBox and nameField only in the second.
        existing = ColumnRules.isNewColumn(entity, attribute);
        if (existing) {
            buildNewColumnUi();
        } else {
            buildExistingColumnUi();
        }

        buildButtons();
    }

    private void buildButtons() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setWidthUndefined();
        buttonsPanel.setSpacing(true);

        Button okButton = new StudioButton(messages.getMessage("ok"));
        okButton.addClickListener(new OkClickListener(this));
        buttonsPanel.addComponent(okButton);

        Button cancelButton = new StudioButton(messages.getMessage("cancel"));
        cancelButton.addClickListener(new CancelClickListener(this));
        buttonsPanel.addComponent(cancelButton);

        contentLayout.addComponent(buttonsPanel);
        contentLayout.setComponentAlignment(buttonsPanel, Alignment.MIDDLE_RIGHT);
    }

    /**
     * Returns true on success and false after a validation error; committed is not changed here.
     * In the value branch the text is stored without validation. In the mapping branch the field
     * is validated first, so mapColumn and updateEntity run only for a valid value.
     */
    final boolean commit() {
        try {
            if (existing) {
                String value = (String) valueField.getValue();
                mappingService.setColumnValue(entity, attribute, value);
            } else if (field != null) {
                field.validate();
                Object value = field.getValue();

                mappingService.mapColumn(value, entity, attribute, entityName);
                mappingService.updateEntity(entity);
            }
        } catch (Validator.InvalidValueException e) {
            app.showTrayNotificationWithDescription("Validation error", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * typeBox and nameField are created and configured here but not added to a layout by this
     * method. A name must pass four validators in turn: camelCase, not a Java keyword, not an
     * existing attribute name, and not a system attribute name.
     */
    private void buildExistingColumnUi() {
        columnField.setCaption(messages.getMessage("ColumnMappingEditor.existingColumn"));
        mapToBox = new ComboBox(messages.getMessage("TableMappingEditor.mapTo"));

        mapToBox.setNullSelectionAllowed(false);
        mapToBox.setWidth("100%");
        mapToBox.addItems(businessAttrLabel, systemAttrLabel);
        attributeLayout.addComponent(mapToBox);

        typeBox = new ComboBox();
        fillAttributeBox(typeBox);
        typeBox.setNullSelectionAllowed(false);

        nameField = new TextField();
        nameField.addValueChangeListener(new FieldChangeListener());
        nameField.addValidator(new CamelCaseNameValidator(
                "Entity attribute should have a name written in camelCase naming convention"));
        nameField.addValidator(new JavaKeywordValidator(
                "Attribute name is a reserved keyword in Java"));
        nameField.addValidator(new ExistingAttributeNameValidator(this,
                messages.getMessage("ExistingAttributeNameValidator.errorMessage")));
        nameField.addValidator(new SystemAttributeNameValidator(this,
                "Attribute name is a reserved system attribute names"));

        // The listener is added before setValue, so the initial choice (system or business, by
        // attribute.isSystem()) already fires it.
        mapToBox.addValueChangeListener(new MapToChangeListener(this));
        if (attribute.isSystem()) {
            mapToBox.setValue(systemAttrLabel);
        } else mapToBox.setValue(businessAttrLabel);
    }

    /**
     * Offers only the entity's system attributes that count as new columns and whose type and
     * temporal type are compatible with the edited attribute. A system attribute being edited is
     * appended when the filter drops it, so its current mapping stays selectable.
     */
    private void fillAttributeBox(ComboBox box) {
        List<Attribute> availableAttributes = new ArrayList<>();
        for (Attribute attr : entity.getAllAttributes()) {
            if (attr.isSystem() && ColumnRules.isNewColumn(entity, attr)) {
                if (ColumnRules.isTypeCompatible(attribute, (DataType) attr.getType(), attr.getTemporalType())) {
                    availableAttributes.add(attr);
                }
            }
        }
        box.addItems(availableAttributes);
        if (attribute.isSystem() && !availableAttributes.contains(attribute)) {
            box.addItem(attribute);
        }
    }

    /**
     * Every control except the value field is disabled. The value field starts with
     * ColumnRules.getDefaultValue and is what commit writes back.
     */
    private void buildNewColumnUi() {
        columnField.setCaption(messages.getMessage("ColumnMappingEditor.newColumn"));
        TextField mapToField = new TextField(messages.getMessage("TableMappingEditor.mapTo"));
        mapToField.setWidth(100, Unit.PERCENTAGE);
        mapToField.setEnabled(false);
        mapToField.setValue(systemAttrLabel);
        attributeLayout.addComponent(mapToField);

        TextField attributeField = new TextField(messages.getMessage("ColumnMappingEditor.attr"));
        attributeField.setWidth(100, Unit.PERCENTAGE);
        attributeField.setEnabled(false);

        attributeField.setValue(attribute.getName());
        attributeLayout.addComponent(attributeField);

        valueField = new TextField(messages.getMessage("TableMappingEditor.value"));
        valueField.setWidth(100, Unit.PERCENTAGE);
        valueField.setValue(ColumnRules.getDefaultValue(entity, attribute));
        attributeLayout.addComponent(valueField);
    }

    /**
     * Disabled field showing the column name; its caption is set afterwards by whichever form gets
     * built.
     */
    private TextField buildColumnField() {
        TextField columnField = new TextField();
        columnField.setWidth(100, Unit.PERCENTAGE);
        columnField.setEnabled(false);
        columnField.setValue(attribute.getColumn());
        return columnField;
    }

    /**
     * Reads the package-visible committed flag; commit itself does not set it.
     */
    public boolean isCommitted() {
        return committed;
    }
}
