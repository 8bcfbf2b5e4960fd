/*
 * Shows or hides the unique checkbox based on the current mapping type, cardinality and owner
 * values each time a watched property changes. When the checkbox is hidden it is also set to
 * false, so an invisible unique flag does not stay on.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class UniqueFieldListener implements PropertyChangeHandler {

    final AttributePropertiesPanel editor;

    UniqueFieldListener(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) editor.props.getField("mappingType").getValue();
        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) editor.props.getField("cardinality").getValue();
        boolean isOwner = Boolean.TRUE.equals(editor.props.getField("owner").getValue());

        Field uniqueField = editor.props.getField("unique");
        // Unique is offered for datatype and enum attributes. It is also offered for associations
        // or compositions whose cardinality is set and not a many kind, where a one-to-one must
        // also be the owning side. For example, a non-owning ONE_TO_ONE association goes to the
        // else branch and loses the flag.
        if (EntityAttribute.MappingType.DATATYPE == mappingType || EntityAttribute.MappingType.ENUM == mappingType
            || (EntityAttribute.MappingType.ASSOCIATION == mappingType || EntityAttribute.MappingType.COMPOSITION == mappingType)
                && (cardinality != null && !cardinality.isMany()) && (cardinality != EntityAttribute.Cardinality.ONE_TO_ONE || isOwner)) {
            editor.props.setVisibleField(uniqueField, true);
        } else {
            FormHelper.setPropertyValue(uniqueField, false);
            editor.props.setVisibleField(uniqueField, false);
        }
    }
}
