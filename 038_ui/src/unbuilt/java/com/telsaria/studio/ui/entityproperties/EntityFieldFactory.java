/*
 * Builds the form's input for each entity property. It starts from the default field for the
 * property, then replaces or adjusts that field by property id, adds validators and attaches this
 * package's listener classes. Listeners that need the form, the entity or the project reach them
 * through the panel held here. The five flag checkboxes also register their AttributeFlagListener
 * in panel.flagListeners under their property id, which is where ParentEntityListener later looks
 * them up. Every field ends up in immediate mode, with no caption, a required-error text and full
 * width.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.backend.ed.EntityHelper;
import com.telsaria.studio.common.model.DataStores;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DiscriminatorType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.ui.common.NamedField;
import com.telsaria.studio.ui.datamodel.LengthValidator;
import com.vaadin.data.Item;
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
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class EntityFieldFactory extends DefaultFieldFactory {
    final EntityPropertiesPanel panel;

    EntityFieldFactory(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component component) {
        // DefaultFieldFactory gives a CheckBox for boolean properties and usually a text field
        // otherwise. The required flag set here goes on that default field, so a branch that swaps
        // in a new field has to set it again, as the parent branch does.
        Field field = super.createField(item, propertyId, component);
        if (!(field instanceof CheckBox)) {
            field.setRequired(true);
        }
        if (field instanceof AbstractTextField) {
            // This listener stays on the default field. The name branch discards that field and
            // adds a new FieldChangeListener to its replacement, while the className branch wraps
            // the default field in ClassNameField.
            field.addValueChangeListener(new FieldChangeListener(panel));
        }
        if ("parent".equals(propertyId)) {
            // The parent choices come from the panel, which is passed the edited entity as a
            // one-element set.
            List<Entity> availableParents = panel.getPossibleParents(Collections.singleton(panel.entity));
            field = new ComboBox(panel.context.getMessage("EntityPropertiesPanel.parent"), availableParents);
            ((ComboBox)field).setFilteringMode(FilteringMode.CONTAINS);
            // Only a mapped superclass may leave the parent empty. For any other entity, null
            // selection is switched off and the field is required, which matches
            // ParentEntityListener throwing IllegalStateException for a null parent.
            if (!panel.entity.isMappedSuperclass()) {
                ((ComboBox)field).setNullSelectionAllowed(false);
                field.setRequired(true);
            }
            field.addValueChangeListener(new ParentEntityListener(this,item));
        } else if ("discriminator".equals(propertyId)) {
            field.addValidator(new DiscriminatorValidator(panel, item));
        } else if ("className".equals(propertyId)) {
            field = new ClassNameField(panel, field);
        } else if ("name".equals(propertyId)) {
            // Clicking the name field's button runs LocalizedMessageCreator with this item. Its
            // own caption is hidden because the form draws the label.
            NamedField nameField = new NamedField("Name", new LocalizedMessageCreator(this,item));
            nameField.setButtonVisible(true);
            nameField.setCaptionVisible(false);
            nameField.setId("EntityName");
            field = nameField;
            field.addValueChangeListener(new FieldChangeListener(panel));
        } else if ("dataStore".equals(propertyId)) {
            // The choice list depends on whether the entity is non-persistent. With text input
            // switched off, only listed values can be picked.
            Collection<?> dataStores = panel.entity.isNonPersistent()
                    ? DataStores.getNonPersistentDataStores(panel.project)
                    : DataStores.getPersistentDataStores(panel.project);
            field = new ComboBox(panel.context.getMessage("EntityPropertiesPanel.dataSource"), dataStores);
            ((ComboBox)field).setTextInputAllowed(false);

            // An empty data store stays selectable unless EntityHelper reports that the data store
            // is mandatory for this entity.
            if (EntityHelper.isDataStoreMandatory(panel.entity)) {
                ((ComboBox)field).setNullSelectionAllowed(false);
            }

            field.addValueChangeListener(new DataStoreListener(panel));
        } else if ("packageName".equals(propertyId)) {
            field.setReadOnly(true);
        } else if ("table".equals(propertyId)) {
            // The length validator depends on the main database type: ORACLE gets
            // LengthValidator(30), POSTGRES gets 63, and any other type gets none.
            // TableNameListener is added in every case.
            DbType dbType = panel.project.getMainDbProperties().getType();
            if (dbType == DbType.ORACLE) {
                field.addValidator(new LengthValidator(30));
            } else if (dbType == DbType.POSTGRES) {
                field.addValidator(new LengthValidator(63));
            }
            field.addValueChangeListener(new TableNameListener(panel));
        } else if ("discriminatorType".equals(propertyId)) {
            field = new ComboBox(panel.context.getMessage("EntityPropertiesPanel.discriminatorType"), Arrays.asList(DiscriminatorType.values()));
            ((ComboBox) field).setTextInputAllowed(false);
            field.addValueChangeListener(new DiscriminatorTypeListener(this));
        } else if ("discriminatorColumnName".equals(propertyId)) {
            // This new text field replaces the default one, so it is not marked required. A blank
            // value shows "DTYPE" as the prompt.
            field = new TextField(panel.context.getMessage("EntityPropertiesPanel.discriminatorColumnName"));
            ((TextField) field).setInputPrompt("DTYPE");
        } else if ("inheritanceType".equals(propertyId)) {
            // Each inheritance type is captioned by its toString.
            field = new ComboBox(panel.context.getMessage("EntityPropertiesPanel.inheritanceType"), Arrays.asList(InheritanceType.values()));
            ((ComboBox) field).setTextInputAllowed(false);
            field.addValueChangeListener(new InheritanceTypeListener(this));
            ((ComboBox) field).setImmediate(true);
            ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        } else if ("primaryKeyJoinColumnName".equals(propertyId)) {
            // the default field is kept as is
        } else if ("primaryKeyReferencedColumnName".equals(propertyId)) {
            // The referenced-column options are built from the entity's parent, or from null when
            // the panel has no entity.
            Entity parent = panel.entity != null ? panel.entity.getParent() : null;
            List<String> primaryKeyOptions = panel.getPrimaryKeyOptions(parent);
            field = new ComboBox(panel.context.getMessage("EntityPropertiesPanel.primaryKeyReferencedColumnName"), primaryKeyOptions);
        } else if ("mappedSuperclass".equals(propertyId)) {
            field.addValueChangeListener(new MappedSuperclassListener(this));
        } else if ("softDelete".equals(propertyId)) {
            // The softDelete checkbox carries a SoftDeleteListener in addition to its flag
            // listener.
            field.addValueChangeListener(new SoftDeleteListener(panel));
            // Each flag listener is stored by property id so that
            // ParentEntityListener.updateFlagCheckbox can mute it while it sets the checkbox.
            AttributeFlagListener flagListener = new AttributeFlagListener(panel,"com.telsaria.cuba.core.entity.SoftDelete");
            field.addValueChangeListener(flagListener);
            panel.flagListeners.put(propertyId,flagListener);
        } else if ("creatable".equals(propertyId)) {
            AttributeFlagListener flagListener = new AttributeFlagListener(panel,"com.telsaria.cuba.core.entity.Creatable");
            field.addValueChangeListener(flagListener);
            panel.flagListeners.put(propertyId,flagListener);
        } else if ("updatable".equals(propertyId)) {
            AttributeFlagListener flagListener = new AttributeFlagListener(panel,"com.telsaria.cuba.core.entity.Updatable");
            field.addValueChangeListener(flagListener);
            panel.flagListeners.put(propertyId,flagListener);
        } else if ("versioned".equals(propertyId)) {
            AttributeFlagListener flagListener = new AttributeFlagListener(panel,"com.telsaria.cuba.core.entity.Versioned");
            field.addValueChangeListener(flagListener);
            panel.flagListeners.put(propertyId,flagListener);
        } else if ("hasUuid".equals(propertyId)) {
            AttributeFlagListener flagListener = new AttributeFlagListener(panel,"com.telsaria.cuba.core.entity.HasUuid");
            field.addValueChangeListener(flagListener);
            panel.flagListeners.put(propertyId,flagListener);
        }

        // Null properties show as empty text rather than Vaadin's default "null".
        if (field instanceof AbstractField) {
            ((AbstractField) field).setImmediate(true);
        }
        if (field instanceof AbstractTextField) {
            ((AbstractTextField)field).setNullRepresentation("");
        }

        // The caption is removed because EntityPropertiesForm.attachField either draws a label in
        // grid column 0 or sets the caption itself for checkboxes. For example, property id
        // "table" gives the error text "Field table is required" followed by a newline.
        field.setCaption(null);
        field.setRequiredError(String.format("Field %s is required\n", propertyId));
        field.setWidth("100%");

        return field;
    }
}
