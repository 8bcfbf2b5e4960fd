package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatypes$BasicDatatype;
import com.telsaria.studio.backend.model.Datatypes$CollectionDatatype;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute$ConversionType;
import com.telsaria.studio.backend.model.EntityAttribute$DeletePolicy;
import com.telsaria.studio.backend.model.EntityAttribute$FetchType;
import com.telsaria.studio.backend.model.EntityAttribute$LookupType;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.ed.AttributeNameFormatValidator;
import com.telsaria.studio.ui.ed.DbIdentifierLengthValidator;
import com.telsaria.studio.ui.ed.ReservedJavaKeywordValidator;
import com.telsaria.studio.ui.ed.TrimListener;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsComponentProperty$StandardActionsType;
import com.vaadin.data.Item;
import com.vaadin.data.Property$ValueChangeListener;
import com.vaadin.data.Validator;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect$ItemCaptionMode;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the attribute form fields. It starts from the default field for each property, then
 * replaces or decorates it by property id. The common settings at the end apply to whichever field
 * results.
 */
@SuppressWarnings("serial")
class AttributePropertiesPanel$FormFieldFactory extends DefaultFieldFactory {

        public static final String FIELD_WIDTH = "100%";

        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$FormFieldFactory(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @SuppressWarnings({"unchecked", "RedundantCast"})
        @Override
        public Field createField(Item item, Object propertyId, Component uiContext) {
            // The caption, required flag and trim listener below are set on this default field. A
            // branch that replaces the field gets only the caption it passes itself, not the trim
            // listener.
            Field field = (Field) super.createField(item, propertyId, uiContext);

            // Caption key is "AttributePropertiesPanel." plus the property id, for example
            // "AttributePropertiesPanel.length".
            String caption = EntityResourceBundle.message(String.format("AttributePropertiesPanel.%s", propertyId));
            field.setCaption(caption);
            // Nothing is required by default; only the name, type and mappingType branches turn it
            // back on.
            field.setRequired(false);

            if (field instanceof AbstractTextField) {
                field.addValueChangeListener(new TrimListener());
            }

            // The change callback marks the panel as modified whenever the name text changes.
            if ("name".equals(propertyId)) {
                field = new LocalizableTextField(caption, new AttributePropertiesPanel$ValueChangeListener() {
                    @Override
                    public void valueChange() {
                        panel.markChanged();
                    }
                });

                // For an attribute already in the source, direct text editing is disabled and
                // renaming goes through the edit action instead.
                boolean newAttrInSource = panel.isNewAttrInSource();
                if (!newAttrInSource) {
                    Map map = new HashMap<>();
                    map.put(FontAwesome.EDIT, new AttributePropertiesPanel$FormFieldFactory$RenameAttributeAction(this));
                    ((LocalizableTextField) field).addExtraAction(map);
                }
                ((LocalizableTextField) field).setEnabledTextField(newAttrInSource);

                field.setRequired(true);

                // Added again because the trim listener on the replaced default field does not
                // carry over.
                field.addValueChangeListener(new TrimListener());
                field.addValidator(new AttributeNameFormatValidator("Entity attribute should have a name written in camelCase naming convention"));
                field.addValidator(new ReservedJavaKeywordValidator(panel.project,"Attribute name is a reserved keyword in Java"));
                field.addValidator(new AttributePropertiesPanel$InheritanceValidator(panel, "There is an inherited attribute with such a name"));
                field.addValidator(new AttributePropertiesPanel$ExistingAttributeNameValidator(panel, EntityResourceBundle.message("ExistingAttributeNameValidator.errorMessage")));
            } else if ("column".equals(propertyId)) {
                // The column name length limit follows the main database type: 30 for Oracle, 63
                // for PostgreSQL. Other database types get no length check.
                DbType dbType = panel.studioProject.getMainDbProperties().getType();
                if (dbType == DbType.ORACLE) {
                    field.addValidator(new DbIdentifierLengthValidator(30));
                } else if (dbType == DbType.POSTGRES) {
                    field.addValidator(new DbIdentifierLengthValidator(63));
                }

            } else if ("type".equals(propertyId)) {
                LookupPickerField linkField = new LookupPickerField(caption);
                boolean newAttrInSource = panel.isNewAttrInSource();
                // Navigation to the related type is offered only for existing attributes, and
                // changing the type only when the attribute is not new in the source.
                if (!panel.isNewAttr) {
                    linkField.addAction(panel.goToRelatedAction);
                }
                if (!newAttrInSource) {
                    linkField.addAction(new AttributePropertiesPanel$ChangeTypeAction(panel));
                }
                linkField.setItemCaptionMode(AbstractSelect$ItemCaptionMode.EXPLICIT_DEFAULTS_ID);
                linkField.setFilteringMode(FilteringMode.CONTAINS);
                // Page length equals the number of basic datatypes, so the whole basic list fits
                // on one page.
                linkField.setPageLength(Datatypes$BasicDatatype.values().length);
                linkField.setNullSelectionAllowed(false);
                linkField.setRequired(true);
                field = linkField;

                // An attribute with no type starts as String with length 255.
                if (panel.attributeItem.getItemProperty("type").getValue() == null) {
                    FormHelper.setPropertyValue(
                            panel.attributeItem.getItemProperty("type"),
                            Datatypes$BasicDatatype.String);
                    FormHelper.setPropertyValue(
                            panel.attributeItem.getItemProperty("length"),
                            255);
                }
            } else if ("cardinality".equals(propertyId)) {
                List list  = panel.getCardinalityOptions();
                field = new ComboBox(caption, list);
                ((ComboBox) field).setItemCaptionMode(AbstractSelect$ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) field).setNullSelectionAllowed(false);
                ((ComboBox) field).setTextInputAllowed(false);

                // Fields passed to setVisibleField(field, false) start hidden.
                panel.props.setVisibleField(field, false);
            } else if ("onDelete".equals(propertyId)) {
                field = new ComboBox(caption, Arrays.asList(EntityAttribute$DeletePolicy.values()));
                ((ComboBox) field).setItemCaptionMode(AbstractSelect$ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) field).setTextInputAllowed(false);

                panel.props.setVisibleField(field, false);
            } else if ("onDeleteInverse".equals(propertyId)) {
                field = new ComboBox(caption, Arrays.asList(EntityAttribute$DeletePolicy.values()));
                ((ComboBox) field).setItemCaptionMode(AbstractSelect$ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) field).setTextInputAllowed(false);

