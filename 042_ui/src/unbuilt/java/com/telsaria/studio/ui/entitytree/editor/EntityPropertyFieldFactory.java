/*
 * Builds the form field for each entity property. It starts from Vaadin's default field, then for
 * chosen property ids replaces it with a combo box or custom field, or adds validators and
 * value-change listeners that route edits back to the shared EntityEditor presenter. Listeners for
 * parent, inheritance, discriminator and mapped-superclass changes receive this factory so they
 * can reach the presenter and its form. Every returned field is immediate, has no caption and is
 * full width.
 */
package com.telsaria.studio.ui.entitytree.editor;

import com.telsaria.studio.backend.entity.DatabaseSupport;
import com.telsaria.studio.common.model.DataStores;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DiscriminatorType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.ui.common.NameField;
import com.telsaria.studio.ui.entitytree.LengthValidator;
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
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

class EntityPropertyFieldFactory extends DefaultFieldFactory {

    /**
     * The editor whose entity, project, messages and form every branch reads; it is shared with
     * each listener created here.
     */
    final EntityEditor presenter;

    EntityPropertyFieldFactory(EntityEditor presenter) {
        this.presenter = presenter;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        Field field = super.createField(item, propertyId, uiContext);

        // The required flag is set only on the default field; branches below that build a new
        // field do not inherit it, so a replacement is optional unless it sets the flag again, as
        // the parent combo does.
        if (!(field instanceof CheckBox))
            field.setRequired(true);

        if (field instanceof AbstractTextField) {
            field.addValueChangeListener(new FieldChangeListener(presenter));
        }

        if ("parent".equals(propertyId)) {
            Set<Entity> currentEntities = Collections.singleton(presenter.entity);
            List<Entity> items = EntityEditor.getParentEntities(presenter, currentEntities);

            field = new ComboBox(presenter.messages.getMessage("EntityPropertiesPanel.parent"), items);
            ((ComboBox) field).setFilteringMode(FilteringMode.CONTAINS);
            // A mapped superclass may have no parent, so only other entities get a parent combo
            // without an empty choice and with the required flag.
            if (!presenter.entity.isMappedSuperclass()) {
                ((ComboBox) field).setNullSelectionAllowed(false);
                field.setRequired(true);
            }
            field.addValueChangeListener(new ParentEntityChangeListener(this, item));

        } else if ("discriminator".equals(propertyId)) {
            field.addValidator(new DiscriminatorValidator(presenter, item));
        } else if ("className".equals(propertyId)) {
            field = new ClassNameField(presenter, field);
        } else if ("name".equals(propertyId)) {
            // Any FieldChangeListener added above went to the discarded default field, so one is
            // registered again on the new name field.
            field = new NameField("Name", new EntityNameClickHandler(this, item));
            ((NameField) field).setButtonVisible(true);
            ((NameField) field).setCaptionVisible(false);
            field.setId("EntityName");
            field.addValueChangeListener(new FieldChangeListener(presenter));

        } else if ("dataStore".equals(propertyId)) {
            List items;

            // Non-persistent entities are offered only non-persistent data stores, and persistent
            // ones only persistent stores; when a store is required, the empty choice is removed.
            if (DatabaseSupport.isNonPersistent(presenter.entity)) {
                items = DataStores.getNonPersistentDataStores(presenter.project);
            } else {
                items = DataStores.getPersistentDataStores(presenter.project);
            }
            field = new ComboBox(presenter.messages.getMessage("EntityPropertiesPanel.dataSource"), items);
            ((ComboBox) field).setTextInputAllowed(false);
            if (DatabaseSupport.isDataStoreRequired(presenter.entity)) {
                ((ComboBox) field).setNullSelectionAllowed(false);
            }

            field.addValueChangeListener(new DataStoreChangeListener(presenter));
        } else if ("packageName".equals(propertyId)) {
            field.setReadOnly(true);
        } else if ("table".equals(propertyId)) {
            DbType dbType = presenter.project.getMainDbProperties().getType();

            // Limits the table name length by the main database type: 30 characters on Oracle, 63
            // on Postgres, and no length check for any other type.
            if (dbType == DbType.ORACLE) {
                field.addValidator(new LengthValidator(30));
            } else if (dbType == DbType.POSTGRES) {
                field.addValidator(new LengthValidator(63));
            }

            field.addValueChangeListener(new TableChangeListener(presenter));

        } else if ("discriminatorType".equals(propertyId)) {
            field = new ComboBox(presenter.messages.getMessage("EntityPropertiesPanel.discriminatorType"),
                    Arrays.asList(DiscriminatorType.values()));
            ((ComboBox) field).setTextInputAllowed(false);

            field.addValueChangeListener(new DiscriminatorChangeListener(this));
        } else if ("discriminatorColumnName".equals(propertyId)) {
            field = new TextField(presenter.messages.getMessage("EntityPropertiesPanel.discriminatorColumnName"));
            ((TextField) field).setInputPrompt("DTYPE");

        } else if ("inheritanceType".equals(propertyId)) {
            field = new ComboBox(presenter.messages.getMessage("EntityPropertiesPanel.inheritanceType"), Arrays.asList(InheritanceType.values()));
            ((ComboBox) field).setTextInputAllowed(false);

            field.addValueChangeListener(new InheritanceTypeChangeListener(this));
            ((ComboBox) field).setImmediate(true);

            ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        } else if ("primaryKeyJoinColumnName".equals(propertyId)) {
            // the default field is kept
        } else if ("primaryKeyReferencedColumnName".equals(propertyId)) {
            // With no edited entity the parent is null, and getReferencedColumns receives null.
            Entity parentEntity = presenter.entity != null ? presenter.entity.getParent() : null;
            List items = EntityEditor.getReferencedColumns(presenter, parentEntity);

            field = new ComboBox(presenter.messages.getMessage("EntityPropertiesPanel.primaryKeyReferencedColumnName"), items);

        } else if ("mappedSuperclass".equals(propertyId)) {
            field.addValueChangeListener(new MappedSuperclassChangeListener(this));
        } else if ("softDelete".equals(propertyId)) {
            field.addValueChangeListener(new SoftDeleteChangeListener(presenter));
        }

        // Immediate mode sends each change to the server at once, so the listeners attached above
        // run on every edit and not only on commit.
        if (field instanceof AbstractField) {
            ((AbstractField) field).setImmediate(true);
        }

        // Shows a null value as an empty string instead of the text "null".
        if (field instanceof AbstractTextField) {
            ((AbstractTextField) field).setNullRepresentation(StringUtils.EMPTY);
        }

        // The caption is cleared on every field, including the captions passed to the combo box
        // constructors above; the required error uses the raw property id, for example "Field
        // table is required" followed by a newline.
        field.setCaption(null);
        field.setRequiredError(String.format("Field %s is required\n", propertyId));
        field.setWidth("100%");

        return field;
    }
}
