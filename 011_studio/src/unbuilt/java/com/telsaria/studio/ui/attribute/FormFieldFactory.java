/*
 * Builds each field of the attribute properties form from its property id. It starts from Vaadin's
 * default field and then replaces or configures it per id: combo boxes for enums, specialised name
 * and length fields, validators, and initial enabled states. It also seeds default values into the
 * item for an empty type and mapping type. Several of the listeners and validators it attaches
 * read back through this factory's panel. After the per-id setup, every field gets the same
 * finishing steps. Each field also gets a listener that calls every ValueChangeHandler in the
 * panel's listeners on any change, so the panel can react to edits in any field.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.CollectionType;
import com.telsaria.studio.common.model.ConversionType;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DeletePolicy;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.LookupType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.datamodel.CamelCaseValidator;
import com.telsaria.studio.ui.datamodel.FieldChangeListener;
import com.telsaria.studio.ui.datamodel.IdentifierLengthValidator;
import com.telsaria.studio.ui.datamodel.ReservedWordValidator;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsComponentProperty;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Each call handles one property id. Branches that replace the field discard the default field and
 * any listener already added to it.
 */
class FormFieldFactory extends DefaultFieldFactory {

    /**
     * Every created field is stretched to the full width of the form.
     */
    public static final String WIDTH = "100%";

    final AttributePropertiesPanel panel;