                panel.props.setVisibleField(field, false);
            } else if ("lookupType".equals(propertyId)) {
                field = new ComboBox(caption, Arrays.asList(EntityAttribute$LookupType.values()));
                ((ComboBox) field).setItemCaptionMode(AbstractSelect$ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) field).setTextInputAllowed(false);
                panel.props.setVisibleField(field, false);
            } else if ("conversionType".equals(propertyId)) {
                field = new ComboBox(caption, Arrays.asList(EntityAttribute$ConversionType.values()));
                ((ComboBox) field).setItemCaptionMode(AbstractSelect$ItemCaptionMode.ID_TOSTRING);

                panel.props.setVisibleField(field, false);
            } else if ("currencyValue".equals(propertyId)) {
                panel.props.setVisibleField(field, false);
            } else if ("lookupActions".equals(propertyId)) {
                field = new OptionGroup(caption, Arrays.asList(
                                ActionsComponentProperty$StandardActionsType.PICKER.getActions()));
                ((OptionGroup) field).setMultiSelect(true);
                ((OptionGroup) field).setStyleName("horizontal");

                panel.props.setVisibleField(field, false);
            } else if ("mappingType".equals(propertyId)) {
                field = new ComboBox(caption, Arrays.asList(EntityAttribute$MappingType.values()));
                ((ComboBox) field).setItemCaptionMode(AbstractSelect$ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) field).setNullSelectionAllowed(false);
                ((ComboBox) field).setTextInputAllowed(false);
                field.setRequired(true);

                // An unset mapping type defaults to DATATYPE, so this required field never starts
                // empty.
                if (panel.attributeItem.getItemProperty("mappingType").getValue() == null) {
                    FormHelper.setPropertyValue(
                            panel.attributeItem.getItemProperty("mappingType"),
                            EntityAttribute$MappingType.DATATYPE);
                }
            } else if ("fetchType".equals(propertyId)) {
                field = new ComboBox(caption, Arrays.asList(EntityAttribute$FetchType.values()));
                // Shown initially only when the attribute already has EAGER fetch.
                if (((EntityAttribute) panel.attributeItem.getBean()).getFetchType() == EntityAttribute$FetchType.EAGER) {
                    panel.props.setVisibleField(field, true);
                } else {
                    panel.props.setVisibleField(field, false);
                }
            } else if ("collectionType".equals(propertyId)) {
                field = new ComboBox(caption, Datatypes$CollectionDatatype.getTypes(false));
                ((ComboBox) field).setItemCaptionMode(AbstractSelect$ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) field).setNullSelectionAllowed(false);
                ((ComboBox) field).setTextInputAllowed(false);
                panel.props.setVisibleField(field, false);
            } else if ("mappedBy".equals(propertyId)) {
                field = new ComboBox(caption);
                ((ComboBox) field).setNullSelectionAllowed(false);
                panel.props.setVisibleField(field, false);

                field.addValueChangeListener(new AttributePropertiesPanel$FormFieldFactory$MappedByValueChangeListener(this));
            } else if ("length".equals(propertyId)) {
                // Replaces the default field, so the caption has to be set again here.
                field = new LengthField();
                field.setCaption(caption);

                field.addValidator(new AttributePropertiesPanel$LengthValidator(panel));
            } else if ("orderBy".equals(propertyId)) {
                panel.props.setVisibleField(field, false);

                ((TextField) field).setInputPrompt(EntityResourceBundle.message("AttributePropertiesPanel.orderByExample"));
            } else if ("precision".equals(propertyId)) {
                // With both bounds null this rejects only values that are not Integers.
                field.addValidator(new IntegerRangeValidator("Precision must be integer value", null, null));
                // Cross-field check: precision comes from this value, scale from the scale field.
                // For example, precision 10 with scale 2 passes and precision 2 with scale 10
                // fails. The check is skipped when either value is empty.
                field.addValidator(new Validator() {
                    @Override
                    public void validate(Object value) throws InvalidValueException {
                        Integer scale = (Integer) ((Field)panel.props.getField("scale")).getValue();
                        Integer precision = value == null ? null : Integer.valueOf(value.toString());

                        if (precision != null && scale != null) {
                            if (precision < scale) {
                                throw new InvalidValueException("Scale must be less or equal to precision");
                            }
                        }
                    }
                });
            } else if ("scale".equals(propertyId)) {
                field.addValidator(new IntegerRangeValidator("Scale must be integer value", null, null));
                // Mirror of the precision check, so editing either field reports the conflict.
                field.addValidator(new Validator() {
                    @Override
                    public void validate(Object value) throws InvalidValueException {
                        Integer precision = (Integer) ((Field)panel.props.getField("precision")).getValue();
                        Integer scale = value == null ? null : Integer.valueOf(value.toString());

                        if (precision != null && scale != null) {
                            if (scale > precision) {
                                throw new InvalidValueException("Scale must be less or equal to precision");
                            }
                        }
                    }
                });
            } else if ("joinTable.name".equals(propertyId)) {
                field.addValueChangeListener(new AttributePropertiesPanel$JoinTableChangeListener(panel));
                panel.props.setVisibleField(field, false);
            } else if ("unique".equals(propertyId)) {
                panel.changeParent(panel.entity.getParent(), field);
            } else if ("joinTable.joinColumn.name".equals(propertyId) ||
                    "joinTable.inverseJoinColumn.name".equals(propertyId) ||
                    "joinTable.inverseJoinColumn.referencedColumnName".equals(propertyId) ||
                    "owner".equals(propertyId) ||
                    "createField".equals(propertyId)) {
                panel.props.setVisibleField(field, false);
            } else if ("metaPropertyRelatedProperties".equals(propertyId)) {
                field = new RelatedPropertiesField(caption, panel.mainUi, panel.entity, (EntityAttribute) panel.attributeItem.getBean());
                panel.props.setVisibleField(field, false);
            }

            field.setRequiredError(String.format("Field %s is required\n", caption));

            // Immediate mode sends each change to the server right away, so the panel listeners
            // react without a form commit.
            if (field instanceof AbstractField) {
                ((AbstractField) field).setImmediate(true);
            }
            // Shows null as an empty box instead of the Vaadin default text "null".
            if (field instanceof AbstractTextField) {
                ((TextField) field).setNullRepresentation("");
            }
            field.setWidth(FIELD_WIDTH);

            // Every field, whatever branch built it, fans its changes out to all panel-level
            // listeners. The intersection cast makes the lambda Serializable, as Vaadin session
            // state must be.
            field.addValueChangeListener((Property$ValueChangeListener & Serializable) event -> panel.fieldListeners.forEach(AttributePropertiesPanel$ValueChangeListener::valueChange));

            return field;
        }
    }
