package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

/**
 * Regenerates the column name from the attribute name, mapping type, cardinality, type and owner
 * flag.
 */
class AttributePropertiesPanel$ColumnNameGenerateAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$ColumnNameGenerateAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    public void fire(Property property) {
        // Transient attributes get no column. Imported entities keep their column names unless the
        // attribute is new in source.
        if (!this.panel.isTransientField() && (!this.panel.entity.isImported() || this.panel.isNewAttrInSource())) {
            String name = (String) this.panel.props.getField("name").getValue();
            EntityAttribute$MappingType mappingType = (EntityAttribute$MappingType) this.panel.props.getField("mappingType").getValue();
            EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality) this.panel.props.getField("cardinality").getValue();
            Datatype type = (Datatype) this.panel.props.getField("type").getValue();
            // A null owner value counts as false.
            boolean owner = Boolean.TRUE.equals(this.panel.props.getField("owner").getValue());
            // Overwrites any column name entered earlier.
            FormHelper.setPropertyValue(this.panel.props.getField("column"),
                    EntityDesignHelper.generateAttributeColumnName(name, mappingType, cardinality, type, owner));
        }
    }
}
