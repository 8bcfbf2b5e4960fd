package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.NavigationContext;
import com.telsaria.studio.ui.NavigationListener;

class TabSelectionListener implements NavigationListener {

    final EntityDesignPage editor;

    TabSelectionListener(EntityDesignPage editor) {
        this.editor = editor;
    }

    @Override
    public void navigate(NavigationContext context) {
        // Switches to the source tab first, then hands the navigation context to that tab's root
        // layout.
        editor.tabSheet.setSelectedTab(editor.sourceTab);
        editor.sourceTab.getRootLayout().navigate(context);
    }
}
