/*
 * Tab sheet listener that calls postHelpContextChangeEvent on its Navigator whenever the selected
 * tab changes; the event itself is ignored.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.TabSheet;

class NavigatorTabChangeListener implements TabSheet.SelectedTabChangeListener {
    final Navigator view;

    NavigatorTabChangeListener(Navigator view) {
        this.view = view;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        view.postHelpContextChangeEvent();
    }
}
