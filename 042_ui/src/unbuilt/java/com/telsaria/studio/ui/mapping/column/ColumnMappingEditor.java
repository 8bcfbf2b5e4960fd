/*
 * Modal window for mapping one table column to an entity attribute. The constructor decides once,
 * through MappingUtils.isUnmapped, whether the column is new. A new column gets disabled map-to
 * and attribute fields plus an editable default value. An existing column gets a map-to combo box
 * and candidate attribute controls guarded by name validators. The OK and Cancel listeners receive
 * this window, and save() writes the result through the project repository.
 */
package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.backend.mapping.MappingUtils;
import com.telsaria.studio.backend.mapping.ProjectRepository;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.entitytree.CamelCaseValidator;
import com.telsaria.studio.ui.entitytree.NameChangeListener;
import com.telsaria.studio.ui.entitytree.ReservedKeywordValidator;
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
     * Column layout that the constructor fills with the column field and then the mode-specific
     * fields; the buttons go below it in contentLayout.
     */
    final VerticalLayout attributeLayout;
    private final TextField columnField;
    DbTable table;
    final Attribute attribute;
    Messages messages;
    private App app;
    private ProjectRepository mappingService;

    private final VerticalLayout contentLayout;
    /**
     * Fixed at construction; it chooses which fields are built and which branch save() takes.
     */
    private final boolean newColumn;

    /**
     * Business and system labels double as the two map-to combo items; the system label is also
     * the fixed map-to text shown for a new column.
     */
    private final String businessAttrLabel;
    final String systemAttrLabel;

    /**
     * Field that save() validates and reads for an existing column; while it is null, save()
     * writes nothing and still returns true.
     */
    Field attributeField;
    /**
     * Candidate controls for an existing column: a combo of compatible unmapped system attributes,
     * and a validated text field for a new attribute name. This class builds them but does not add
     * them to the layout.
     */
    ComboBox existingColumnBox;
    TextField newAttributeNameField;
    private TextField valueField;
    boolean saved;
    /**
     * Attribute name captured at construction before any editing; it is handed to
     * mapExistingColumn together with the attribute.
     */
    private final String attributeName;
    ComboBox mapToBox;

    public ColumnMappingEditor(DbTable table,
                               Attribute attribute,
                               Messages messages,
                               App app,
                               ProjectRepository mappingService) {
        super();

        this.table = table;
        this.attribute = attribute;
        this.messages = messages;
        this.app = app;
        this.mappingService = mappingService;

        this.attributeName = attribute.getName();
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
        columnField = createColumnField();
        attributeLayout.addComponent(columnField);
        contentLayout.addComponent(attributeLayout);

        // The column counts as new when MappingUtils reports it unmapped for this table, and that
        // flag picks one of the two field sets.
        newColumn = MappingUtils.isUnmapped(table, attribute);
        if (newColumn)
            buildNewColumnFields();
        else
            buildExistingColumnFields();

        // Buttons are added last so they sit below the attribute layout.
        buildButtons();
    }

    /**
     * Adds right-aligned OK and Cancel buttons whose listeners receive this editor.
     */
    private void buildButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidthUndefined();
        layout.setSpacing(true);

        Button button = new StudioButton(messages.getMessage("ok"));
        button.addClickListener(new SaveClickListener(this));
        layout.addComponent(button);

        Button cancelButton = new StudioButton(messages.getMessage("cancel"));
        cancelButton.addClickListener(new CancelClickListener(this));
        layout.addComponent(cancelButton);

        contentLayout.addComponent(layout);
        contentLayout.setComponentAlignment(layout, Alignment.MIDDLE_RIGHT);
    }

    /**
     * Writes the mapping and reports success. A new column is mapped with the entered default
     * value. An existing column first has attributeField validated, is then mapped to the chosen
     * value, and its table is saved. Only a validation failure returns false, after showing an
     * error; any other exception propagates to the caller.
     */
    final boolean save() {
        try {
            if (newColumn) {
                // valueField is built only in new-column mode, which is the only mode that reaches
                // this line.
                String value = (String) valueField.getValue();
                mappingService.mapNewColumn(table, attribute, value);
            } else if (attributeField != null) {
                // validate() throws InvalidValueException when a validator fails, so in that case
                // nothing is written to the repository.
                attributeField.validate();
                Object name = attributeField.getValue();
                mappingService.mapExistingColumn(name, table, attribute, attributeName);
                // The table is saved explicitly only in this branch; the new-column branch calls
                // mapNewColumn alone.
                mappingService.saveTable(table);
            }
        } catch(Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }
        return true;
    }

    private void buildExistingColumnFields() {
        columnField.setCaption(messages.getMessage("ColumnMappingEditor.existingColumn"));

        mapToBox = new ComboBox(messages.getMessage("TableMappingEditor.mapTo"));
        // With null selection disabled, the combo holds one of the two labels once the value is
        // set below.
        mapToBox.setNullSelectionAllowed(false);
        mapToBox.setWidth("100%");

        mapToBox.addItems(businessAttrLabel, systemAttrLabel);
        attributeLayout.addComponent(mapToBox);

        existingColumnBox = new ComboBox();
        fillExistingColumns(existingColumnBox);
        existingColumnBox.setNullSelectionAllowed(false);

        newAttributeNameField = new TextField();
        newAttributeNameField.addValueChangeListener(new NameChangeListener());
        // The four validators check camelCase form, Java keywords, a name already used by another
        // attribute, and reserved system names.
        newAttributeNameField.addValidator(new CamelCaseValidator("Entity attribute should have a name written in camelCase naming convention"));
        newAttributeNameField.addValidator(new ReservedKeywordValidator("Attribute name is a reserved keyword in Java"));
        newAttributeNameField.addValidator(new ExistingAttributeNameValidator(this,
                messages.getMessage("ExistingAttributeNameValidator.errorMessage")));
        newAttributeNameField.addValidator(new SystemAttributeNameValidator(this, "Attribute name is a reserved system attribute names"));

        // The listener is attached before the initial value is set, so the setValue below already
        // triggers it for the first choice.
        mapToBox.addValueChangeListener(new MapToChangeListener(this));

        // The initial choice follows the attribute: system attributes start on the system label,
        // and all others on the business label.
        if (attribute.isSystem()) {
            mapToBox.setValue(systemAttrLabel);
        } else {
            mapToBox.setValue(businessAttrLabel);
        }
    }

    /**
     * Lists the table's system attributes that are unmapped and whose type and temporal type
     * MappingUtils accepts as compatible with the edited attribute. The edited attribute is
     * appended when it is a system attribute missing from the list. For example, an already-mapped
     * system attribute fails the unmapped test but still appears as a choice.
     */
    private void fillExistingColumns(ComboBox box) {
        List<Attribute> allowedAttributes = new ArrayList<>();
        for (Attribute attr : table.getAllAttributes()) {
            if (attr.isSystem() && MappingUtils.isUnmapped(table, attr)
                    && MappingUtils.isCompatible(attribute, attr.getType(), attr.getTemporalType())) {
                allowedAttributes.add(attr);
            }
        }
        box.addItems(allowedAttributes);
        if (attribute.isSystem() && !allowedAttributes.contains(attribute)) {
            box.addItem(attribute);
        }
    }

    /**
     * For a new column the target is fixed to the system label and the attribute's name, both
     * shown disabled; only the value can be edited, and it starts at MappingUtils.defaultValue.
     */
    private void buildNewColumnFields() {
        columnField.setCaption(messages.getMessage("ColumnMappingEditor.newColumn"));

        TextField mapToField = new TextField(messages.getMessage("TableMappingEditor.mapTo"));
        mapToField.setWidth(100, Unit.PERCENTAGE);
        mapToField.setEnabled(false);
        mapToField.setValue(systemAttrLabel);
        attributeLayout.addComponent(mapToField);

        TextField attributeNameField = new TextField(messages.getMessage("ColumnMappingEditor.attr"));
        attributeNameField.setWidth(100, Unit.PERCENTAGE);
        attributeNameField.setEnabled(false);
        attributeNameField.setValue(attribute.getName());
        attributeLayout.addComponent(attributeNameField);

        valueField = new TextField(messages.getMessage("TableMappingEditor.value"));
        valueField.setWidth(100, Unit.PERCENTAGE);
        valueField.setValue(MappingUtils.defaultValue(table, attribute));
        attributeLayout.addComponent(valueField);
    }

    /**
     * Disabled field showing the attribute's column name; its caption is set later by the
     * mode-specific builder.
     */
    private TextField createColumnField() {
        TextField field = new TextField();
        field.setWidth(100, Unit.PERCENTAGE);
        field.setEnabled(false);
        field.setValue(attribute.getColumn());
        return field;
    }

    public boolean isSaved() {
        return saved;
    }
}
