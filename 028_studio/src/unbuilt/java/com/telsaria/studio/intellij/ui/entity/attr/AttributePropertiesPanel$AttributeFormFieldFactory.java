/*
 * Builds the Swing editor for one entity-attribute property, chosen by its string field id, and
 * attaches validators and listeners to that field's value model taken from the form model. Each
 * branch creates a widget and may hide it or wrap it in SFieldWithActions. For a few ids, each
 * branch also writes defaults back into the form while the value is still null. Ids with no
 * matching branch yield a null component. At the end, when the panel holds a modified-state
 * object, the field gets a listener that sets it, but only after the panel reports initialization
 * complete.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Datatypes$BasicDatatype;
import com.telsaria.studio.backend.model.Datatypes$CollectionDatatype;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.EntityAttribute$ConversionType;
import com.telsaria.studio.backend.model.EntityAttribute$DeletePolicy;
import com.telsaria.studio.backend.model.EntityAttribute$FetchType;
import com.telsaria.studio.backend.model.EntityAttribute$LookupType;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.validation.AttributeNameFormatValidator;
import com.telsaria.studio.intellij.ui.validation.DbIdentifierLengthValidator;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.intellij.ui.validation.ReservedJavaKeywordValidator;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBTextField;
import com.jgoodies.binding.value.ValueModel;

import java.util.Arrays;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JTextField;

class AttributePropertiesPanel$AttributeFormFieldFactory implements FormFieldFactory<EntityAttributeBean> {
   /**
    * Enclosing panel whose project, props, entity, attribute item and isNewAttr flag the factory
    * reads, and several of whose methods it calls.
    */
   final AttributePropertiesPanel panel;

   AttributePropertiesPanel$AttributeFormFieldFactory(AttributePropertiesPanel panel) {
      this.panel = panel;
   }

   /**
    * Besides returning the widget, this registers validators on the field's value model and may
    * set defaults through the form or props. It returns null for ids it does not handle.
    */
   public JComponent createComponent(FormPresentationModel<EntityAttributeBean> formModel, String fieldId) {
      FormValueModel vm = formModel.getModel(fieldId);
      ValueModel triggerChannel = formModel.getTriggerChannel();
      LocMessageLoader locMessageLoader = LocMessageLoader.getInstance(this.panel.project);


      JComponent component;
      // Shared by each RequiredValidator below and by the mappedBy validator. For example, a field
      // labelled Precision by props yields "Field Precision is required".
      String requiredErrorMsg = String.format("Field %s is required", this.panel.props.getFieldName(fieldId));

      if ("name".equals(fieldId)) {
         LocMessageField field = new AttributePropertiesPanel$AttributeFormFieldFactory$1(this, this.panel.project, locMessageLoader);
         JTextField textField = field.getTextField();
         // The binding goes on the inner text field, while the SFieldWithActions wrapper around
         // the LocMessageField is what gets returned.
         JFormHelper.bind(textField, vm, triggerChannel, formModel::triggerCommit);
         component = new SFieldWithActions(field);
         // An existing attribute cannot be renamed by typing: its text becomes read-only and
         // renaming is offered only through the attached action.
         if (!this.panel.isNewAttr) {
            ((SFieldWithActions)component).addAction(new AttributePropertiesPanel$AttributeFormFieldFactory$RenameAttributeAction(this));
            field.getTextField().setEditable(false);
         }

         // Every name validator reports against the text field. The embedded-entity id check below
         // is added only when the owning entity is embeddable.
         vm.addValidator(new RequiredValidator(requiredErrorMsg, textField));
         vm.addValidator(new AttributeNameFormatValidator("Entity attribute should have a name written in camelCase naming convention", textField));
         vm.addValidator(new ReservedJavaKeywordValidator(this.panel.project, "Attribute name is a reserved keyword in Java", textField));
         vm.addValidator(new AttributePropertiesPanel$InheritanceValidator(this.panel, "There is an inherited attribute with such a name", textField));
         vm.addValidator(new AttributePropertiesPanel$ExistingAttributeNameValidator(this.panel, EntityResourceBundle.message("ExistingAttributeNameValidator.errorMessage", new Object[0]), textField));
         if (this.panel.entity.isEmbeddable()) {
            vm.addValidator(new AttributePropertiesPanel$IdAttributeEmbeddedEntityValidator(EntityResourceBundle.message("ExistingColumnNameValidator.errorIdAttributeInEmbeddedEntity", new Object[0]), textField));
         }
      } else if ("mappingType".equals(fieldId)) {
         component = JFormHelper.createComboBox(vm, Arrays.asList(EntityAttribute$MappingType.values()), true);
         vm.addValidator(new RequiredValidator(requiredErrorMsg, component));
         // An empty mapping type defaults to DATATYPE, written through panel.props rather than
         // directly on the value model.
         if (vm.getValue() == null) {
            this.panel.props.setPropertyValue(fieldId, EntityAttribute$MappingType.DATATYPE);
         }
      } else if ("type".equals(fieldId)) {
         FormTypeComboBox typeField = new FormTypeComboBox(this.panel.loadTypes(), vm);
         SFieldWithActions withAction = new SFieldWithActions(typeField);
         // Both actions are added only for an existing attribute, so a new attribute gets the
         // wrapper with no actions.
         if (!this.panel.isNewAttr) {
            withAction.addAction(new AttributePropertiesPanel$GoToRelatedAction(this.panel));
         }

         if (!this.panel.isNewAttr) {
            withAction.addAction(new AttributePropertiesPanel$ChangeTypeAction(this.panel));
         }

         // An empty type defaults to String, and length is set in the same step to the text "255",
         // matching the text-field editor used for length.
         if (vm.getValue() == null) {
            formModel.setValue("type", Datatypes$BasicDatatype.String);
            formModel.setValue("length", String.valueOf(255));
         }

         // The required check is tied to the inner combo box from getField(), not to the wrapper
         // that is returned.
         vm.addValidator(new RequiredValidator(requiredErrorMsg, withAction.getField()));
         component = withAction;
      } else if ("length".equals(fieldId)) {
         // The length validator gets the raw text field, while the LengthField wrapper is what the
         // form shows.
         JBTextField widget = JFormHelper.createTextField(vm, triggerChannel, formModel::triggerCommit);
         component = new LengthField(widget);
         vm.addValidator(new AttributePropertiesPanel$LengthValidator(this.panel, widget));
      } else if ("conversionType".equals(fieldId)) {
         component = JFormHelper.createComboBox(vm, Arrays.asList(EntityAttribute$ConversionType.values()), false, true);
      } else if (!"numberFormat".equals(fieldId) && !"decimalSep".equals(fieldId) && !"groupSep".equals(fieldId)) {
         if ("cardinality".equals(fieldId)) {
            component = JFormHelper.createComboBox(vm, this.panel.getCardinalityOptions(), false);
         } else if ("readOnly".equals(fieldId) || "mandatory".equals(fieldId)) {
            component = JFormHelper.createCheckBox(vm);
         } else if ("unique".equals(fieldId)) {
            component = JFormHelper.createCheckBox(vm);
            // Besides creating the checkbox, this passes the entity's parent and the new checkbox
            // to the panel's changeParent.
            this.panel.changeParent(this.panel.entity.getParent(), component);
         } else if ("transient".equals(fieldId)) {
            component = JFormHelper.createCheckBox(vm);
         } else if ("createField".equals(fieldId)) {
            component = JFormHelper.createCheckBox(vm);
            // The fields createField, metaPropertyRelatedProperties, owner, orderBy, joinTableName
            // and columnDefinition start hidden through setVisible(false) on the widget.
            component.setVisible(false);
         } else if ("metaPropertyRelatedProperties".equals(fieldId)) {
            component = new AttributePropertiesPanel$AttributeFormFieldFactory$RelatedPropertiesField(this, this.panel.entity, this.panel.attributeItem.getItem(), vm);
            component.setVisible(false);
         } else if ("onDelete".equals(fieldId)) {
            component = JFormHelper.createComboBox(vm, Arrays.asList(EntityAttribute$DeletePolicy.values()), false, true);
         } else if ("onDeleteInverse".equals(fieldId)) {
            component = JFormHelper.createComboBox(vm, Arrays.asList(EntityAttribute$DeletePolicy.values()), false, true);
         } else if ("fetchType".equals(fieldId)) {
            // The boolean passed here is true only when the attribute item's current fetch type is
            // EAGER.
            component = JFormHelper.createComboBox(vm, Arrays.asList(EntityAttribute$FetchType.values()), this.panel.attributeItem.getFetchType() == EntityAttribute$FetchType.EAGER);
         } else if ("lookupType".equals(fieldId)) {
            component = JFormHelper.createComboBox(vm, Arrays.asList(EntityAttribute$LookupType.values()), false, true);
         } else if ("lookupActions".equals(fieldId)) {
            component = new AttributePropertiesPanel$AttributeFormFieldFactory$LookupActionsField(this, formModel);
            // Unlike the other hidden fields, this one is hidden through props.setVisibleField on
            // the field id, not on the component.
            this.panel.props.setVisibleField(fieldId, false);
         } else if ("collectionType".equals(fieldId)) {
            component = JFormHelper.createComboBox(vm, Datatypes$CollectionDatatype.getTypes(false), false);
         } else if ("owner".equals(fieldId)) {
            component = JFormHelper.createCheckBox(vm);
            component.setVisible(false);
         } else if ("orderBy".equals(fieldId)) {
            component = JFormHelper.createTextField(vm, triggerChannel, formModel::triggerCommit);
            ((JBTextField)component).getEmptyText().setText(EntityResourceBundle.message("AttributePropertiesPanel.orderByExample", new Object[0]));
            component.setVisible(false);
         } else if ("joinTableName".equals(fieldId)) {
            component = JFormHelper.createTextField(vm, triggerChannel, formModel::triggerCommit);
            // Changes to the join table name are forwarded to the panel's JoinTableChangeListener.
            vm.addModelValueChangeListener(new AttributePropertiesPanel$JoinTableChangeListener(this.panel));
            component.setVisible(false);
         } else if (!"joinColumnName".equals(fieldId) && !"inverseJoinColumnName".equals(fieldId) && !"inverseJoinColumnReferencedColumnName".equals(fieldId)) {
            if ("mappedBy".equals(fieldId)) {
               // The mappedBy combo starts with an empty option list. Its value changes go to
               // MappedByValueChangeListener, and it gets its own validator built from the
               // required message.
               component = JFormHelper.createComboBox(vm, Collections.emptyList(), false);
               vm.addModelValueChangeListener(new AttributePropertiesPanel$AttributeFormFieldFactory$MappedByValueChangeListener(this));
               vm.addValidator(new AttributePropertiesPanel$AttributeFormFieldFactory$2(this, requiredErrorMsg, component));
            } else if ("column".equals(fieldId)) {
               component = JFormHelper.createTextField(vm, triggerChannel, formModel::triggerCommit);
               EntityAttributeBean bean = (EntityAttributeBean) formModel.getBean();
               // The default column name is derived from the bean's current name, mapping type,
               // cardinality, type and owner flag. It is shown only as placeholder text and never
               // written into the value.
               String defaultColumnName = EntityDesignHelper.generateAttributeColumnNameWithoutUnderscore(bean.getName(), bean.getMappingType(), bean.getCardinality(), bean.getType(), bean.isOwner());
               // When no default can be derived, the placeholder text is left untouched.
               if (defaultColumnName != null) {
                  ((JBTextField)component).getEmptyText().setText(defaultColumnName);
               }

               // Identifier length is capped by the main database type: 30 for ORACLE and 63 for
               // POSTGRES. Other types get no length validator, so a 40-character column name
               // passes for them.
               DbType dbType = this.panel.studioProject.getMainDbProperties().getType();
               if (dbType == DbType.ORACLE) {
                  vm.addValidator(new DbIdentifierLengthValidator(30, component));
               } else if (dbType == DbType.POSTGRES) {
                  vm.addValidator(new DbIdentifierLengthValidator(63, component));
               }
            } else if ("precision".equals(fieldId)) {
               component = JFormHelper.createIntegerField(vm);
               vm.addValidator(new RequiredValidator(requiredErrorMsg, component));
            } else if ("scale".equals(fieldId)) {
               component = JFormHelper.createIntegerField(vm);
               vm.addValidator(new RequiredValidator(requiredErrorMsg, component));
               // A scale of -1 is accepted as is, any other negative value fails, and a value
               // above precision fails. For example, with precision 10, a scale of 12 fails and a
               // scale of 2 passes. A null scale or precision throws while unboxing, and the catch
               // turns that into the generic scale-versus-precision message.
               vm.addValidator((value) -> {
                  try {
                     int scale = ((Integer) value).intValue();
                     if (scale == -1) {
                        return null;
                     } else if (scale < 0) {
                        return new ValidationInfo(EntityResourceBundle.message("AttributePropertiesPanel.errorScaleZero", new Object[0]), component);
                     } else {
                        return scale > ((Integer) formModel.getValue("precision")) ?
                            new ValidationInfo(EntityResourceBundle.message("AttributePropertiesPanel.errorPrecisionBiggerScale", new Object[0]), component) : null;
                     }
                  } catch (Exception e) {
                     return new ValidationInfo("Scale must be less or equal to precision", component);
                  }
               });
            } else if ("columnDefinition".equals(fieldId)) {
               component = JFormHelper.createTextField(vm, triggerChannel, formModel::triggerCommit);
               component.setVisible(false);
            } else {
               // Any id not matched above gets no component.
               component = null;
            }
         } else {
            component = JFormHelper.createTextField(vm, triggerChannel, formModel::triggerCommit);
            component.setVisible(false);
         }
      } else {
         component = JFormHelper.createTextField(vm, triggerChannel, formModel::triggerCommit);
      }

      // This listener is registered for every id, including unmatched ones, whenever the panel has
      // a modified-state object. The initCompleted check keeps changes made before initialization
      // ends from marking the entity modified.
      if (this.panel.entityModifiedState != null) {
         vm.addModelValueChangeListener((e) -> {
             if (this.panel.initCompleted) {
                 this.panel.entityModifiedState.set(true);
             }
         });
      }

      return component;
   }
}
