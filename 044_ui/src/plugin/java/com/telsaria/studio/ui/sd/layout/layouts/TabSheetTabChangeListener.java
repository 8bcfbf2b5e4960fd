/*
 * Makes the newly selected tab of a tab sheet the active component in the current screen layout
 * designer.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.vaadin.ui.TabSheet;

class TabSheetTabChangeListener implements TabSheet.SelectedTabChangeListener {

    final EditableTabSheet sheet;

    TabSheetTabChangeListener(EditableTabSheet tabSheet) {
        this.sheet = tabSheet;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {

        ScreenLayoutDesigner designer = ScreenLayoutDesigner.getCurrent();
        // When no designer is current, the tab change does nothing.
        if (designer != null) {
            designer.getEditorTools().setActiveComponent(event.getTabSheet().getSelectedTab());
        }
    }
}
