/*
 * Builds the Swing component for each named field of the entity properties form and wires in its
 * validators and value-change listeners, all of which act on the shared panel. The parent field
 * gets one ParentChangeListener, registered both on its value model and on the combo box popup.
 * The five interface checkboxes register their listeners in panel.interfaceChangeListenerMap,
 * where the parent listener later looks them up by field name. Every field, known or not, finally
 * gets a listener that sets the panel's modified flag unless the panel is activating.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.intellij.ui.entity.attr.InheritanceField;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.validation.DbIdentifierLengthValidator;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.components.JBTextField;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

class EntityPropertiesPanel$EntityFormFieldFactory implements FormFieldFactory<EntityBean> {
    /**
     * Shared panel whose state is read and changed by every component and listener created here.
     */
    final EntityPropertiesPanel panel;

    EntityPropertiesPanel$EntityFormFieldFactory(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public JComponent createComponent(FormPresentationModel<EntityBean> formModel, String fieldName) {
        final FormValueModel formValueModel = formModel.getModel(fieldName);
        ValueModel triggerChannel = formModel.getTriggerChannel();
        // The trigger channel and commit command are handed to every text binding, so that edits
        // are committed through the form model.
        Runnable commitCommand = formModel::triggerCommit;
        JComponent component = null;

        // Built for every field but used only by the parent field's required validator.
        String requiredErrorMessage = String.format("Field %s is required\n", panel.form.getFieldName(fieldName));
        if ("parent".equals(fieldName)) {
            // The candidates exclude the entity itself, so it cannot be chosen as its own parent.
            // A mapped superclass also gets a leading null option and no required validator, which
            // matches ParentChangeListener accepting a null parent only in that case.
            List<Entity> items = panel.getAllEntitiesSorted(Collections.singleton(panel.entity));
            if (panel.entity.isMappedSuperclass()) items.add(0, null);
            component = new FormTypeComboBox<Entity>(items, formValueModel);
            if (!panel.entity.isMappedSuperclass())
                formValueModel.addValidator(new RequiredValidator(requiredErrorMessage, component));
            // The same listener instance must receive both callbacks: the value change records a
            // clash, and the popup close reports it and undoes it.
            EntityPropertiesPanel$EntityFormFieldFactory$ParentChangeListener parentChangeListener =
                    new EntityPropertiesPanel$EntityFormFieldFactory$ParentChangeListener(this);
            formValueModel.addModelValueChangeListener(parentChangeListener);
            ((FormTypeComboBox) component).addPopupMenuListener(parentChangeListener);
        } else if ("discriminator".equals(fieldName)) {
            component = JFormHelper.createTextField(formValueModel, triggerChannel, commitCommand);
            formValueModel.addValidator(new EntityPropertiesPanel$DiscriminatorValidator(panel, component, formModel));
        } else if ("className".equals(fieldName)) {
            component = new EntityPropertiesPanel$EntityFormFieldFactory$EntityClassNameField(this, formValueModel);
            // The wrapper component is returned, but the binding is made on its inner text field;
            // the same pattern is used for name, namePattern and packageName.
            JFormHelper.bind(((EntityPropertiesPanel$EntityFormFieldFactory$EntityClassNameField)component).getTextField(), formValueModel, triggerChannel, commitCommand);
        } else if ("dbView".equals(fieldName)) {
            component = JFormHelper.createCheckBox(formValueModel);
            formValueModel.addModelValueChangeListener(new EntityPropertiesPanel$DbViewChangeListener(panel));
        } else if ("name".equals(fieldName)) {
            // The localized name field is made read-only here, although it is still bound to the
            // form value.
            component = new LocMessageField(panel.project, formModel) {
            };
            ((LocMessageField)component).setEditable(false);
            JFormHelper.bind(((LocMessageField)component).getTextField(), formValueModel, triggerChannel, commitCommand);
        } else if ("namePattern".equals(fieldName)) {
            component = new EntityPropertiesPanel$EntityFormFieldFactory$EditNamePatternField(this, formValueModel);
            JFormHelper.bind(((EntityPropertiesPanel$EntityFormFieldFactory$EditNamePatternField)component).getTextField(), formValueModel, triggerChannel, commitCommand);
        } else if ("dataStore".equals(fieldName)) {
            List<DataStore> dataStores;
            // A non-persistent entity is offered the custom data stores; any other entity is
            // offered the RDBMS ones.
            if (panel.entity.isNonPersistent()) {
                dataStores = DataStore.getAllCustom(panel.studioProject);
            } else {
                dataStores = DataStore.getAllRdbms(panel.studioProject);
            }
            component = JFormHelper.createComboBox(formValueModel, dataStores, true, !EntityDesignHelper.isPersistent(panel.entity));
            formValueModel.addModelValueChangeListener(new EntityPropertiesPanel$DataStoreChangeListener(panel));
        } else if ("packageName".equals(fieldName)) {
            component = new EntityPropertiesPanel$EntityFormFieldFactory$EditPackageNameField(this, formValueModel);
            JFormHelper.bind(((EntityPropertiesPanel$EntityFormFieldFactory$EditPackageNameField)component).getTextField(), formValueModel, triggerChannel, commitCommand);
        } else if ("table".equals(fieldName)) {
            component = JFormHelper.createTextField(formValueModel, triggerChannel, commitCommand);
            // Table names are limited to 30 characters on Oracle and 63 on PostgreSQL; other
            // database types get no length check.
            DbType dbType = panel.studioProject.getMainDbProperties().getType();
            if (dbType == DbType.ORACLE) {
                formValueModel.addValidator(new DbIdentifierLengthValidator(30, component));
            } else if (dbType == DbType.POSTGRES) {
                formValueModel.addValidator(new DbIdentifierLengthValidator(63, component));
            }
            formValueModel.addModelValueChangeListener(new EntityPropertiesPanel$TableChangeListener(panel));
        } else if ("discriminatorType".equals(fieldName)) {
            component = JFormHelper.createComboBox(formValueModel,
                                                   Arrays.asList(Entity.DiscriminatorType.values()),
                                                   true);
            // Keeps the discriminator field's requirement in step with the chosen type. For null
            // or STRING the field is optional and shows the entity name as a placeholder, or an
            // empty one if the name is null. For any other type it is required and has no
            // placeholder. Nothing happens if the discriminator field has not been created.
            formValueModel.addModelValueChangeListener(event -> {
                JBTextField formField = (JBTextField) panel.form.getField("discriminator");
                if (formField != null) {
                    // для строкового типа (и по умолчанию) значением служит имя сущности, иначе значение обязательно
                    boolean stringType = event.getNewValue() == null || event.getNewValue().equals(Entity.DiscriminatorType.STRING);
                    panel.form.setRequiredField("discriminator", !stringType);
                    formField.getEmptyText()
                            .setText(stringType ? Strings.nullToEmpty(panel.entity.getName()) : "");
                }
            });
        } else if ("discriminatorColumnName".equals(fieldName)) {
            JBTextField textField = JFormHelper
                    .createTextField(formValueModel, triggerChannel, commitCommand);
            // DTYPE is shown as the placeholder while the column name is left empty.
            textField.getEmptyText().setText("DTYPE");
            component = textField;
        } else if ("inheritanceType".equals(fieldName)) {
            // A leading null lets the inheritance type stay unset; checkExtendsEntityWithTable
            // also writes null here when an ancestor with a table dictates the type.
            List<Entity.InheritanceType> items = new ArrayList<>();
            items.add(null);
            items.addAll(Arrays.asList(Entity.InheritanceType.values()));
            component = new InheritanceField(items, formValueModel);
            formValueModel.addModelValueChangeListener(new EntityPropertiesPanel$EntityFormFieldFactory$InheritanceTypeChangedListener(this));
        } else if ("primaryKeyJoinColumnName".equals(fieldName)) {
            component = JFormHelper.createTextField(formValueModel, triggerChannel, commitCommand);
        } else if ("primaryKeyReferencedColumnName".equals(fieldName)) {
            // The offered column names come from the entity's parent; a null entity passes null to
            // getReferencedAttrColumnNames.
            Entity primaryKeyJoinColumnName = panel.entity != null ? panel.entity.getParent() : null;
            List<String> availableNames = panel.getReferencedAttrColumnNames(primaryKeyJoinColumnName);
            component = JFormHelper.createComboBox(formValueModel, availableNames, true, true);
        } else if ("mappedSuperclass".equals(fieldName)) {
            component = JFormHelper.createCheckBox(formValueModel);
            formValueModel.addModelValueChangeListener(new EntityPropertiesPanel$EntityFormFieldFactory$MappedSuperclassChangeListener(this));
        } else if ("replaceParent".equals(fieldName)) {
            component = JFormHelper.createCheckBox(formValueModel);
        } else if ("softDelete".equals(fieldName)) {
            component = JFormHelper.createCheckBox(formValueModel);
            // softDelete has this extra change listener in addition to the interface listener it
            // shares with the other four flags.
            formValueModel.addModelValueChangeListener(new EntityPropertiesPanel$SoftDeleteChangeListener(panel));
            EntityPropertiesPanel$InterfaceChangeListener interfaceChangeListener = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.SoftDelete");
            formValueModel.addModelValueChangeListener(interfaceChangeListener);
            // Each interface listener is stored under its field name.
            // ParentChangeListener.checkInterface fetches it by that name, so these five field
            // names must stay in step with the ones it passes.
            panel.interfaceChangeListenerMap.put(fieldName, interfaceChangeListener);
        } else if ("creatable".equals(fieldName)) {
            component = JFormHelper.createCheckBox(formValueModel);
            EntityPropertiesPanel$InterfaceChangeListener interfaceChangeListener = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Creatable");
            formValueModel.addModelValueChangeListener(interfaceChangeListener);
            panel.interfaceChangeListenerMap.put(fieldName, interfaceChangeListener);
        } else if ("updatable".equals(fieldName)) {
            component = JFormHelper.createCheckBox(formValueModel);
            EntityPropertiesPanel$InterfaceChangeListener interfaceChangeListener = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Updatable");
            formValueModel.addModelValueChangeListener(interfaceChangeListener);
            panel.interfaceChangeListenerMap.put(fieldName, interfaceChangeListener);
        } else if ("versioned".equals(fieldName)) {
            component = JFormHelper.createCheckBox(formValueModel);
            EntityPropertiesPanel$InterfaceChangeListener interfaceChangeListener = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Versioned");
            formValueModel.addModelValueChangeListener(interfaceChangeListener);
            panel.interfaceChangeListenerMap.put(fieldName, interfaceChangeListener);
        } else if ("hasUuid".equals(fieldName)) {
            component = JFormHelper.createCheckBox(formValueModel);
            EntityPropertiesPanel$InterfaceChangeListener interfaceChangeListener = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.HasUuid");
            formValueModel.addModelValueChangeListener(interfaceChangeListener);
            panel.interfaceChangeListenerMap.put(fieldName, interfaceChangeListener);
        } else if ("generateDdl".equals(fieldName)) {
            component = JFormHelper.createCheckBox(formValueModel);
        }

        // Text-like components get a trim listener. For an unrecognised field name the component
        // is null, so this step is skipped and null is returned.
        if ((component instanceof JTextField) || (component instanceof TextFieldWithBrowseButton)) {
            formValueModel.addModelValueChangeListener(new EntityPropertiesPanel$TrimListener(panel, fieldName));
        }

        // Changes made while the panel is activating do not mark the panel as modified.
        formValueModel.addModelValueChangeListener(e -> {
            if (!panel.activating)
                panel.modified.set(true);
        });

        return component;
    }
}
