package com.telsaria.studio.ui.sd.layout;

import com.vaadin.ui.Field;

/**
 * Edits a property whose value is an object (actions, columns, validators, resources, ...): it is
 * given the current value and the field that shows it, and writes the edited value back into that
 * field, usually from the close listener of its editor window.
 */
public interface ObjectPropertyHandler {

    void editProperty(Object value, Field field);
}
