package com.telsaria.studio.intellij.ui.entity;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Entity$DiscriminatorType;
import com.telsaria.studio.backend.model.Entity$InheritanceType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.OracleType;
import com.telsaria.studio.backend.model.dbtype.PostgresType;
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

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Builds the editor for each entity property by name and wires its validators and listeners. An
 * unknown property name gets no component, so null is returned.
 */
class EntityPropertiesPanel$EntityFormFieldFactory implements FormFieldFactory<EntityBean> {
    final EntityPropertiesPanel panel;

    EntityPropertiesPanel$EntityFormFieldFactory(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public JComponent createComponent(FormPresentationModel<EntityBean> model, String propertyName) {
        FormValueModel valueModel = model.getModel(propertyName);
        ValueModel triggerChannel = model.getTriggerChannel();
        Runnable commitCallback = model::triggerCommit;
        JComponent component = null;

        // Uses the form's caption for the property, so the message names the field as the user
        // sees it.
        String requiredMessage = String.format("Field %s is required\n", panel.form.getFieldName(propertyName));

        if ("parent".equals(propertyName)) {
            List<Entity> entities = panel.getAllEntitiesSorted(Collections.singleton(panel.entity));
            // Only a mapped superclass may have no parent. The leading null entry is the "no
            // parent" choice, and only then is the required check left off.
            if (panel.entity.isMappedSuperclass()) {
                entities.add(0, null);
            }
            FormTypeComboBox<Entity> parentSelect = new FormTypeComboBox<>(entities, valueModel, false);
            if (!panel.entity.isMappedSuperclass()) {
                valueModel.addValidator(new RequiredValidator(requiredMessage, parentSelect));
            }

            // One listener reacts both to model changes and to the parent popup opening or
            // closing.
            EntityPropertiesPanel$EntityFormFieldFactory$ParentChangeListener pcl = new EntityPropertiesPanel$EntityFormFieldFactory$ParentChangeListener(this);
            valueModel.addModelValueChangeListener(pcl);
            parentSelect.addPopupMenuListener(pcl);

            component = parentSelect;

        } else if ("discriminator".equals(propertyName)) {
            component = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
            // The validator gets the whole presentation model, not just this value, so it can read
            // other properties.
            valueModel.addValidator(new EntityPropertiesPanel$DiscriminatorValidator(panel, component, model));

        } else if ("className".equals(propertyName)) {
            EntityPropertiesPanel$EntityFormFieldFactory$EntityClassNameField classNameField = new EntityPropertiesPanel$EntityFormFieldFactory$EntityClassNameField(this, valueModel);
            JFormHelper.bind(classNameField.getTextField(), valueModel, triggerChannel, commitCallback);
            component = classNameField;

        } else if ("dbView".equals(propertyName)) {
            component = JFormHelper.createCheckBox(valueModel);
            valueModel.addModelValueChangeListener(new EntityPropertiesPanel$DbViewChangeListener(panel));

        } else if ("name".equals(propertyName)) {
            LocMessageField nameField = new LocMessageField(panel.project, model) {
                @Override
                public void editLocValues(@Nullable EntityBean entity) {
                    // Nothing opens for a missing bean or a bean with no stored entity.
                    if (entity != null) {
                        Entity storedEntity = entity.getStoredEntity();
                        if (storedEntity != null) {
                            EntityMessagesDialog dialog = EntityMessagesDialog.getInstance(panel.project);
                            dialog.showEditLocValues(() -> storedEntity, messages -> {
                                // Creates a messages bean only when none exists, so an existing
                                // one is never replaced.
                                if (entity.getMessages() == null)
                                    model.setBufferedValue("messages", new EntityMessagesBean());
                            });
                        }
                    }
                }
            };
            // Read-only: the name is edited only through the messages dialog.
            nameField.setEditable(false);
            JFormHelper.bind(nameField.getTextField(), valueModel, triggerChannel, commitCallback);
            component = nameField;
        } else if ("namePattern".equals(propertyName)) {
            EntityPropertiesPanel$EntityFormFieldFactory$EditNamePatternField namePatternField = new EntityPropertiesPanel$EntityFormFieldFactory$EditNamePatternField(this, valueModel);
            JFormHelper.bind(namePatternField.getTextField(), valueModel, triggerChannel, commitCallback);
            component = namePatternField;
        } else if ("dataStore".equals(propertyName)) {
            // Non-persistent entities choose among custom stores, all others among RDBMS stores.
            List<DataStore> dataStores = panel.entity.isNonPersistent() ?
                    DataStore.getAllCustom(panel.studioProject) :
                    DataStore.getAllRdbms(panel.studioProject);
            component = JFormHelper.createComboBox(
                    valueModel, dataStores, triggerChannel, commitCallback,
                    true, !EntityDesignHelper.isPersistent(panel.entity));
            valueModel.addModelValueChangeListener(new EntityPropertiesPanel$DataStoreChangeListener(panel));
        } else if ("packageName".equals(propertyName)) {
            EntityPropertiesPanel$EntityFormFieldFactory$EditPackageNameField packageNameField = new EntityPropertiesPanel$EntityFormFieldFactory$EditPackageNameField(this, valueModel);
            JFormHelper.bind(packageNameField.getTextField(), valueModel, triggerChannel, commitCallback);
            component = packageNameField;
        } else if ("table".equals(propertyName)) {
            component = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
            // Table names are length-checked only for Oracle (30) and PostgreSQL (63). Other
            // database types get no length check.
            DbType dbType = panel.studioProject.getMainDbProperties().getType();
            if (dbType instanceof OracleType) {
                valueModel.addValidator(new DbIdentifierLengthValidator(30, component));
            } else if (dbType instanceof PostgresType) {
                valueModel.addValidator(new DbIdentifierLengthValidator(63, component));
            }
            valueModel.addModelValueChangeListener(new EntityPropertiesPanel$TableChangeListener(panel));

        } else if ("discriminatorType".equals(propertyName)) {
            component = JFormHelper.createComboBox(valueModel, Arrays.asList(Entity$DiscriminatorType.values()), triggerChannel, commitCallback, true);
            // A null type counts as STRING. The listener does nothing until the discriminator
            // field exists on the form.
            valueModel.addModelValueChangeListener(e -> {
                JBTextField discriminator = (JBTextField) panel.form.getField("discriminator");
                if (discriminator != null) {
                    boolean isStringType = e.getNewValue() == null || e.getNewValue().equals(Entity$DiscriminatorType.STRING);
                    panel.form.setRequiredField("discriminator", !isStringType);
                    discriminator.getEmptyText().setText(isStringType ? Strings.nullToEmpty(panel.entity.getName()) : "");
                    panel.form.setVisibleField("discriminatorLength", isStringType);
                    // Hiding the length field alone would keep an old length for a non-string
                    // type, so the value is cleared too.
                    if (!isStringType) {
                        panel.form.getValueModel("discriminatorLength").setValue(null);
                    }
                }
            });
        } else if ("discriminatorColumnName".equals(propertyName)) {
            JBTextField field = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
            // Placeholder only: it shows while the field is empty and is never written to the
            // model.
            field.getEmptyText().setText("DTYPE");
            component = field;
        } else if ("discriminatorLength".equals(propertyName)) {
            JBTextField field = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
            field.getEmptyText().setText("31");
            LengthValidator lengthValidator = new LengthValidator(field, EntitySearch.getInstance(panel.project), panel.entity);
            valueModel.addValidator(lengthValidator);
            component = field;
        } else if ("inheritanceType".equals(propertyName)) {
            // The leading null lets the user pick no inheritance type.
            List options = new ArrayList<>();
            options.add(null);
            options.addAll(Arrays.asList(Entity$InheritanceType.values()));
            InheritanceField field = new InheritanceField(options, valueModel, triggerChannel, commitCallback);
            valueModel.addModelValueChangeListener(new EntityPropertiesPanel$EntityFormFieldFactory$InheritanceTypeChangedListener(this));
            component = field;
        } else if ("primaryKeyJoinColumnName".equals(propertyName) || "primaryKeyReferencedColumnName".equals(propertyName)) {
            component = JFormHelper.createTextField(valueModel, triggerChannel, commitCallback);
        } else if ("mappedSuperclass".equals(propertyName)) {
            component = JFormHelper.createCheckBox(valueModel);
            valueModel.addModelValueChangeListener(new EntityPropertiesPanel$EntityFormFieldFactory$MappedSuperclassChangeListener(this));
        } else if ("replaceParent".equals(propertyName)) {
            component = JFormHelper.createCheckBox(valueModel);
        } else if ("softDelete".equals(propertyName)) {
            component = JFormHelper.createCheckBox(valueModel);
            // Soft delete gets its own listener plus the shared interface listener, and both fire
            // on every change.
            valueModel.addModelValueChangeListener(new EntityPropertiesPanel$SoftDeleteChangeListener(panel));

            EntityPropertiesPanel$InterfaceChangeListener softDeleteChangeListener = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.SoftDelete");
            valueModel.addModelValueChangeListener(softDeleteChangeListener);
            // Interface listeners are kept by property name. Building the same property again
            // replaces the earlier entry.
            panel.interfaceChangeListenerMap.put(propertyName, softDeleteChangeListener);
        } else if ("creatable".equals(propertyName)) {
            component = JFormHelper.createCheckBox(valueModel);

            EntityPropertiesPanel$InterfaceChangeListener creatableChangeListener = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Creatable");
            valueModel.addModelValueChangeListener(creatableChangeListener);
            panel.interfaceChangeListenerMap.put(propertyName, creatableChangeListener);
        } else if ("updatable".equals(propertyName)) {
            component = JFormHelper.createCheckBox(valueModel);

            EntityPropertiesPanel$InterfaceChangeListener updatableChangeListener = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Updatable");
            valueModel.addModelValueChangeListener(updatableChangeListener);
            panel.interfaceChangeListenerMap.put(propertyName, updatableChangeListener);
        } else if ("versioned".equals(propertyName)) {
            component = JFormHelper.createCheckBox(valueModel);

            EntityPropertiesPanel$InterfaceChangeListener versionedChangeListener = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Versioned");
            valueModel.addModelValueChangeListener(versionedChangeListener);
            panel.interfaceChangeListenerMap.put(propertyName, versionedChangeListener);
        } else if ("hasUuid".equals(propertyName)) {
            component = JFormHelper.createCheckBox(valueModel);

            EntityPropertiesPanel$InterfaceChangeListener hasUuidChangeListener = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.HasUuid");
            valueModel.addModelValueChangeListener(hasUuidChangeListener);
            panel.interfaceChangeListenerMap.put(propertyName, hasUuidChangeListener);
        }

        // TextFieldWithBrowseButton is not a JTextField, so it is checked separately. Checkboxes
        // and combo boxes are never trimmed.
        if (component instanceof JTextField || component instanceof TextFieldWithBrowseButton)
            valueModel.addModelValueChangeListener(new EntityPropertiesPanel$TrimListener(panel, propertyName));

        // Interface checkboxes do not set the modified flag here. Changes made while the panel is
        // activating are not counted as user edits.
        if (!EntityPropertiesPanel.interfaceProperties.contains(propertyName))
            valueModel.addModelValueChangeListener(e -> {
                if (!panel.activating) panel.modified.set(true);
            });
        return component;
    }

}
