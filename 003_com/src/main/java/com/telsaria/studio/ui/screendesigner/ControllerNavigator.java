/*
 * Routes a navigation request to the controller editor. It first selects that panel's tab on the
 * page, then hands the context to the panel's own code navigator.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.CodeNavigator;

class ControllerNavigator implements CodeNavigator {
    final ScreenDesignPage page;

    ControllerNavigator(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void navigate(Context context) {
        page.getTabSheet().setSelectedTab(page.controllerPanel);
        page.controllerPanel.getCodeNavigator().navigate(context);
    }
}
