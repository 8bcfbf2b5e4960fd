/*
 * On any property change, marks the form's layout as dirty so Vaadin repaints it on the client in
 * the next response.
 */
package com.telsaria.studio.ui.sd.props;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class DirtyLayoutListener implements PropertyChangeHandler {
    final ScreenPropertiesPanel screenEditor;

    DirtyLayoutListener(ScreenPropertiesPanel screenEditor) {
        this.screenEditor = screenEditor;
    }

    @Override
    public void onValueChange(Property property) {
        screenEditor.form.getLayout().markAsDirty();
    }
}
