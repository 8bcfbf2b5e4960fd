/*
 * Enables the lookupType field only for relations where a lookup applies.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.backend.projects.ProjectGroups;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class LookupTypeUpdater implements PropertyListener {

    final AttributePropertiesPanel panel;

    LookupTypeUpdater(AttributePropertiesPanel parent) {
        this.panel = parent;
    }

    @Override
    public void propertyChanged(Property property) {
        Field lookupType = panel.attributeForm.getField("lookupType");
        Field cardinality = panel.attributeForm.getField("cardinality");
        Field mappingType = panel.attributeForm.getField("mappingType");
        // Nothing changes when any of the three fields is missing from the form or the project's
        // base group is unsupported. In that case the field keeps its enabled state.
        if (lookupType != null && cardinality != null && mappingType != null && ProjectGroups.isSupported(panel.project.getBaseProjectsGroup())) {
            Cardinality card = (Cardinality) cardinality.getValue();
            // && binds tighter than ||, so the MAPPED_BY test applies only to MANY_TO_ONE. A
            // ONE_TO_MANY relation always gets lookupType enabled.
            panel.attributeForm.setFieldEnabled(lookupType, card == Cardinality.MANY_TO_ONE && mappingType.getValue() != MappingType.MAPPED_BY || card == Cardinality.ONE_TO_MANY);
        }
    }
}
