package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.NavigationContext;
import com.telsaria.studio.ui.NavigationListener;

class ControllerNavigator implements NavigationListener {
    final ScreenDesignPage page;

    ControllerNavigator(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void navigate(NavigationContext context) {
        // This goes through switchPart, which keeps the previous tab when its commit fails.
        page.tabSheet.setSelectedTab(page.controllerPanel);
        page.controllerPanel.createView().a(context);
    }
}
