package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property$ValueChangeEvent;
import com.vaadin.data.Property$ValueChangeListener;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window$CloseEvent;
import com.vaadin.ui.Window$CloseListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * Reacts to mappedBy changes. Choosing CREATE_ITEM on a one-to-many, one-to-one or many-to-many
 * attribute opens a modal window to create the inverse attribute on the related entity.
 */
class AttributePropertiesPanel$FormFieldFactory$MappedByValueChangeListener implements Property$ValueChangeListener {
        final AttributePropertiesPanel$FormFieldFactory factory;

        AttributePropertiesPanel$FormFieldFactory$MappedByValueChangeListener(AttributePropertiesPanel$FormFieldFactory factory) {
            this.factory = factory;
        }

        @Override
        public void valueChange(Property$ValueChangeEvent event) {
            String mappedBy = (String) event.getProperty().getValue();

            Object cardinality = factory.panel.attributeItem.getItemProperty("cardinality").getValue();
            // A MANY_TO_ONE or null cardinality never opens the window.
            if (Objects.equals(AttributePropertiesPanel.CREATE_ITEM, mappedBy)
                    && (cardinality == EntityAttribute$Cardinality.ONE_TO_MANY || cardinality == EntityAttribute$Cardinality.ONE_TO_ONE
                    || cardinality == EntityAttribute$Cardinality.MANY_TO_MANY)) {
                // create inverse attribute
                LookupPickerField typeField = (LookupPickerField) factory.panel.props.getField("type");
                Datatype relatedDts = (Datatype) typeField.getValue();
                // A bidirectional mapping needs the type field to hold an Entity. Any other
                // datatype throws.
                if (!(relatedDts instanceof Entity)) {
                    throw new IllegalStateException("Related datatype for bidirectional mapping should be instance of" +
                            " Entity class");
                }
                Entity relatedEntity = (Entity) relatedDts;
                String tableName = factory.panel.entity.getClassName();

                // The inverse name comes from this entity's class name, so "Customer" gives
                // "customer". For many-to-many it is then pluralized.
                String attrName = lowerCaseFirst(tableName);

                if (cardinality == EntityAttribute$Cardinality.MANY_TO_MANY) {
                    attrName = StudioUtils.pluralForm(attrName, factory.panel.project);
                }
                EntityAttribute$MappingType mappingType = EntityAttribute$MappingType.ASSOCIATION;
                EntityAttribute$Cardinality attrCardinality;
                boolean owner;
                // The inverse of one-to-many is many-to-one and never the owner. For one-to-one
                // and many-to-many, the inverse owns the relation exactly when this side does not.
                if (cardinality == EntityAttribute$Cardinality.ONE_TO_MANY) {
                    attrCardinality = EntityAttribute$Cardinality.MANY_TO_ONE;
                    owner = false;
                } else if (cardinality == EntityAttribute$Cardinality.ONE_TO_ONE) {
                    attrCardinality = EntityAttribute$Cardinality.ONE_TO_ONE;
                    owner = !(Boolean) factory.panel.attributeItem.getItemProperty("owner").getValue();
                } else {
                    attrCardinality = EntityAttribute$Cardinality.MANY_TO_MANY;
                    owner = !(Boolean) factory.panel.attributeItem.getItemProperty("owner").getValue();
                }
                String columnName = EntityDesignHelper.generateAttributeColumnName(
                        attrName, mappingType, attrCardinality, factory.panel.entity, owner);
                EntityAttributeModel ownerAttribute = new EntityAttributeModel(
                        attrName, factory.panel.entity, mappingType, columnName, attrCardinality);
                ownerAttribute.setOwner(owner);
                // Only the owning side of a many-to-many relation gets a join table.
                if (cardinality == EntityAttribute$Cardinality.MANY_TO_MANY && owner) {
                    ownerAttribute.setJoinTable(new JoinTable());
                }
                // A composite key on this entity needs explicit join columns.
                if (factory.panel.entity.getCompKeyType() != null) {
                    ownerAttribute.setJoinColumns(factory.panel.generateJoinColumns(ownerAttribute, factory.panel.entity));
                }

                String caption = EntityResourceBundle.message("AttributePropertiesPanel.createMappedAttribute");

                CreateAttributeWindow cw = new CreateAttributeWindow(factory.panel.mainUi, factory.panel.project,
                        factory.panel.messageLoader, relatedEntity, ownerAttribute, caption, true, factory.panel.newAttrs,
                        factory.panel.actualAttrs);
                cw.setAddAttributeToEditedEntityHandler(factory.panel.addAttributeToEditedEntityHandler);

                // Mapping type, cardinality and type are fixed by this side. Owner is also locked
                // for one-to-one and many-to-many, because it was derived from this attribute's
                // owner flag.
                cw.setReadOnly(Arrays.asList("mappingType", "cardinality", "type"), true);
                if (cardinality == EntityAttribute$Cardinality.MANY_TO_MANY || cardinality == EntityAttribute$Cardinality.ONE_TO_ONE) {
                    cw.setReadOnly("owner", true);
                }

                cw.addCloseListener(new AttributePropertiesPanel$InverseAttributeWindowCloseListener(factory.panel,
                        factory.panel.entity, relatedEntity));
                UI ui = factory.panel.getUI();
                // For a relation from an entity to itself, the window close listeners registered
                // on the UI are added to the new window too.
                if (factory.panel.entity.getFqn().equals(relatedEntity.getFqn()) && (ui != null)) {
                    Collection<Window$CloseListener> listeners = (Collection<Window$CloseListener>) (Collection) ui.getListeners(Window$CloseEvent.class);
                    for (Window$CloseListener listener : listeners) {
                        cw.addCloseListener(listener);
                    }
                }

                cw.setCheckInverseAttributeEnabled(false);
                cw.setModal(true);

                factory.panel.mainUi.addWindow(cw);
                cw.focus();
            }

            // Any non-null value is copied to attributePrev, including CREATE_ITEM, and even when
            // no window opened.
            if (mappedBy != null) {
                factory.panel.attributePrev.setMappedBy(mappedBy);
            }
        }

        /**
         * Lowercases only the first character. A name of one character or none is lowercased
         * whole, so "A" gives "a".
         */
        private String lowerCaseFirst(String tableName) {
            return tableName.length() > 1 ? Character.toLowerCase(tableName.charAt(0)) + tableName.substring(1)
                    : tableName.toLowerCase();
        }
    }
