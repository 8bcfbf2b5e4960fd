/*
 * Modal dialog for editing how one column of a table maps to an attribute. The constructor builds
 * a read-only column field, asks MappingUtils whether the column is new, and then builds one of
 * two forms. A new column gets a fixed system mapping with an editable value. An existing column
 * gets a mapping-type combo whose listener swaps in either a combo of system attributes or a
 * validated text field for a name. The OK and Cancel listeners receive this editor, and save
 * writes the result through the SchemaImporter.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType2;
import com.telsaria.studio.common.model.TableInfo;
import com.telsaria.studio.backend.dbfirst.MappingUtils;
import com.telsaria.studio.backend.dbfirst.SchemaImporter;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.designer.CamelCaseValidator;
import com.telsaria.studio.ui.designer.JavaKeywordValidator;
import com.telsaria.studio.ui.designer.TextFieldChangeListener;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.server.Sizeable;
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

    private SchemaImporter mappingService;

    private final TextField columnField;
    final VerticalLayout attributeLayout;

    /**
     * mappingTypeSelect, attrField, existingAttrField and newAttrField are set only in
     * existing-column mode and stay null for a new column.
     */
    ComboBox mappingTypeSelect;
    /**
     * Holds whichever of existingAttrField or newAttrField is currently shown;
     * MappingTypeChangeListener reassigns it on every type change, and save reads it.
     */
    Field attrField;
    ComboBox existingAttrField;
    TextField newAttrField;
    /**
     * Set only in new-column mode, where save reads it instead of attrField.
     */
    private TextField valueField;

    boolean confirmed;

    private final VerticalLayout mainLayout;
    private final String attributeName;
    private final String businessAttrCaption;
    final String systemAttrCaption;

    /**
     * Fixed in the constructor; save branches on it, so the mode cannot change while the dialog is
     * open.
     */
    private final boolean newColumn;

    /**
     * Read by ExistingAttributeNameValidator and fillAttributeCombo to look up the table's
     * attributes.
     */
    TableInfo table;
    final Attribute attribute;

    public ColumnMappingEditor(TableInfo table, Attribute attribute, Messages messages, App app,
                               SchemaImporter mappingService) {
        this.table = table;
        this.attribute = attribute;
        this.messages = messages;
        this.app = app;
        this.mappingService = mappingService;
        // Captured at construction, so save passes mapColumn the name as it was when the dialog
        // opened.
        this.attributeName = attribute.getName();

        businessAttrCaption = messages.getMessage("TableMappingEditor.businessAttr");
        systemAttrCaption = messages.getMessage("TableMappingEditor.systemAttribute");

        setModal(true);
        setCaption(messages.getMessage("ColumnMappingEditor.caption"));
        setWidth(400f, Sizeable.Unit.PIXELS);
        setHeightUndefined();

        mainLayout = new VerticalLayout();
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);
        setContent(mainLayout);

        attributeLayout = new VerticalLayout();
        attributeLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        attributeLayout.setSpacing(true);

        columnField = createColumnField();
        attributeLayout.addComponent(columnField);

        mainLayout.addComponent(attributeLayout);

        // Decided after the column field exists because both init methods set that field's
        // caption.
        newColumn = MappingUtils.isNewColumn(table, attribute);

        if (newColumn) {
            initNewColumnMode();
        } else {
            initExistingColumnMode();
        }

        // Buttons are added last so they sit below the attribute fields in mainLayout.
        buildButtons();
    }

    private void buildButtons() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setWidthUndefined();
        buttonsLayout.setSpacing(true);

        Button okButton = new StudioButton(messages.getMessage("ok"));
        okButton.addClickListener(new OkClickListener(this));
        buttonsLayout.addComponent(okButton);

        Button cancelButton = new StudioButton(messages.getMessage("cancel"));
        cancelButton.addClickListener(new CancelClickListener(this));
        buttonsLayout.addComponent(cancelButton);

        mainLayout.addComponent(buttonsLayout);
        mainLayout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_RIGHT);
    }

    /**
     * Returns true when the mapping was written and false when validation fails; a failure is
     * shown as a tray message, and in existing-column mode nothing reaches the mapping service.
     */
    final boolean save() {
        try {
            if (newColumn) {
                String value = valueField.getValue();
                mappingService.setColumnValue(table, attribute, value);
            } else {
                if (attrField != null) {
                    // validate runs the required check and the attached validators, throwing
                    // InvalidValueException if any of them fails, so mapColumn is not reached.
                    attrField.validate();
                    Object selectedValue = attrField.getValue();
                    // selectedValue is an Attribute from the combo or a String from the text
                    // field, depending on the chosen mapping type; applyMapping then reapplies the
                    // table's mapping.
                    mappingService.mapColumn(selectedValue, table, attribute,
                            attributeName);
                    mappingService.applyMapping(table);
                }
            }
            return true;
        } catch (InvalidValueException e) {
            app.showTrayMessageWithDescription("Validation error", e.getMessage());
            return false;
        }
    }

    private void initExistingColumnMode() {
        columnField.setCaption(messages.getMessage("ColumnMappingEditor.existingColumn"));

        mappingTypeSelect = new ComboBox(messages.getMessage("TableMappingEditor.mapTo"));
        mappingTypeSelect.setNullSelectionAllowed(false);
        mappingTypeSelect.setWidth("100%");
        // The two captions double as the item ids, so MappingTypeChangeListener and
        // ReservedSystemNameValidator compare the selected value against systemAttrCaption.
        mappingTypeSelect.addItems(businessAttrCaption, systemAttrCaption);
        attributeLayout.addComponent(mappingTypeSelect);

        existingAttrField = new ComboBox();
        fillAttributeCombo(existingAttrField);
        existingAttrField.setNullSelectionAllowed(false);

        newAttrField = new TextField();
        newAttrField.addValueChangeListener(new TextFieldChangeListener());
        // A new attribute name must be camelCase, must not be a Java keyword, must not name
        // another attribute of this table, and must not be a reserved system name.
        newAttrField.addValidator(new CamelCaseValidator("Entity attribute should have a name written in camelCase naming convention"));
        newAttrField.addValidator(new JavaKeywordValidator("Attribute name is a reserved keyword in Java"));
        newAttrField.addValidator(new ExistingAttributeNameValidator(
                this, messages.getMessage("ExistingAttributeNameValidator.errorMessage")));
        newAttrField.addValidator(new ReservedSystemNameValidator(
                this, "Attribute name is a reserved system attribute names"));

        // The listener is registered before the initial value is set, so setting the value
        // installs the first attribute field; in the opposite order attrField would stay null.
        mappingTypeSelect.addValueChangeListener(new MappingTypeChangeListener(this));
        if (attribute.isSystem()) {
            mappingTypeSelect.setValue(systemAttrCaption);
        } else {
            mappingTypeSelect.setValue(businessAttrCaption);
        }
    }

    /**
     * Offers only system attributes that MappingUtils reports as new columns and whose type and
     * temporal type are compatible with the edited attribute.
     */
    private void fillAttributeCombo(ComboBox comboBox) {
        List<Attribute> properSysAttributes = new ArrayList<>();
        for (Attribute sysAttribute : table.getAllAttributes()) {
            if (sysAttribute.isSystem()
                    && MappingUtils.isNewColumn(table, sysAttribute)
                    && MappingUtils.isTypeCompatible(attribute,
                    (AttributeType2) sysAttribute.getType(),
                    sysAttribute.getTemporalType())) {
                properSysAttributes.add(sysAttribute);
            }
        }

        comboBox.addItems(properSysAttributes);
        // The edited attribute is added when it is a system attribute that the filter left out, so
        // MappingTypeChangeListener can select it in the combo.
        if (attribute.isSystem() && !properSysAttributes.contains(attribute)) {
            comboBox.addItem(attribute);
        }
    }

    /**
     * New-column mode shows the mapping type and the attribute as disabled fields; only the value
     * can be edited, and it is prefilled with MappingUtils.getDefaultValue.
     */
    private void initNewColumnMode() {
        columnField.setCaption(messages.getMessage("ColumnMappingEditor.newColumn"));

        TextField mapTo = new TextField(messages.getMessage("TableMappingEditor.mapTo"));
        mapTo.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        mapTo.setEnabled(false);
        mapTo.setValue(systemAttrCaption);
        attributeLayout.addComponent(mapTo);

        TextField attr = new TextField(messages.getMessage("ColumnMappingEditor.attr"));
        attr.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        attr.setEnabled(false);
        attr.setValue(attribute.getName());
        attributeLayout.addComponent(attr);

        valueField = new TextField(messages.getMessage("TableMappingEditor.value"));
        valueField.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        valueField.setValue(MappingUtils.getDefaultValue(table, attribute));
        attributeLayout.addComponent(valueField);
    }

    /**
     * The column name is shown read-only in both modes; each mode sets the caption later.
     */
    private TextField createColumnField() {
        TextField columnField = new TextField();
        columnField.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        columnField.setEnabled(false);
        columnField.setValue(attribute.getColumn());
        return columnField;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
