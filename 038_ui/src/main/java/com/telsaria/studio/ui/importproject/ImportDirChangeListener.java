/*
 * Forwards every value change of the property it is registered on to the window's updateOkButton,
 * so the OK button state is recomputed after each change.
 */
package com.telsaria.studio.ui.importproject;

import com.telsaria.studio.ui.pm.ImportProjectWindow;
import com.vaadin.data.Property;

public class ImportDirChangeListener implements Property.ValueChangeListener {

    final ImportProjectWindow window;

    public ImportDirChangeListener(ImportProjectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        window.updateOkButton();
    }
}
