/*
 * Makes the newly selected accordion tab the active component in the current screen layout
 * designer.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.vaadin.ui.TabSheet;

class AccordionTabChangeListener implements TabSheet.SelectedTabChangeListener {

    final EditableAccordion accordion;

    AccordionTabChangeListener(EditableAccordion accordion) {
        this.accordion = accordion;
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
