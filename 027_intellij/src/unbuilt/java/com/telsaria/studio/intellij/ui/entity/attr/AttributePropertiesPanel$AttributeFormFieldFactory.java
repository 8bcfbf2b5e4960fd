/*
 * Builds the Swing editor component for one property key of the attribute form, binds it to that
 * key's FormValueModel, and attaches the validators and listeners the key needs. createComponent
 * chooses its branch by matching the key string. Several branches also write defaults into the
 * panel's properties or the document model when the value is null, and several components start
 * hidden. Branches read shared state from the owning AttributePropertiesPanel, such as its
 * project, entity, isNewAttr flag and PSI pointer. A key with no branch gives null, but it still
 * gets the modified-state listener at the end.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.validation.AttributeNameFormatValidator;
import com.telsaria.studio.intellij.ui.validation.DbIdentifierLengthValidator;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.intellij.ui.validation.ReservedKeywordChecker;
import com.telsaria.studio.intellij.ui.validation.ReservedKeywordValidator;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBTextField;
import com.jgoodies.binding.value.ValueModel;

import java.util.Arrays;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

import static com.telsaria.studio.backend.msg.EntityResourceBundle.message;

    class AttributePropertiesPanel$AttributeFormFieldFactory implements FormFieldFactory<EntityAttributeBean> {
        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$AttributeFormFieldFactory(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public JComponent createComponent(FormPresentationModel<EntityAttributeBean> docModel, String key) {
            // Stays null for any key without a branch below, and that null is returned to the
            // caller.
            JComponent field = null;
            FormValueModel valueModel = docModel.getModel(key);
            ValueModel mainTrigger = docModel.getTriggerChannel();
            // r is a method reference that calls triggerCommit on the document model; it and the
            // trigger channel are passed to each JFormHelper binding below.
            Runnable r = docModel::triggerCommit;

            // One message, built from the key's display name, shared by every RequiredValidator
            // created in this call.
            String required = String.format("Field %s is required", panel.props.getFieldName(key));

            if ("name".equals(key)) {
                LocMessageField nameField = new LocMessageField(panel.project) {
                    @Override
                    protected LocMessageEditor createEditor() {
                        String msgPack = panel.entity.getPackageName();
                        String localeName = getText();
                        String msgKey = panel.entity.getClassName() + "." + localeName;
                        // A blank name returns null instead of an editor, because no message key
                        // can be built.
                        if (StringUtils.isBlank(localeName)) {
                            return null;
                        }
                        Module module = panel.moduleManager.getModuleMain(CubaModule.GLOBAL);
                        // The loaded message is stored on the panel in nameLocMessage, so the
                        // panel holds the same object that is passed to the editor below.
                        panel.nameLocMessage = panel.locMessageLoader.loadMessage(module, msgPack, msgKey);
                        // If no values are stored for the key, a default message is built from the
                        // name with makeNaturalMessage and replaces the loaded one on the panel.
                        if (MapUtils.isEmpty(panel.nameLocMessage.getValues())) {
                            panel.nameLocMessage = LocMessage.createDefaultMsg(msgKey, StudioUtils.makeNaturalMessage(localeName, true));
                        }

                        return LocMessageEditor.editMessage(module, panel.nameLocMessage)
                                .inMessagePack(msgPack)
                                .doNotCommit()
                                .prohibitKeySelect()
                                .build();
                    }
                };

                JTextField textField = nameField.getTextField();
                // Binds the inner text field, not the LocMessageField wrapper, so typed text flows
                // into the value model.
                JFormHelper.bind(textField, valueModel, mainTrigger, r);

                field = new SFieldWithActions<>(nameField);
                // For an existing attribute the name text is read-only, and renaming goes through
                // RenameAttributeAction, which refactors the Java field. A new attribute's name
                // can be typed freely.
                if (!panel.isNewAttr) {
                    ((SFieldWithActions) field).addAction(new AttributePropertiesPanel$AttributeFormFieldFactory$RenameAttributeAction(this));
                    nameField.getTextField().setEditable(false);
                }

                // The name gets these validators: required, camelCase format, reserved keyword
                // (only with a PSI pointer), inherited-name clash, existing-name clash and, for
                // embeddable entities, an id-attribute check.
                valueModel.addValidator(new RequiredValidator(required, textField));

                valueModel.addValidator(new AttributeNameFormatValidator("Entity attribute should have a name written in camelCase naming convention", textField));

                // The keyword checker is built from the entity's PSI class, so this validator is
                // skipped when the panel has no pointer.
                if (panel.entityPsiPointer != null) {
                    ReservedKeywordChecker checker = ReservedKeywordChecker.Companion.getInstance(panel.entityPsiPointer.getElement());
                    valueModel.addValidator(new ReservedKeywordValidator("Attribute name is a reserved keyword", textField, checker));
                }

                valueModel.addValidator(new AttributePropertiesPanel$InheritanceValidator(panel, "There is an inherited attribute with such a name", textField));

                valueModel.addValidator(new AttributePropertiesPanel$ExistingAttributeNameValidator(panel, message("ExistingAttributeNameValidator.errorMessage"), textField));

                if (panel.entity.isEmbeddable()) {
                    valueModel.addValidator(new AttributePropertiesPanel$IdAttributeEmbeddedEntityValidator(message("ExistingColumnNameValidator.errorIdAttributeInEmbeddedEntity"), textField));
                }

            } else if ("mappingType".equals(key)) {
                field = JFormHelper.createComboBox(valueModel, Arrays.asList(EntityAttribute.MappingType.values()), mainTrigger, r, true);
                valueModel.addValidator(new RequiredValidator(required, field));
                // A missing mapping type defaults to DATATYPE, written through the panel's
                // properties rather than the value model directly.
                if (valueModel.getValue() == null) {
                    panel.props.setPropertyValue(key, EntityAttribute.MappingType.DATATYPE);
                }
            } else if ("type".equals(key)) {
                // The combo's options come from panel.loadTypes() and it is bound directly to the
                // value model.
                FormTypeComboBox typeField = new FormTypeComboBox<>(panel.loadTypes(), valueModel);

                SFieldWithActions typeFieldWithAction = new SFieldWithActions<>(typeField);
                // ChangeTypeAction looks up the attribute's field in the entity class by name, so
                // it and the go-to action are added only when the attribute is not new.
                if (!panel.isNewAttr) {
                    typeFieldWithAction.addAction(new AttributePropertiesPanel$GoToRelatedAction(panel));
                }
                if (!panel.isNewAttr) {
                    typeFieldWithAction.addAction(new AttributePropertiesPanel$ChangeTypeAction(panel));
                }

                // A new attribute with no type starts as the String datatype with length 255; the
                // length is written as the string "255" because the length field is a text field.
                if (valueModel.getValue() == null) {
                    docModel.setValue("type", Datatypes.BasicDatatype.String);
                    docModel.setValue("length", String.valueOf(255));
                }

                valueModel.addValidator(new RequiredValidator(required, typeFieldWithAction.getField()));

                field = typeFieldWithAction;

            } else if ("length".equals(key)) {
                // The raw text field is kept so LengthValidator can be given it, while the
                // LengthField wrapper is the component returned.
                JBTextField lengthField = JFormHelper.createTextField(valueModel, mainTrigger, r);
                field = new LengthField(lengthField);
                // Accepts a positive integer or the name of a constant field with a numeric
                // literal value; see LengthValidator.
                valueModel.addValidator(new AttributePropertiesPanel$LengthValidator(panel, lengthField));
            } else if ("conversionType".equals(key)) {
                field = JFormHelper.createComboBox(valueModel, Arrays.asList(EntityAttribute.ConversionType.values()), mainTrigger, r, false, true);
            } else if ("numberFormat".equals(key)
                    || "decimalSep".equals(key)
                    || "groupSep".equals(key)) {
                field = JFormHelper.createTextField(valueModel, mainTrigger, r);
            } else if ("cardinality".equals(key)) {
                field = JFormHelper.createComboBox(valueModel, panel.getCardinalityOptions(), mainTrigger, r, false);
            } else if ("readOnly".equals(key)
                    || "mandatory".equals(key)) {
                field = JFormHelper.createCheckBox(valueModel);
            } else if ("unique".equals(key)) {
                field = JFormHelper.createCheckBox(valueModel);
                panel.changeParent(panel.entity.getParent(), field);
            } else if ("transient".equals(key)) {
                field = JFormHelper.createCheckBox(valueModel);
            } else if ("createField".equals(key)) {
                field = JFormHelper.createCheckBox(valueModel);
                // Hidden when created; the check box is still bound to its value model and
                // returned.
                field.setVisible(false);
            } else if ("metaPropertyRelatedProperties".equals(key)) {
                // The editor gets the item wrapped by attributeItem as its attribute, not the form
                // bean, together with this key's value model.
                field = new AttributePropertiesPanel$AttributeFormFieldFactory$RelatedPropertiesField(this, panel.entity, panel.attributeItem.getItem(), valueModel);
                field.setVisible(false);
            } else if ("onDelete".equals(key)) {
                field = JFormHelper.createComboBox(valueModel, Arrays.asList(EntityAttribute.DeletePolicy.values()), mainTrigger, r, false, true);
            } else if ("onDeleteInverse".equals(key)) {
                field = JFormHelper.createComboBox(valueModel, Arrays.asList(EntityAttribute.DeletePolicy.values()), mainTrigger, r, false, true);
            } else if ("fetchType".equals(key)) {
                // The last argument is true only when the attribute item's current fetch type is
                // EAGER.
                field = JFormHelper.createComboBox(valueModel, Arrays.asList(EntityAttribute.FetchType.values()), mainTrigger, r, panel.attributeItem.getFetchType() == EntityAttribute.FetchType.EAGER);
            } else if ("lookupType".equals(key)) {
                field = JFormHelper.createComboBox(valueModel, Arrays.asList(EntityAttribute.LookupType.values()), mainTrigger, r, false, true);
            } else if ("lookupActions".equals(key)) {
                field = new AttributePropertiesPanel$AttributeFormFieldFactory$LookupActionsField(this, docModel);
                // Hidden through the panel's field visibility setting rather than setVisible on
                // the component.
                panel.props.setVisibleField(key, false);
            } else if ("collectionType".equals(key)) {
                field = JFormHelper.createComboBox(valueModel, Datatypes.CollectionDatatype.getTypes(false), mainTrigger, r, false);
            } else if ("owner".equals(key)) {
                field = JFormHelper.createCheckBox(valueModel);
                field.setVisible(false);
            } else if ("orderBy".equals(key)) {
                JBTextField orderByField = JFormHelper.createTextField(valueModel, mainTrigger, r);
                // The empty-text hint shows an example from the message bundle while the field is
                // blank.
                orderByField.getEmptyText().setText(message("AttributePropertiesPanel.orderByExample"));
                field = orderByField;
                field.setVisible(false);
            } else if ("joinTableName".equals(key)) {
                field = JFormHelper.createTextField(valueModel, mainTrigger, r);
                // Changes to the join table name are also passed to the panel through
                // JoinTableChangeListener.
                valueModel.addModelValueChangeListener(new AttributePropertiesPanel$JoinTableChangeListener(panel));
                field.setVisible(false);
            } else if ("joinColumnName".equals(key)
                    || "inverseJoinColumnName".equals(key)
                    || "inverseJoinColumnReferencedColumnName".equals(key)) {
                field = JFormHelper.createTextField(valueModel, mainTrigger, r);
                field.setVisible(false);
            } else if ("mappedBy".equals(key)) {
                // The combo starts with no options; MappedByValueChangeListener reacts to value
                // changes, and the factory's own validator uses the shared required message.
                field = JFormHelper.createComboBox(valueModel, Collections.emptyList(), mainTrigger, r, false);
                valueModel.addModelValueChangeListener(new AttributePropertiesPanel$AttributeFormFieldFactory$MappedByValueChangeListener(this));
                valueModel.addValidator(new AttributePropertiesPanel$AttributeFormFieldFactory$2(this, required, field));

            } else if ("column".equals(key)) {
                JBTextField columnField = JFormHelper.createTextField(valueModel, mainTrigger, r);

                EntityAttributeBean currentItem = docModel.getBean();
                // The placeholder is the generated column name, computed once when the field is
                // built from the bean's name, mapping type, cardinality, type and owner flag; it
                // is set only when generation returns a value.
                String emptyTextPlaceholder = EntityDesignHelper.generateAttributeColumnNameWithoutUnderscore(currentItem.getName(), currentItem.getMappingType(), currentItem.getCardinality(),
                        currentItem.getType(), currentItem.isOwner());
                if (emptyTextPlaceholder != null) {
                    columnField.getEmptyText().setText(emptyTextPlaceholder);
                }
                field = columnField;

                DbType dbType = panel.studioProject.getMainDbProperties().getType();
                // Column names get an identifier length limit by database type: 30 characters for
                // ORACLE and 63 for POSTGRES. Other types get no length validator.
                if (dbType == DbType.ORACLE) {
                    valueModel.addValidator(new DbIdentifierLengthValidator(30, field));
                } else if (dbType == DbType.POSTGRES) {
                    valueModel.addValidator(new DbIdentifierLengthValidator(63, field));
                }

            } else if ("precision".equals(key)) {
                field = JFormHelper.createIntegerField(valueModel);
                valueModel.addValidator(new RequiredValidator(required, field));
            } else if ("scale".equals(key)) {
                JComponent scaleField = JFormHelper.createIntegerField(valueModel);
                field = scaleField;
                valueModel.addValidator(new RequiredValidator(required, field));
                // -1 passes, any other negative value fails, and a scale above the current
                // precision fails; e.g. with precision 10, scale 12 fails and scale 10 passes. A
                // null or non-Integer scale, or a null precision, throws inside the try and gives
                // the catch message.
                valueModel.addValidator((v) -> {
                    try {
                        Integer scaleValue = (Integer) v;
                        if (scaleValue == -1) {
                            return null;
                        } else if (scaleValue < 0) {
                            return new ValidationInfo(message("AttributePropertiesPanel.errorScaleZero"), scaleField);
                        } else if (scaleValue > ((Integer) docModel.getValue("precision"))) {
                            return new ValidationInfo(message("AttributePropertiesPanel.errorPrecisionBiggerScale"), scaleField);
                        } else {
                            return null;
                        }
                    } catch (Exception e) {
                        return new ValidationInfo("Scale must be less or equal to precision", scaleField);
                    }
                });

            } else if ("columnDefinition".equals(key)) {
                field = JFormHelper.createTextField(valueModel, mainTrigger, r);
                field.setVisible(false);
            }

            // Value changes mark the entity modified only after the panel sets initCompleted, so
            // changes made while the form is still being set up are ignored. The listener is added
            // even when the key produced no component.
            if (panel.entityModifiedState != null) {
                valueModel.addModelValueChangeListener(evt -> {
                    if (panel.initCompleted) {
                        panel.entityModifiedState.set(true);
                    }
                });
            }

            return field;
        }

    }
