/*
 * Recomputes the edited attribute's join columns after a relevant property change. The panel
 * generates columns only when the type is an entity with a composite key type, the mapping is
 * ASSOCIATION or COMPOSITION, and the cardinality is MANY_TO_ONE or ONE_TO_ONE. In every other
 * case the existing list is cleared.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class JoinColumnsUpdater implements PropertyChangeHandler {
    final AttributePropertiesPanel panel;

    JoinColumnsUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        Datatype type = (Datatype) panel.attributeItem.getItemProperty("type").getValue();
        EntityAttribute attr = panel.attributeItem.getBean();
        // A null type, any non-entity type, and an entity whose getCompKeyType is null all clear
        // the columns.
        if (!(type instanceof Entity) || ((Entity) type).getCompKeyType() == null) {
            attr.getJoinColumns().clear();
            return;
        }

        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType)
                panel.attributeItem.getItemProperty("mappingType").getValue();
        if (mappingType != EntityAttribute.MappingType.ASSOCIATION
                && mappingType != EntityAttribute.MappingType.COMPOSITION) {
            attr.getJoinColumns().clear();
            return;
        }

        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality)
                panel.attributeItem.getItemProperty("cardinality").getValue();
        // For example, ONE_TO_MANY or a null cardinality clears the list even for a composite-key
        // entity.
        if (cardinality != EntityAttribute.Cardinality.MANY_TO_ONE
                && cardinality != EntityAttribute.Cardinality.ONE_TO_ONE) {
            attr.getJoinColumns().clear();
            return;
        }

        // The whole list is replaced with freshly generated columns rather than merged with the
        // old ones.
        attr.setJoinColumns(panel.generateJoinColumns(attr, (Entity) type));
    }
}
