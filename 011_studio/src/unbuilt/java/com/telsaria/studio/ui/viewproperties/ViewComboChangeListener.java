/*
 * Applies the view chosen in the detail panel's combo box to the edited property. It then tells
 * the owning panel, passing the old and the new view.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.common.model.View;
import com.vaadin.data.Property;

class ViewComboChangeListener implements Property.ValueChangeListener {

    final PropertyFieldFactory factory;

    ViewComboChangeListener(PropertyFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        View oldView = factory.panel.view;
        View newView = (View) event.getProperty().getValue();
        // The button shows only on an editable panel whose view is named "_minimal". This runs
        // before the same-view check, so the button updates even when the view is unchanged.
        factory.panel.instanceNameButton.setVisible(!factory.panel.readOnly && newView != null
                && "_minimal".equals(newView.getName()));
        // This is an identity check: the same view object causes no writes and no notification.
        if (oldView == newView)
            return;

        factory.panel.view = newView;
        factory.panel.property.setView(newView);
        factory.panel.property.setViewName(newView != null ? newView.getName() : null);
        // The owner is notified only after the property already holds the new view and its name.
        factory.panel.owner.onTreeChanged(factory.panel.property, oldView, newView);
    }
}
