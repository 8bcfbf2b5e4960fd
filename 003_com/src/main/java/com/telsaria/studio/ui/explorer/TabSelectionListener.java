/*
 * Navigator that first selects the entity source panel in the editor's tab sheet and then passes
 * the context to that panel's own navigator.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.CodeNavigator;

class TabSelectionListener implements CodeNavigator {

    final EntityDesignPage editor;

    TabSelectionListener(EntityDesignPage editor) {
        this.editor = editor;
    }

    @Override
    public void navigate(Context context) {
        editor.getTabSheet().setSelectedTab(editor.entitySourcePanel);
        editor.entitySourcePanel.getCodeNavigator().navigate(context);
    }
}
