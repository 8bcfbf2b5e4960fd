package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.LocalizedString;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.Messages;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.ed.DbIdentifierLengthValidator;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the entity form's fields by property id. Every field, replaced or not, gets the common
 * settings at the end.
 */
class EntityPropertiesPanel$FormFieldFactory extends DefaultFieldFactory {

    final EntityPropertiesPanel panel;

    EntityPropertiesPanel$FormFieldFactory(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public Field<?> createField(Item item, Object propertyId, Component uiContext) {
        // The default field is made required and trimmed before the branches below. A branch that
        // replaces it drops both unless it sets them again, which is why "name" re-adds the trim
        // listener.
        Field field = super.createField(item, propertyId, uiContext);

        if (!(field instanceof CheckBox))
            field.setRequired(true);

        if (field instanceof AbstractTextField) {
            field.addValueChangeListener(new EntityPropertiesPanel$TrimListener(panel));
        }

        if ("parent".equals(propertyId)) {
            List<Entity> options = panel.getAllEntitiesSorted(Collections.singleton(panel.entity));

            ComboBox combobox = new ComboBox(EntityResourceBundle.message("EntityPropertiesPanel.parent"), options);
            field = combobox;
            combobox.setFilteringMode(FilteringMode.CONTAINS);
            // Only a mapped superclass may have no parent; ParentChangeListener throws on null for
            // other entities.
            if (!panel.entity.isMappedSuperclass()) {
                combobox.setNullSelectionAllowed(false);
                combobox.setRequired(true);
            }

            field.addValueChangeListener(new EntityPropertiesPanel$FormFieldFactory$ParentChangeListener(this, item));
        } else if ("discriminator".equals(propertyId)) {
            field.addValidator(new EntityPropertiesPanel$DiscriminatorValidator(panel, item));
        } else if ("className".equals(propertyId)) {
            // The class name is changed only through the picker's edit action; the text box itself
            // is disabled.
            PickerField passwordField = new PickerField();
            AbstractPickerField.Action editPasswordAction = new EntityPropertiesPanel$FormFieldFactory$EditClassNameAction(this);
            editPasswordAction.setIcon(FontAwesome.EDIT);
            passwordField.addAction(editPasswordAction);
            passwordField.setEnabledTextField(false);

            field = passwordField;
        } else if ("dbView".equals(propertyId)) {
            field.addValueChangeListener(new EntityPropertiesPanel$DbViewChangeListener(panel));
        } else if ("name".equals(propertyId)) {
            // Several localized values are stored as a LocalizedString after confirmation. More
            // values than available locales is an error, e.g. 3 values with 2 locales throws. A
            // single value is stored as a plain string, and no values store "".
            field = new LocalizableTextField("Name", lvs -> {
                if (lvs.size() > 1) {
                    if (Messages.getAvailableLocales().length < lvs.size()) {
                        throw new IllegalStateException("Locale bundle is invalid");
                    }
                    panel.mainUi.showConfirmDialog(EntityResourceBundle.message("EntityPropertiesPanel.replaceManyLocalesConfirmation"), b -> {
                        if (b) {
                            Object propertyValue = new LocalizedString(lvs);
                            FormHelper.setPropertyValue(item.getItemProperty("name"), propertyValue);
                        }
                    });
                } else {
                    Object propertyValue = lvs.size() != 0
                            ? lvs.get(0).getValue()
                            : "";
                    FormHelper.setPropertyValue(item.getItemProperty("name"), propertyValue);
                }
            });
            ((LocalizableTextField) field).setDisableButtonOnEmptyInput(true);
            ((LocalizableTextField) field).setTextInputAllowed(false);

            field.addValueChangeListener(new EntityPropertiesPanel$TrimListener(panel));
        } else if ("namePattern".equals(propertyId)) {
            field = new PickerField();
            EntityPropertiesPanel$FormFieldFactory$EditNamePatternAction editNamePatternAction = new EntityPropertiesPanel$FormFieldFactory$EditNamePatternAction(this);
            ((PickerField) field).addAction(editNamePatternAction);
        } else if ("dataStore".equals(propertyId)) {
            // The options depend on persistence: custom stores for non-persistent entities, RDBMS
            // stores otherwise. Persistent entities must pick one.
            field = new ComboBox(EntityResourceBundle.message("EntityPropertiesPanel.dataStore"),
                    panel.entity.isNonPersistent() ? DataStore.getAllCustom(panel.studioProject) : DataStore.getAllRdbms(panel.studioProject));
            ((ComboBox) field).setTextInputAllowed(false);
            if (EntityDesignHelper.isPersistent(panel.entity)) {
                ((ComboBox) field).setNullSelectionAllowed(false);
            }

            field.addValueChangeListener(new EntityPropertiesPanel$DataStoreChangeListener(panel));
        } else if ("packageName".equals(propertyId)) {
            PickerField passwordField = new PickerField();
            AbstractPickerField.Action editPasswordAction = new EntityPropertiesPanel$EditPackageNameAction(panel);
            editPasswordAction.setIcon(FontAwesome.EDIT);
            passwordField.addAction(editPasswordAction);
            passwordField.setEnabledTextField(false);

            field = passwordField;
        } else if ("table".equals(propertyId)) {
            // Table names are length-checked for the main database: 30 for Oracle, 63 for
            // PostgreSQL. Other database types get no check.
            DbType dbType = panel.studioProject.getMainDbProperties().getType();

            if (dbType == DbType.ORACLE) {
                field.addValidator(new DbIdentifierLengthValidator(30));
            } else if (dbType == DbType.POSTGRES) {
                field.addValidator(new DbIdentifierLengthValidator(63));
            }

            field.addValueChangeListener(new EntityPropertiesPanel$TableChangeListener(panel));
        } else if ("discriminatorType".equals(propertyId)) {
            field = new ComboBox(EntityResourceBundle.message("EntityPropertiesPanel.discriminatorType"), Arrays.asList(Entity.DiscriminatorType.values()));
            ((ComboBox)field).setTextInputAllowed(false);
            // CUSTOM hides the column name and clears it to "". Any other type shows it and resets
            // it to "DTYPE", overwriting a custom name.
            field.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    Entity.DiscriminatorType discriminatorType = (Entity.DiscriminatorType) event.getProperty().getValue();
                    Field discriminatorField = panel.form.getField("discriminatorColumnName");
                    Property property = discriminatorField.getPropertyDataSource();
                    boolean visible = discriminatorType != Entity.DiscriminatorType.CUSTOM;
                    panel.setFormFieldVisible(discriminatorField, visible);
                    FormHelper.setPropertyValue(property, visible ? "DTYPE" : "");
                }
            });
        } else if ("discriminatorColumnName".equals(propertyId)) {
            field = new TextField(EntityResourceBundle.message("EntityPropertiesPanel.discriminatorColumnName"));
            ((TextField)field).setInputPrompt("DTYPE");
        } else if ("inheritanceType".equals(propertyId)) {
            // Captions come from toString, and SINGLE_TABLE is shown as the prompt when the value
            // is empty.
            field = new ComboBox(EntityResourceBundle.message("EntityPropertiesPanel.inheritanceType"), Arrays.asList(Entity.InheritanceType.values()));
            ((ComboBox)field).setTextInputAllowed(false);
            field.addValueChangeListener(new EntityPropertiesPanel$FormFieldFactory$InheritanceTypeChangedListener(this));

            ((ComboBox)field).setImmediate(true);
            ((ComboBox)field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            ((ComboBox)field).setInputPrompt(Entity.InheritanceType.SINGLE_TABLE.toString());
        } else if ("primaryKeyJoinColumnName".equals(propertyId)) {
            // the default field is kept
        } else if ("primaryKeyReferencedColumnName".equals(propertyId)) {
            Entity parent = panel.entity != null ? panel.entity.getParent() : null;
            List<String> options = panel.getReferencedAttrColumnNames(parent);
            field = new ComboBox(EntityResourceBundle.message("EntityPropertiesPanel.primaryKeyReferencedColumnName"), options);
        } else if ("mappedSuperclass".equals(propertyId)) {
            field.addValueChangeListener(new EntityPropertiesPanel$FormFieldFactory$MappedSuperclassChangeListener(this));
        } else if ("softDelete".equals(propertyId)) {
            field.addValueChangeListener(new EntityPropertiesPanel$SoftDeleteChangeListener(panel));
            // Each interface checkbox registers its listener in interfaceChangeListenerMap under
            // its property id. checkInterface looks listeners up there, so every id it uses must
            // be registered here.
            EntityPropertiesPanel$InterfaceChangeListener contributor = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.SoftDelete");
            field.addValueChangeListener(contributor);
            panel.interfaceChangeListenerMap.put(propertyId, contributor);
        } else if ("creatable".equals(propertyId)) {
            EntityPropertiesPanel$InterfaceChangeListener contributor = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Creatable");
            field.addValueChangeListener(contributor);
            panel.interfaceChangeListenerMap.put(propertyId, contributor);
        } else if ("updatable".equals(propertyId)) {
            EntityPropertiesPanel$InterfaceChangeListener contributor = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Updatable");
            field.addValueChangeListener(contributor);
            panel.interfaceChangeListenerMap.put(propertyId, contributor);
        } else if ("versioned".equals(propertyId)) {
            EntityPropertiesPanel$InterfaceChangeListener contributor = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.Versioned");
            field.addValueChangeListener(contributor);
            panel.interfaceChangeListenerMap.put(propertyId, contributor);
        } else if ("hasUuid".equals(propertyId)) {
            EntityPropertiesPanel$InterfaceChangeListener contributor = new EntityPropertiesPanel$InterfaceChangeListener(panel, "com.telsaria.cuba.core.entity.HasUuid");
            field.addValueChangeListener(contributor);
            panel.interfaceChangeListenerMap.put(propertyId, contributor);
        }

        if (field instanceof AbstractField) {
            ((AbstractField)field).setImmediate(true);
        }
        if (field instanceof AbstractTextField) {
            ((AbstractTextField)field).setNullRepresentation("");
        }
        // The caption is cleared on every field, including fields built with one. The required
        // message names the property, e.g. "Field table is required".
        field.setCaption(null);
        field.setRequiredError(String.format("Field %s is required\n", propertyId));
        field.setWidth("100%");
        return field;
    }
}
