/*
 * Shows a modal window for editing how one database column maps to an entity attribute. The
 * constructor builds a read-only column field and then one of two forms, chosen by
 * DbMappingHelper.attributeIsNew. For a new attribute only a value is editable, and commit stores
 * it through the mapping manager. Otherwise a "map to" combo box swaps in either a
 * system-attribute combo box or a validated name field, and commit validates that field, remaps
 * the attribute and normalizes the entity. The OK and Cancel listeners receive this window, and
 * commit reports a validation failure by returning false after showing a notification.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.common.CubaConstants;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.ed.AttributeNameFormatValidator;
import com.telsaria.studio.ui.ed.ReservedJavaKeywordValidator;
import com.telsaria.studio.ui.ed.TrimListener;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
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

    private final VerticalLayout form;
    private final TextField columnName;
    public MappingEntity entity;
    public final EntityAttribute attribute;
    private Messages msg;

    private App app;
    private DbMappingManager dbMappingManager;

    private final VerticalLayout content;
    /**
     * Fixed at construction, this flag picks both the form to build and the branch in commit, so
     * valueField exists only when it is true and the combo boxes only when it is false.
     */
    private final boolean isNew;

    /**
     * These localized captions serve as combo items and as comparison keys, so the system/business
     * choice is detected by equality with the message text.
     */
    private final String BUSINESS_ATTR;
    public final String SYSTEM_ATTR;
    /**
     * The attribute field shown under the map-to combo box; it stays null until the map-to
     * listener first runs.
     */
    private Field activeAttrField;

    private ComboBox attributeComboBoxField;
    private TextField attributeTextField;
    private TextField valueField;

    boolean committed;
    /**
     * The attribute name captured before any edit, passed to remappedAttribute together with the
     * new choice.
     */
    private final String initName;


    public ComboBox mapToField;

    public ColumnMappingEditor(MappingEntity entity, EntityAttribute attribute, Messages msg, App app,
                               DbMappingManager dbMappingManager) {
        this.entity = entity;
        this.attribute = attribute;
        this.msg = msg;
        this.app = app;
        this.dbMappingManager = dbMappingManager;
        initName = attribute.getName();

        this.BUSINESS_ATTR = msg.get("TableMappingEditor.businessAttr");
        this.SYSTEM_ATTR =  msg.get("TableMappingEditor.systemAttribute");


        setModal(true);
        setCaption(msg.get("ColumnMappingEditor.caption"));
        setWidth(400, Sizeable.Unit.PIXELS);
        setHeightUndefined();

        content = new VerticalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        setContent(content);

        form = new VerticalLayout();
        form.setWidth(100, Sizeable.Unit.PERCENTAGE);
        form.setSpacing(true);

        columnName = createColumnField();
        form.addComponent(columnName);

        content.addComponent(form);

        isNew = DbMappingHelper.attributeIsNew(entity, attribute);
        if (isNew) {
            createNewColumnForm();
        } else {
            createExistingColumnForm();
        }

        createButtonsPanel();
    }

    private void createButtonsPanel() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setWidthUndefined();
        buttonsPanel.setSpacing(true);

        Button okBtn = new StudioButton(msg.get("ok"));
        okBtn.addClickListener(new OkClickListener(this));
        buttonsPanel.addComponent(okBtn);

        Button cancelBtn = new StudioButton(msg.get("cancel"));
        cancelBtn.addClickListener(new CancelClickListener(this));
        buttonsPanel.addComponent(cancelBtn);

        content.addComponent(buttonsPanel);
        content.setComponentAlignment(buttonsPanel, Alignment.MIDDLE_RIGHT);

    }

    /**
     * Returns true once the value is stored or the remap is done; only
     * Validator.InvalidValueException is caught, so any other exception from the manager
     * propagates to the caller.
     */
    boolean commit() {
        try {
            if (isNew) {
                String value = valueField.getValue();
                dbMappingManager.setAttributeValue(entity, attribute, value);
            } else {
                if(activeAttrField != null) {
                    // Runs the required check and, for the name field, the four validators added
                    // in createExistingColumnForm, before anything is changed.
                    activeAttrField.validate();
                    Object mapToValue = activeAttrField.getValue();
                    dbMappingManager.remappedAttribute(mapToValue, entity, attribute, initName);
                    // Normalizes the entity after the remap.
                    dbMappingManager.normalizationEntity(entity);
                }
            }
            return true;
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }
    }

    private void createExistingColumnForm() {
        columnName.setCaption(msg.get("ColumnMappingEditor.existingColumn"));

        mapToField = new ComboBox(msg.get("TableMappingEditor.mapTo"));
        // With null selection disallowed, the user can't clear the choice, so the listener always
        // has a field to show.
        mapToField.setNullSelectionAllowed(false);
        mapToField.setWidth("100%");
        mapToField.addItems(BUSINESS_ATTR, SYSTEM_ATTR);
        form.addComponent(mapToField);

        attributeComboBoxField = new ComboBox();
        fillAttributeField(attributeComboBoxField);
        attributeComboBoxField.setNullSelectionAllowed(false);

        attributeTextField = new TextField();
        attributeTextField.addValueChangeListener(new TrimListener());

        attributeTextField.addValidator(new AttributeNameFormatValidator("Entity attribute should have a name written in camelCase naming convention"));
        attributeTextField.addValidator(new ReservedJavaKeywordValidator("Attribute name is a reserved keyword in Java"));
        attributeTextField.addValidator(new ExistingAttributeNameValidator(msg.get("ExistingAttributeNameValidator.errorMessage")));
        attributeTextField.addValidator(new ReservedSystemAttrName("Attribute name is a reserved system attribute names"));

        // Removes the previous field before adding the new one, so only one attribute field is in
        // the form at a time. The combo box gets the attribute object because its items are
        // EntityAttribute instances, while the text field gets the name string.
        mapToField.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                String value = (String) event.getProperty().getValue();
                if (activeAttrField != null) {
                    form.removeComponent(activeAttrField);
                }

                // Any value other than the system caption, including null, selects the free-text
                // name field.
                if (SYSTEM_ATTR.equals(value)) {
                    activeAttrField = (Field) attributeComboBoxField;
                } else {
                    activeAttrField = (Field) attributeTextField;
                }
                activeAttrField.setRequired(true);
                activeAttrField.setRequiredError("Field attribute is required");
                activeAttrField.setCaption(msg.get("ColumnMappingEditor.attr"));
                activeAttrField.setWidth(100, Sizeable.Unit.PERCENTAGE);
                if (activeAttrField instanceof ComboBox) {
                    activeAttrField.setValue(attribute);
                } else {
                    activeAttrField.setValue(attribute.getName());
                }
                form.addComponent(activeAttrField);
            }
        });

        // Setting the initial choice fires the listener above, which adds the first attribute
        // field and preselects the current attribute.
        if (attribute.isSystem()) {
            mapToField.setValue(SYSTEM_ATTR);
        } else {
            mapToField.setValue(BUSINESS_ATTR);
        }
    }

    /**
     * Offers system attributes that the helper reports as new and whose type matches the edited
     * attribute. The edited attribute itself is not new in this form, so the helper excludes it
     * from the loop. The check after the loop adds it back when it is a system attribute, so that
     * setValue(attribute) in the listener can select it.
     */
    private void fillAttributeField(ComboBox comboBox) {
        List<EntityAttribute> systemAttrs = new ArrayList<>();
        for (EntityAttribute attr : entity.getAllAttributes()) {
            if (attr.isSystem() && DbMappingHelper.attributeIsNew(entity, attr)
                    && DbMappingHelper.hasSameType(attribute, (Datatypes.BasicDatatype) attr.getType(), attr.getTemporalType())) {
                systemAttrs.add(attr);
            }
        }
        comboBox.addItems(systemAttrs);
        if (attribute.isSystem() && !systemAttrs.contains(attribute)) {
            comboBox.addItem(attribute);
        }
    }

    /**
     * Shows the mapping as fixed to the system caption and the attribute name in disabled fields.
     * The local mapToField shadows the field of the same name, so the public one stays null in
     * this mode.
     */
    private void createNewColumnForm() {
        columnName.setCaption(msg.get("ColumnMappingEditor.newColumn"));

        TextField mapToField = new TextField(msg.get("TableMappingEditor.mapTo"));
        mapToField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        mapToField.setEnabled(false);
        mapToField.setValue(SYSTEM_ATTR);
        form.addComponent(mapToField);

        TextField attrField = new TextField(msg.get("ColumnMappingEditor.attr"));
        attrField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        attrField.setEnabled(false);
        attrField.setValue(attribute.getName());
        form.addComponent(attrField);

        valueField = new TextField(msg.get("TableMappingEditor.value"));
        valueField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Prefills with the column value the helper derives from the entity and attribute; commit
        // passes whatever is here to setAttributeValue.
        valueField.setValue(DbMappingHelper.getColumnValue(entity, attribute));
        form.addComponent(valueField);


    }


    /**
     * The column name is always read-only; its caption is set later by whichever form is built.
     */
    private TextField createColumnField() {
        TextField columnField = new TextField();
        columnField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        columnField.setEnabled(false);
        columnField.setValue(attribute.getColumn());
        return columnField;
    }


    /**
     * Rejects a name already used by another attribute of the entity. Keeping the edited
     * attribute's own name passes: when editing "amount", typing "amount" is accepted because
     * getAttributeEx returns this attribute, while typing the name of another existing attribute
     * fails.
     */
    private class ExistingAttributeNameValidator extends AbstractStringValidatorExt {
        public ExistingAttributeNameValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            EntityAttribute attributeEx = entity.getAttributeEx(value);
            return attributeEx == null || attributeEx.equals(attribute);
        }
    }

    /**
     * Reports the package-private committed flag.
     */
    public boolean isCommitted() {
        return committed;
    }

    /**
     * Rejects reserved system attribute names only while the map-to choice is not the system
     * caption; with the system caption selected, any name passes.
     */
    private class ReservedSystemAttrName extends AbstractStringValidatorExt {
        public ReservedSystemAttrName(String errorMessage) {
            super(errorMessage);
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            return SYSTEM_ATTR.equals(mapToField.getValue())
                    || !CubaConstants.SYSTEM_ATTR_NAMES.contains(value);
        }
    }
}