    FormFieldFactory(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public Field createField(Item item, Object o, Component component) {
        Field field = super.createField(item, o, component);

        // Captions come from message keys of the form "AttributePropertiesPanel.<propertyId>", for
        // example "AttributePropertiesPanel.column".
        String caption = panel.messages.getMessage(String.format("AttributePropertiesPanel.%s", o));
        field.setCaption(caption);
        // Required flags are reset here and set again only for name, type and mapping type.
        field.setRequired(false);
        if (field instanceof AbstractTextField) {
            field.addValueChangeListener(new FieldChangeListener());
        }
        if ("name".equals(o)) {
            // The name field is replaced by a localizable text field whose action opens the
            // caption dialog through AttributeSaveHandler. It therefore gets its own change
            // listener and four validators: camelCase, not a Java reserved word, not inherited,
            // and unique in the entity.
            field = new LocalizableTextField(caption, new AttributeSaveHandler(this));
            field.setRequired(true);
            field.addValueChangeListener(new FieldChangeListener());
            field.addValidator(new CamelCaseValidator("Entity attribute should have a name written in camelCase naming convention"));
            field.addValidator(new ReservedWordValidator("Attribute name is a reserved keyword in Java"));
            field.addValidator(new InheritedNameValidator(panel, "There is an inherited attribute with such a name"));
            field.addValidator(new NameUniquenessValidator(panel,
                    panel.messages.getMessage("ExistingAttributeNameValidator.errorMessage")));
        } else if ("column".equals(o)) {
            // Column names are limited to the identifier length of the main database: 30
            // characters for Oracle and 63 for Postgres. Other database types get no length check.
            DbType type = panel.project.getMainDbProperties().getType();
            if (type == DbType.ORACLE) {
                field.addValidator(new IdentifierLengthValidator(30));
            } else if (type == DbType.POSTGRES) {
                field.addValidator(new IdentifierLengthValidator(63));
            }
        } else if ("type".equals(o)) {
            ComboBox comboBox = new ComboBox(caption);
            // Items show the value of their "datatypeCaption" property, and the filter matches
            // text anywhere in that caption.
            comboBox.addContainerProperty("datatypeCaption", String.class, "");
            comboBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
            comboBox.setItemCaptionPropertyId("datatypeCaption");
            comboBox.setFilteringMode(FilteringMode.CONTAINS);
            // The page length equals the number of DataType constants, so the built-in types fit
            // on one page without paging.
            comboBox.setPageLength(DataType.values().length);
            comboBox.setNullSelectionAllowed(false);
            comboBox.setRequired(true);

            field = comboBox;
            // A new attribute with no type starts as STRING with length 255, written into the item
            // before the form binds the field.
            if (panel.attributeItem.getItemProperty("type").getValue() == null) {
                FormHelper.setPropertyValue(panel.attributeItem.getItemProperty("type"), DataType.STRING);
                FormHelper.setPropertyValue(panel.attributeItem.getItemProperty("length"), 255);
            }
        } else if ("cardinality".equals(o)) {
            // The choices come from the panel's allowed cardinalities, and the field starts
            // disabled.
            List allowedCardinalities = panel.getAllowedCardinalities();
            field = (Field) new ComboBox(caption, allowedCardinalities);
            ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            ((ComboBox) field).setNullSelectionAllowed(false);
            ((ComboBox) field).setTextInputAllowed(false);
            panel.attributeForm.setFieldEnabled(field, false);
        } else if ("onDelete".equals(o)) {
            // On-delete, inverse on-delete, lookup type, conversion type and lookup actions all
            // start disabled. Other code enables them when they apply.
            field = new ComboBox(caption, Arrays.asList(DeletePolicy.values()));
            ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            ((ComboBox) field).setTextInputAllowed(false);
            panel.attributeForm.setFieldEnabled(field, false);
        } else if ("onDeleteInverse".equals(o)) {
            field = new ComboBox(caption, Arrays.asList(DeletePolicy.values()));
            ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            ((ComboBox) field).setTextInputAllowed(false);
            panel.attributeForm.setFieldEnabled(field, false);
        } else if ("lookupType".equals(o)) {
            field = new ComboBox(caption, Arrays.asList(LookupType.values()));
            ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            ((ComboBox) field).setTextInputAllowed(false);
            panel.attributeForm.setFieldEnabled(field, false);
        } else if ("conversionType".equals(o)) {
            ComboBox comboBox = new ComboBox(caption, Arrays.asList(ConversionType.values()));
            comboBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            field = comboBox;
            panel.attributeForm.setFieldEnabled(field, false);
        } else if ("lookupActions".equals(o)) {
            // Lookup actions offer the PICKER standard actions as a multi-select, shown
            // horizontally.
            field = new OptionGroup(caption, Arrays.asList(
                    ActionsComponentProperty.StandardActionsType.PICKER.getActions()
            ));
            ((OptionGroup) field).setMultiSelect(true);
            ((OptionGroup) field).setStyleName("horizontal");
            panel.attributeForm.setFieldEnabled(field, false);
        } else if ("mappingType".equals(o)) {
            field = new ComboBox(caption, Arrays.asList(MappingType.values()));
            ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            ((ComboBox) field).setNullSelectionAllowed(false);
            ((ComboBox) field).setTextInputAllowed(false);
            field.setRequired(true);

            // A new attribute with no mapping type defaults to DATATYPE.
            if (panel.attributeItem.getItemProperty("mappingType").getValue() == null) {
                FormHelper.setPropertyValue(panel.attributeItem.getItemProperty("mappingType"), MappingType.DATATYPE);
            }
        } else if ("fetchType".equals(o)) {
            field = new ComboBox(caption, Arrays.asList(FetchType.values()));
            // Fetch type starts enabled only when the attribute is already EAGER, and disabled in
            // every other case, including a null fetch type.
            if (((Attribute) panel.attributeItem.getBean()).getFetchType() == FetchType.EAGER) {
                panel.attributeForm.setFieldEnabled(field, true);
            } else {
                panel.attributeForm.setFieldEnabled(field, false);
            }
        } else if ("collectionType".equals(o)) {
            field = new ComboBox(caption, Arrays.asList(CollectionType.values()));
            ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            ((ComboBox) field).setNullSelectionAllowed(false);
            ((ComboBox) field).setTextInputAllowed(false);
            panel.attributeForm.setFieldEnabled(field, false);
        } else if ("mappedBy".equals(o)) {
            // Choosing a value here triggers CardinalityChangeListener2, which may open the
            // inverse attribute window.
            field = new ComboBox(caption);
            ((ComboBox) field).setNullSelectionAllowed(false);
            panel.attributeForm.setFieldEnabled(field, false);
            field.addValueChangeListener(new CardinalityChangeListener2(this));
        } else if ("length".equals(o)) {
            // Length uses its own field type, so its caption has to be set again, and
            // LengthValidator checks the value against the panel.
            field = new LengthField();
            field.setCaption(caption);
            field.addValidator(new LengthValidator(panel));
        } else if ("orderBy".equals(o)) {
            panel.attributeForm.setFieldEnabled(field, false);
            ((TextField) field).setInputPrompt(panel.messages.getMessage("AttributePropertiesPanel.orderByExample"));

        } else if ("precision".equals(o)) {
            // With no bounds given, the range validator only checks that the value is an Integer.
            // The precision-against-scale check follows in PrecisionValidator.
            field.addValidator(new IntegerRangeValidator("Precision must be integer value", null, null));
            field.addValidator(new PrecisionValidator(this));
        } else if ("scale".equals(o)) {
            field.addValidator(new IntegerRangeValidator("Scale must be integer value", null, null));
            field.addValidator(new ScaleValidator(this));
        } else if ("joinTable.name".equals(o)) {
            // JoinTableNameListener is attached, and the join table name starts disabled.
            field.addValueChangeListener(new JoinTableNameListener(panel));
            panel.attributeForm.setFieldEnabled(field, false);
        } else if ("unique".equals(o)) {
            // The panel decides the unique field's state from the entity's parent.
            panel.updateUniqueField(panel.entity.getParent(), field);
        } else if ("joinTable.joinColumn.name".equals(o) || "joinTable.inverseJoinColumn.name".equals(o)
                || "joinTable.inverseJoinColumn.referencedColumnName".equals(o)) {
            panel.attributeForm.setFieldEnabled(field, false);
        } else if ("owner".equals(o)) {
            panel.attributeForm.setFieldEnabled(field, false);
        }
        // A required-error text is set on every field, but it is shown only for fields marked
        // required.
        field.setRequiredError(String.format("Field %s is required\n", caption));
        // Immediate mode sends each value change to the server right away, so the listeners below
        // react while the user edits.
        if (field instanceof AbstractField) {
            ((AbstractField) field).setImmediate(true);
        }
        // Text fields show an empty string instead of "null" for a null value.
        if (field instanceof AbstractTextField) {
            ((TextField) field).setNullRepresentation("");
        }
        field.setWidth(WIDTH);

        // The intersection cast makes the lambda Serializable, like the component it is attached
        // to.
        field.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                panel.listeners.forEach(ValueChangeHandler::valueChange));
        return field;
    }
}
