/*
 * Shows or hides the "unique" field of the attribute panel from the current mapping type,
 * cardinality and owner flag; the name of the property that fired is not used.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttribute;

class UpdateUniqueVisibleAction implements PropertyAction {

    final AttributePropertiesPanel panel;

    UpdateUniqueVisibleAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String propertyName) {
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) panel.props.getPropertyValue(
                "mappingType");
        EntityAttribute.Cardinality cardinality =
                (EntityAttribute.Cardinality) panel.props.getPropertyValue("cardinality");
        // A missing or non-Boolean owner value counts as false.
        boolean owner = Boolean.TRUE.equals(panel.props.getPropertyValue("owner"));
        // DATATYPE and ENUM always show the field; ASSOCIATION or COMPOSITION show it only for a
        // non-null single-valued cardinality, and for ONE_TO_ONE only on the owning side. Example:
        // ASSOCIATION, ONE_TO_ONE, owner false falls to the else branch; a null cardinality does
        // too.
        if (EntityAttribute.MappingType.DATATYPE == mappingType
                || EntityAttribute.MappingType.ENUM == mappingType
                || ((EntityAttribute.MappingType.ASSOCIATION == mappingType
                || EntityAttribute.MappingType.COMPOSITION == mappingType)
                && cardinality != null
                && !cardinality.isMany()
                && (cardinality != EntityAttribute.Cardinality.ONE_TO_ONE || owner))) {
            panel.props.setVisibleField("unique", true);
        } else {
            // The value is cleared before the field is hidden, so a hidden "unique" never stays
            // true.
            panel.props.setPropertyValue("unique", false);
            panel.props.setVisibleField("unique", false);
        }
    }
}
