/*
 * Forwards every change of the accordion's selected tab to fireNavigatorSelection, ignoring the
 * event's details, so each selection posts a help-context event.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.TabSheet.SelectedTabChangeEvent;
import com.vaadin.ui.TabSheet.SelectedTabChangeListener;

class TabSelectionForwarder implements SelectedTabChangeListener {
    final NavigatorLayout navigator;

    TabSelectionForwarder(NavigatorLayout navigator) {
        this.navigator = navigator;
    }

    @Override
    public void selectedTabChange(SelectedTabChangeEvent event) {
        navigator.fireNavigatorSelection();
    }
}
