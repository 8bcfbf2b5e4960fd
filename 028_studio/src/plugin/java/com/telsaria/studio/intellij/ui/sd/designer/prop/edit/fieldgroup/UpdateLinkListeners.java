/*
 * Property-change listener on the link check box. It shows linkScreen, linkInvoke and
 * linkScreenOpenType when link is on, and hides them and clears their text when it is off.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.intellij.ui.TextAccessor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import static com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup.FieldGroupEditor.LINK_INVOKE;
import static com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup.FieldGroupEditor.LINK_SCREEN;
import static com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup.FieldGroupEditor.LINK_SCREEN_OPEN_TYPE;
import static java.util.Arrays.asList;

class UpdateLinkListeners implements PropertyChangeListener {

    final FieldFormFieldFactory factory;

    UpdateLinkListeners(FieldFormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Unboxing requires a non-null Boolean as the new value.
        boolean isLinkable = ((boolean) e.getNewValue());

        for (String prop : asList(LINK_SCREEN, LINK_INVOKE, LINK_SCREEN_OPEN_TYPE)) {
            JComponent field = factory.form.getField(prop);
            // Fields that are not a TextAccessor are neither cleared nor hidden.
            if (!(field instanceof TextAccessor)) continue;

            if (!isLinkable) {
                ((TextAccessor) field).setText(null);
            }
            factory.form.setVisibleField(prop, isLinkable);
        }
    }
}
