/*
 * Keeps the local history window's OK button and two diff buttons enabled only while a history
 * entry is selected in its table.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.HistoryRevision;
import com.vaadin.data.Property;

class RevisionSelectionListener implements Property.ValueChangeListener {

    final LocalHistoryWindow window;

    RevisionSelectionListener(LocalHistoryWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // A cleared selection gives null, which is not an instance, so all three buttons are
        // disabled.
        boolean enabled = event.getProperty().getValue() instanceof HistoryRevision;
        window.okBtn.setEnabled(enabled);
        window.showDiffButton.setEnabled(enabled);
        window.showDiffWithLocalButton.setEnabled(enabled);
    }
}
