/*
 * Reacts to a new selection in the view combo box that ViewFieldFactory builds. It refreshes the
 * minimal-view warning every time, then, only when the selected object actually changed, stores
 * the new view on the editor and its entity item and passes the old and new views to the property
 * manager.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.View;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

class ViewChangeListener implements ValueChangeListener {

    final ViewFieldFactory factory;

    ViewChangeListener(ViewFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        View oldView = factory.editor.view;
        View newView = (View)event.getProperty().getValue();
        factory.editor.minimalWarning.setVisible(!factory.editor.readOnly && newView != null
                && "_minimal".equals(newView.getName()));
        // Compared by reference, so selecting the same object again skips the updates below, but
        // the warning above is still refreshed.
        if (oldView == newView)
            return;

        factory.editor.view = newView;
        factory.editor.entityItem.setView(newView);
        // A cleared selection stores a null name rather than dereferencing the null view.
        factory.editor.entityItem.setViewName(newView != null ? newView.getName() : null);
        factory.editor.propertyManager.updateProperty(factory.editor.entityItem, oldView, newView);
    }
}
