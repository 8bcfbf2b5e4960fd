/*
 * Handles a request to navigate to a code member: it selects the page's controller tab and then
 * moves that tab's code editor to the given member.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.MemberContext;
import com.telsaria.studio.ui.NavigationListener;

class ControllerNavigator implements NavigationListener {
    final ScreenDesignPage page;

    ControllerNavigator(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void navigate(MemberContext memberContext) {
        // navigate to members
        page.tabSheet.setSelectedTab(page.controllerPage);
        page.controllerPage.getCodeEditor().navigateTo(memberContext);
    }
}
