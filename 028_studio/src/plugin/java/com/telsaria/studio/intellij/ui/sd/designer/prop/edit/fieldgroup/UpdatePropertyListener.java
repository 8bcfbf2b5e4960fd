/*
 * Property-change listener on a field's property that hands the new attribute name and the
 * factory's form to updateDynamicProperties, which shows the options that suit that attribute's
 * type.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class UpdatePropertyListener implements PropertyChangeListener {

    final FieldFormFieldFactory factory;

    UpdatePropertyListener(FieldFormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String property = ((String) e.getNewValue());
        factory.editor.updateDynamicProperties(factory.form, property);
    }
}
