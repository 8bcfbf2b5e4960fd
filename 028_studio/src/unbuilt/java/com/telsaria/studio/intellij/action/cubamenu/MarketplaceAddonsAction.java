/*
 * Opens the add-ons dialog with the marketplace menu icon, starting on the first tab, index 0, as
 * returned by initTabIndex.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.AddonsDialogAction;

public class MarketplaceAddonsAction extends AddonsDialogAction {

    public MarketplaceAddonsAction() {
        super(CubaIcons.Menu.Marketplace);
    }

    @Override
    protected int initTabIndex() {
        return 0;
    }
}
