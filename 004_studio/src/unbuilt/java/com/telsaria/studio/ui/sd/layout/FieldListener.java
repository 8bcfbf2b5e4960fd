/*
 * Applies a value entered in a property field to the edited component through the change manager.
 * For screens that extend another, it then recomputes inheritance and refreshes the field's
 * inherited/modified style, and it marks the layout editor dirty. A PropertyValueException from
 * the write is shown as an error on the field instead.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.errors.PropertyValueException;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.data.Property;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.UserError;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Field;

class FieldListener implements Property.ValueChangeListener {
    private final ComponentProperty property;
    private final Field field;
    final TabularPropertiesEditor editor;

    public FieldListener(TabularPropertiesEditor editor, ComponentProperty property, Field field) {
        this.editor = editor;
        this.property = property;
        this.field = field;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        try {
            Object value = event.getProperty().getValue();
            // The value is recorded before the write, so oldValueMap holds the entered value even
            // when the write is rejected.
            this.editor.oldValueMap.put(property, value);
            // Clears any earlier error so that a valid value removes the mark.
            setFieldError(null);
            editor.changeManager.setComponentProperty(editor.component, property, value);
            if (editor.tools.isScreenExtends()) {
                editor.inheritanceManager.updateInheritance(editor.tools.getAncestorModel(), editor.tools.getRootComponent());
                editor.updateFieldInheritanceStyle(field, property);
            }
            editor.tools.getLayoutEditor().markAsDirty();
        } catch (PropertyValueException e) {
            setFieldError(new UserError(e.getMessage()));
        }
    }

    private void setFieldError(ErrorMessage error) {
        if (field instanceof AbstractComponent) {
            ((AbstractComponent) field).setComponentError(error);
        }
    }
}
