/*
 * Keeps the attribute's join columns in step with the form. They are generated only when the type
 * is an entity with a composite key, the mapping is association or composition, and the
 * cardinality is many-to-one or one-to-one. Each failed check clears the list, so columns from an
 * earlier state are dropped.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class JoinColumnsAction implements PropertyAction {
    private final AttributePropertiesPanel panel;
    private final AttributeForm props;
    private final EntityAttributeBean attributeItem;

    public JoinColumnsAction(AttributePropertiesPanel panel, AttributeForm props, EntityAttributeBean attributeItem) {
        this.panel = panel;
        this.props = props;
        this.attributeItem = attributeItem;
    }

    @Override
    public void fire(String propertyName) {
        Datatype dt = (Datatype) props.getPropertyValue("type");
        // A missing type also fails instanceof, so it clears the columns too.
        if (!(dt instanceof Entity) || ((Entity) dt).getCompKeyType() == null) {
            attributeItem.getJoinColumns().clear();
            return;
        }

        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) props.getPropertyValue("mappingType");
        if (mappingType != EntityAttribute.MappingType.ASSOCIATION && mappingType != EntityAttribute.MappingType.COMPOSITION) {
            attributeItem.getJoinColumns().clear();
            return;
        }

        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) props.getPropertyValue("cardinality");
        if (cardinality != EntityAttribute.Cardinality.MANY_TO_ONE && cardinality != EntityAttribute.Cardinality.ONE_TO_ONE) {
            attributeItem.getJoinColumns().clear();
            return;
        }

        // Replaces the list rather than adding to it; the panel builds the columns from the
        // attribute and the target entity.
        attributeItem.setJoinColumns(panel.generateJoinColumns(attributeItem.getItem(), (Entity) dt));
    }
}
