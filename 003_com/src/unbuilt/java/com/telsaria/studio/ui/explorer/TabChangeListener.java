package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.vaadin.ui.TabSheet;

/**
 * Forwards user tab selections on the entity design page to switchPage.
 */
class TabChangeListener implements TabSheet.SelectedTabChangeListener {
    final EntityDesignPage editor;

    TabChangeListener(EntityDesignPage editor) {
        this.editor = editor;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        // Skipped while editor.switchingTab is set, so tab changes made during a switch do not
        // call switchPage again.
        if (!editor.switchingTab) {
            EntityEditorComponent tab = (EntityEditorComponent) event.getTabSheet().getSelectedTab();
            editor.switchPage(tab);
        }
    }
}
