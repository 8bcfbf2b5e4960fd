package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.ed.EntityDesignPanel;
import com.vaadin.ui.TabSheet;

/**
 * Forwards user tab selections on the entity design page to switchPage.
 */
public class TabChangeListener implements TabSheet.SelectedTabChangeListener {
    final EntityDesignPage editor;

    public TabChangeListener(EntityDesignPage editor) {
        this.editor = editor;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        // Skipped while editor.disableTabListener is set, so tab changes made during a switch do not
        // call switchPage again.
        if (!editor.disableTabListener) {
            EntityDesignPanel tab = (EntityDesignPanel) event.getTabSheet().getSelectedTab();
            editor.activatePanel(tab);
        }
    }
}
