/*
 * Builds the form fields of the attribute editor. Each field starts as Vaadin's default for the
 * property and gets a localized caption looked up by property id. For known ids the field is then
 * replaced or configured with its own options, validators, defaults and editable state. Every
 * final field gets the shared settings at the end, including a listener that notifies all of the
 * panel's change listeners on any value change. Some branches also write default values into the
 * panel's attribute item while the form is built.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.explorer.IdentifierValidator;
import com.telsaria.studio.ui.explorer.JavaReservedKeywordValidator;
import com.telsaria.studio.ui.explorer.MaxLengthValidator;
import com.telsaria.studio.ui.explorer.TrimValueChangeListener;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsComponentProperty;
import com.vaadin.data.Item;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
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

import static com.telsaria.studio.ui.common.vaadin.FormHelper.setPropertyValue;
import static java.lang.String.format;

class AttributeFormFieldFactory extends DefaultFieldFactory {

  public static final String FULL_WIDTH = "100%";
  final AttributePropertiesPanel panel;

  AttributeFormFieldFactory(AttributePropertiesPanel panel) {
    this.panel = panel;
  }

  @Override
  public Field createField(Item item, Object propertyId, Component uiContext) {
    Field field = super.createField(item, propertyId, uiContext);
    // Captions come from keys such as AttributePropertiesPanel.name for the name property.
    String caption = panel.messages.getMessage(format("AttributePropertiesPanel.%s", propertyId));
    field.setCaption(caption);
    // Required is cleared on the default field. Branches that build a new field set their own
    // required state.
    field.setRequired(false);
    // This trim listener sits only on the default field, so a branch that replaces the field drops
    // it. That is why the name branch adds its own.
    if (field instanceof AbstractTextField) {
      field.addValueChangeListener(new TrimValueChangeListener());
    }
    if ("name".equals(propertyId)) {
      // The name field's action saves a localized caption. Its validators check identifier form,
      // Java keywords, names found by the entity's getAttribute lookup, and a second uniqueness
      // check.
      field = new LocalizableTextField(caption, new NameActionListener(this));
      field.setRequired(true);
      field.addValueChangeListener(new TrimValueChangeListener());
      field.addValidator(new IdentifierValidator(
          "Entity attribute should have a name written in camelCase naming convention"));
      field.addValidator(new JavaReservedKeywordValidator("Attribute name is a reserved keyword in Java"));
      field.addValidator(new UniqueAttributeNameValidator(panel,
          "There is an inherited attribute with such a name"));
      field.addValidator(new UniqueNameValidator(panel,
          panel.messages.getMessage("ExistingAttributeNameValidator.errorMessage")));
    } else if ("column".equals(propertyId)) {
      // The column name length limit depends on the main database: 30 for Oracle and 63 for
      // PostgreSQL. Any other database type gets no length check.
      DbType dbType = panel.project.getMainDbProperties().getType();
      if (dbType == DbType.ORACLE) {
        field.addValidator(new MaxLengthValidator(30));
      } else if (dbType == DbType.POSTGRES) {
        field.addValidator(new MaxLengthValidator(63));
      }
    } else if ("type".equals(propertyId)) {
      LookupPickerField lpf = new LookupPickerField(caption);
      // The panel's fieldListener action is attached only when editing an existing attribute,
      // never for a new one.
      if (!panel.newAttribute) {
        lpf.addAction(panel.fieldListener);
      }
      lpf.setItemCaptionMode(ItemCaptionMode.EXPLICIT_DEFAULTS_ID);
      lpf.setFilteringMode(FilteringMode.CONTAINS);
      // The page length equals the number of basic datatypes.
      lpf.setPageLength(Datatypes.BasicDatatype.values().length);
      lpf.setNullSelectionAllowed(false);
      lpf.setRequired(true);
      field = lpf;
      // An attribute without a type defaults to String with length 255. The values are written
      // into the panel's attribute item, not into the field.
      if (panel.attributeItem.getItemProperty("type").getValue() == null) {
        setPropertyValue(panel.attributeItem.getItemProperty("type"), Datatypes.BasicDatatype.String);
        setPropertyValue(panel.attributeItem.getItemProperty("length"), 255);
      }
    } else if ("cardinality".equals(propertyId)) {
      // Cardinality choices come from the panel rather than from the full enum. Text input is off,
      // so only listed values can be picked.
      List<EntityAttribute.Cardinality> cardinalityOptions = panel.getCardinalityOptions();
      field = new ComboBox(caption, cardinalityOptions);
      ((ComboBox) field).setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
      ((ComboBox) field).setNullSelectionAllowed(false);
      ((ComboBox) field).setTextInputAllowed(false);
      panel.form.setFieldReadOnly(field, false);
    } else if ("onDelete".equals(propertyId)) {
      field = new ComboBox(caption, Arrays.asList(EntityAttribute.DeletePolicy.values()));
      ((ComboBox) field).setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
      ((ComboBox) field).setTextInputAllowed(false);
      panel.form.setFieldReadOnly(field, false);
    } else if ("onDeleteInverse".equals(propertyId)) {
      field = new ComboBox(caption, Arrays.asList(EntityAttribute.DeletePolicy.values()));
      ((ComboBox) field).setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
      ((ComboBox) field).setTextInputAllowed(false);
      panel.form.setFieldReadOnly(field, false);
    } else if ("lookupType".equals(propertyId)) {
      field = new ComboBox(caption, Arrays.asList(EntityAttribute.LookupType.values()));
      ((ComboBox) field).setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
      ((ComboBox) field).setTextInputAllowed(false);
      panel.form.setFieldReadOnly(field, false);
    } else if ("conversionType".equals(propertyId)) {
      // Unlike the other enum combo boxes, conversion type leaves text input and null selection at
      // their defaults.
      field = new ComboBox(caption, Arrays.asList(EntityAttribute.ConversionType.values()));
      ((ComboBox) field).setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
      panel.form.setFieldReadOnly(field, false);
    } else if ("currencyValue".equals(propertyId)) {
      panel.form.setFieldReadOnly(field, false);
    } else if ("lookupActions".equals(propertyId)) {
      // Lookup actions are a horizontal multi-select over the picker's standard action set.
      field = new OptionGroup(caption,
          Arrays.asList(ActionsComponentProperty.StandardActionsType.PICKER.getActions()));
      ((OptionGroup) field).setMultiSelect(true);
      ((OptionGroup) field).setStyleName("horizontal");
      panel.form.setFieldReadOnly(field, false);
    } else if ("mappingType".equals(propertyId)) {
      field = new ComboBox(caption, Arrays.asList(EntityAttribute.MappingType.values()));
      ((ComboBox) field).setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
      ((ComboBox) field).setNullSelectionAllowed(false);
      ((ComboBox) field).setTextInputAllowed(false);
      // Mapping type is required and cannot be null. An item with no mapping type is preset to
      // DATATYPE.
      field.setRequired(true);
      if (panel.attributeItem.getItemProperty("mappingType").getValue() == null) {
        setPropertyValue(panel.attributeItem.getItemProperty("mappingType"),
            EntityAttribute.MappingType.DATATYPE);
      }
    } else if ("fetchType".equals(propertyId)) {
      field = new ComboBox(caption, Arrays.asList(EntityAttribute.FetchType.values()));
      // Fetch type is locked read-only when the attribute already uses EAGER, and is editable
      // otherwise.
      if (((EntityAttribute) panel.attributeItem.getBean()).getFetchType() == EntityAttribute.FetchType.EAGER) {
        panel.form.setFieldReadOnly(field, true);
      } else {
        panel.form.setFieldReadOnly(field, false);
      }
    } else if ("collectionType".equals(propertyId)) {
      field = new ComboBox(caption, Datatypes.CollectionDatatype.getTypes(false));
      ((ComboBox) field).setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
      ((ComboBox) field).setNullSelectionAllowed(false);
      ((ComboBox) field).setTextInputAllowed(false);
      panel.form.setFieldReadOnly(field, false);
    } else if ("mappedBy".equals(propertyId)) {
      // The mappedBy combo box is created without items. BidirectionalMappingListener reacts to
      // its selection, including the placeholder that opens the inverse attribute window.
      field = new ComboBox(caption);

      ((ComboBox) field).setNullSelectionAllowed(false);
      panel.form.setFieldReadOnly(field, false);

      field.addValueChangeListener(new BidirectionalMappingListener(this));
    } else if ("length".equals(propertyId)) {
      field = new LengthTextField();
      field.setCaption(caption);
      field.addValidator(new LengthValidator(panel));
    } else if ("orderBy".equals(propertyId)) {
      panel.form.setFieldReadOnly(field, false);
      ((TextField) field).setInputPrompt(panel.messages.getMessage(
          "AttributePropertiesPanel.orderByExample"));
    } else if ("precision".equals(propertyId)) {
      // IntegerRangeValidator with null bounds only checks that the value is an integer.
      // PrecisionValidator then compares it with scale.
      field.addValidator(new IntegerRangeValidator("Precision must be integer value", null, null));
      field.addValidator(new PrecisionValidator(this));
    } else if ("scale".equals(propertyId)) {
      // Scale gets the same integer check first, then ScaleValidator compares it against precision
      // and rejects negatives.
      field.addValidator(new IntegerRangeValidator("Scale must be integer value", null, null));
      field.addValidator(new ScaleValidator(this));
    } else if ("joinTable.name".equals(propertyId)) {
      field.addValueChangeListener(new JoinTableNameListener(panel));
      panel.form.setFieldReadOnly(field, false);
    } else if ("unique".equals(propertyId)) {
      // The panel adjusts the unique field using the edited entity's parent.
      panel.updateUniqueField(panel.entity.getParent(), field);
    } else if ("joinTable.joinColumn.name".equals(propertyId)
        || "joinTable.inverseJoinColumn.name".equals(propertyId)
        || "joinTable.inverseJoinColumn.referencedColumnName".equals(propertyId)
        || "owner".equals(propertyId)
        || "createField".equals(propertyId)) {
      panel.form.setFieldReadOnly(field, false);
    } else if ("metaPropertyRelatedProperties".equals(propertyId)) {
      field = new RelatedPropertiesField(caption, panel.app, panel.messages, panel.entity,
          (EntityAttribute) panel.attributeItem.getBean());
      panel.form.setFieldReadOnly(field, false);
    }
    // These settings run after any replacement, so each final field gets them whichever branch
    // built it.
    field.setRequiredError(String.format("Field %s is required\n", caption));
    if (field instanceof AbstractField) {
      ((AbstractField) field).setImmediate(true);
    }
    // Null displays as an empty string instead of Vaadin's default null text.
    if (field instanceof AbstractTextField) {
      ((TextField) field).setNullRepresentation("");
    }
    field.setWidth(FULL_WIDTH);
    // The intersection cast makes the lambda Serializable, as listeners kept in Vaadin session
    // state must be. Each change calls valueChange on every registered AttributeValueListener.
    field.addValueChangeListener((ValueChangeListener & Serializable) (ValueChangeEvent event) -> {
      panel.changeListeners.forEach(AttributeValueListener::valueChange);
    });
    return field;
  }
}
