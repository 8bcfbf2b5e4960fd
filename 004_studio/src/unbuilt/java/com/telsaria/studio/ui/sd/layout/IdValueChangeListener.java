/*
 * Reacts to an id field change. If the old id was the screen's focus component, focus moves to the
 * new id, and then components referring to the old id are updated through the editor.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.data.Property;

class IdValueChangeListener implements Property.ValueChangeListener {
    final ComponentProperty property;
    final TabularPropertiesEditor editor;

    IdValueChangeListener(TabularPropertiesEditor tabularPropertiesEditor, ComponentProperty property) {
        editor = tabularPropertiesEditor;
        this.property = property;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The previous id is read here; createField adds this listener before the FieldListener
        // that overwrites oldValueMap with the new value.
        Object oldValue = editor.oldValueMap.get(property);
        if (oldValue != null
                && oldValue.equals(editor.tools.getScreen().getFocusComponent())) {
            editor.tools.getScreen().setFocusComponent((String) event.getProperty().getValue());
        }
        editor.updateIdDependencies(oldValue, event.getProperty().getValue());
    }
}
