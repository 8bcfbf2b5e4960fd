/*
 * Shows or hides the lookupType field according to the chosen cardinality and mapping type.
 * Nothing changes if lookupType, cardinality or mappingType is missing from the form, or if
 * platform_6_4_plus is false for the project's base projects group.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class LookupEnabledUpdater implements PropertyChangeHandler {
    final AttributePropertiesPanel panel;

    LookupEnabledUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        Field lookupType = panel.props.getField("lookupType");
        Field cardinality = panel.props.getField("cardinality");
        Field mappingType = panel.props.getField("mappingType");

        if (lookupType == null || cardinality == null
                || mappingType == null
                || !BaseProjectVersions.platform_6_4_plus(panel.project.getBaseProjectsGroup())) {
            return;
        }

        EntityAttribute.Cardinality card = (EntityAttribute.Cardinality) cardinality.getValue();

        // The field is visible for MANY_TO_ONE, and for ONE_TO_ONE unless the mapping is
        // COMPOSITION. ONE_TO_ONE with COMPOSITION, ONE_TO_MANY, MANY_TO_MANY and a null
        // cardinality all hide it.
        panel.props.setVisibleField(lookupType,
                (
                        card == EntityAttribute.Cardinality.ONE_TO_ONE
                                && mappingType.getValue() != EntityAttribute.MappingType.COMPOSITION
                )
                        || card == EntityAttribute.Cardinality.MANY_TO_ONE
        );
    }
}
