/*
 * Maps each card key to the component shown for it. prepare passes the key through unchanged, and
 * create builds the component by asking the shared AppComponentsUiManager for the matching tab
 * panel, search scroll pane or details panel. A key is either an Integer tab index or a Pair of a
 * descriptor and the tab to go back to.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.intellij.openapi.util.Pair;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The add-ons dialog's cards: a tab index gives its tab (Marketplace, Installed, Updates) or its
 * search results; a (descriptor, back tab) pair gives the add-on's details.
 */
class AppComponentCardPanel extends com.intellij.ui.CardLayoutPanel<Object, Object, JComponent> {
    private final AppComponentsUiManager myUiManager;

    AppComponentCardPanel(@NotNull AppComponentsUiManager uiManager) {
        myUiManager = uiManager;
    }

    @Override
    protected Object prepare(Object key) {
        // The key is its own value, so create receives exactly the Integer or Pair that the caller
        // passed in.
        return key;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected JComponent create(Object key) {
        // Pairs must be checked first because the switch below casts the key to Integer, and that
        // cast would throw for a Pair.
        if (key instanceof Pair) {
            return myUiManager.createComponentDetailsPanel((Pair<AppComponentDescriptor, Integer>) key);
        }
        switch ((Integer) key) {
            case AppComponentsUiManager.MARKETPLACE_TAB:
                return myUiManager.createMarketplacePanel();
            case AppComponentsUiManager.INSTALLED_TAB:
                return myUiManager.createInstalledPanel();
            case AppComponentsUiManager.UPDATES_TAB:
                return myUiManager.createUpdatesPanel();
            case AppComponentsUiManager.MARKETPLACE_SEARCH_TAB:
                return myUiManager.myMarketplaceSearchPanel.createScrollPane();
            case AppComponentsUiManager.INSTALLED_SEARCH_TAB:
                return myUiManager.myInstalledSearchPanel.createScrollPane();
            // Any integer not matched above, the updates search tab included, falls through to the
            // updates search panel.
            default:
                return myUiManager.myUpdatesSearchPanel.createScrollPane();
        }
    }
}
