/*
 * Reacts to a cardinality change. For entity-typed attributes with MANY_TO_ONE or ONE_TO_ONE it
 * refreshes the column field, and it always refreshes the on-delete-inverse field from the current
 * type.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute.Cardinality;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class TypeChangeListener implements PropertyChangeHandler {

    final AttributePropertiesPanel editor;

    TypeChangeListener(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        // The changed property's value is treated as the cardinality, while the type is read from
        // the editor's item.
        Cardinality cardinality = (Cardinality) property.getValue();
        Object type = editor.props.getItemProperty("type").getValue();

        if (type instanceof Entity) {
            if (cardinality == Cardinality.MANY_TO_ONE ||
                    cardinality == Cardinality.ONE_TO_ONE) {
                editor.updateVisibleColumnField(
                        (Entity) type,
                        editor.props
                );
            }
        }

        // This runs for every cardinality and type, so the type value must be a Datatype or null,
        // or the cast fails.
        editor.changeOnDeleteInverseField((Datatype) type);
    }
}
