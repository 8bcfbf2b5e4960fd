/*
 * Listens to the "mappedBy" selector of an attribute form and records the selected value on the
 * new attribute. When the special inverse-attribute hint is chosen for a many-to-one, one-to-one
 * or many-to-many relation, it builds a matching inverse attribute on the related entity. It then
 * shows that attribute in a modal AttributeCreateWindow with the relation-defining fields locked.
 * An InverseAttributeCloseListener attached to that window adds the result to the related entity
 * and writes the chosen name back into "mappedBy".
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.backend.entity.DbMetadataService;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

class CardinalityChangeListener2 implements Property.ValueChangeListener {
    final FormFieldFactory factory;

    CardinalityChangeListener2(FormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        // The selector value is either an existing attribute name or the inverse hint sentinel.
        String mappedBy = (String) valueChangeEvent.getProperty().getValue();
        Object attributeCardinality = factory.panel.attributeItem.getItemProperty("cardinality").getValue();
        if (Objects.equals(AttributePropertiesPanel.inverseAttributeHint, mappedBy)) {
            // One-to-many is left out, so choosing the hint for it opens no window and only stores
            // the value below.
            if (attributeCardinality == Cardinality.MANY_TO_ONE
                    || attributeCardinality == Cardinality.ONE_TO_ONE
                    || (attributeCardinality == Cardinality.MANY_TO_MANY)) {

                AttributeType attributeType = (AttributeType) ((AbstractSelect) factory.panel.attributeForm.getField("type")).getValue();
                // A bidirectional mapping needs an entity on the other side, so a plain datatype
                // is rejected with an exception.
                if (!(attributeType instanceof EntityModel)) {
                    throw new IllegalStateException("Related datatype for bidirectional mapping should be instance of Entity class");
                }

                EntityModel relatedEntity = ((EntityModel) attributeType);
                // The inverse attribute is named after this entity: class "Order" gives "order",
                // and for many-to-many it is turned into a collection name.
                String refName = decapitalize(factory.panel.entity.getClassName());
                if (attributeCardinality == Cardinality.MANY_TO_MANY) {
                    refName = CaptionFormatter.toCollectionName(refName, factory.panel.project);
                }
                MappingType mappingType = MappingType.ASSOCIATION;

                Cardinality inverseCardinality;
                boolean ownerValue;
                // The inverse side mirrors this one. Many-to-one becomes one-to-many and never
                // owns the relation. One-to-one and many-to-many keep their cardinality and take
                // the opposite of this attribute's "owner" flag, so exactly one side owns.
                if (attributeCardinality == Cardinality.MANY_TO_ONE) {
                    inverseCardinality = Cardinality.ONE_TO_MANY;
                    ownerValue = false;
                } else if (attributeCardinality == Cardinality.ONE_TO_ONE) {
                    inverseCardinality = Cardinality.ONE_TO_ONE;
                    ownerValue = !(Boolean) factory.panel.attributeItem.getItemProperty("owner").getValue();
                } else {
                    inverseCardinality = Cardinality.MANY_TO_MANY;
                    ownerValue = !(Boolean) factory.panel.attributeItem.getItemProperty("owner").getValue();
                }

                // The column name is computed for the inverse attribute, whose type is this
                // panel's entity, using the mirrored cardinality and ownership.
                String columnName = DbMetadataService.createColumnName(
                        refName,
                        mappingType,
                        inverseCardinality,
                        factory.panel.entity,
                        ownerValue,
                        factory.panel.project);
                Attribute inverseAttribute = new Attribute(refName, factory.panel.entity, mappingType, columnName, inverseCardinality);
                inverseAttribute.setOwner(ownerValue);
                // Only an owning many-to-many side gets an empty join table to fill in.
                if (attributeCardinality == Cardinality.MANY_TO_MANY && ownerValue) {
                    inverseAttribute.setJoinTable(new JoinTable());
                }
                // With a composite key on this entity, the inverse attribute needs join columns
                // for each key part.
                if (factory.panel.entity.getCompKeyType() != null) {
                    inverseAttribute.setJoinColumns(factory.panel.getJoinColumns(inverseAttribute, factory.panel.entity));
                }
                String caption = factory.panel.messages.getMessage("AttributePropertiesPanel.createMappedAttribute");
                AttributeCreateWindow inverseAttributeCreateWindow = new AttributeCreateWindow(factory.panel.app,
                        factory.panel.project,
                        factory.panel.messages,
                        factory.panel.backend,
                        factory.panel.uiContext,
                        factory.panel.dataProvider,
                        relatedEntity,
                        inverseAttribute,
                        caption,
                        true,
                        factory.panel.entities,
                        factory.panel.siblingAttributes);
                // Mapping type, cardinality and type are fixed by the relation being mirrored, so
                // the user may only edit the rest.
                inverseAttributeCreateWindow.setFieldsReadOnly(
                        Arrays.asList("mappingType", "cardinality", "type"), true);
                // For one-to-one and many-to-many, ownership was derived above and must stay the
                // opposite of this side.
                if (attributeCardinality == Cardinality.MANY_TO_MANY || attributeCardinality == Cardinality.ONE_TO_ONE) {
                    inverseAttributeCreateWindow.setFieldReadOnly("owner", true);
                }
                inverseAttributeCreateWindow.addCloseListener(new InverseAttributeCloseListener(factory.panel, factory.panel.entity, relatedEntity));

                UI currentUI = factory.panel.getUI();
                // For a self-reference, the new attribute lands on the entity being edited. The
                // window therefore also gets every close listener the current UI has registered
                // for window close events, so those listeners run too.
                if (factory.panel.entity.getFqn().equals(relatedEntity.getFqn()) && currentUI != null) {
                    Collection<Window.CloseListener> listeners =
                            (Collection<Window.CloseListener>) (Collection) currentUI.getListeners(Window.CloseEvent.class);
                    for (Window.CloseListener listener : listeners) {
                        inverseAttributeCreateWindow.addCloseListener(listener);
                    }
                }
                // The window opens in create mode and is modal, so the user finishes or cancels it
                // before returning to this form.
                inverseAttributeCreateWindow.setEditMode(false);
                inverseAttributeCreateWindow.setModal(true);
                factory.panel.app.addWindow(inverseAttributeCreateWindow);
                inverseAttributeCreateWindow.focus();
            }
        }
        // Any non-null selection is stored, including the hint itself. A cleared selection leaves
        // the previous mappedBy untouched.
        if (mappedBy != null) {
            factory.panel.newAttribute.setMappedBy(mappedBy);
        }
    }

    /**
     * Lowercases only the first character. For a string of one character or less, the whole string
     * is lowercased: "A" gives "a", and "" stays "".
     */
    private String decapitalize(String string) {
        return string.length() > 1 ? Character.toLowerCase(string.charAt(0)) + string.substring(1)
                : string.toLowerCase();
    }
}
