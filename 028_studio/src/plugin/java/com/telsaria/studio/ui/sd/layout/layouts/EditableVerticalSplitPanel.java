/*
 * Vertical drag-and-drop split panel for the designer that starts at 200 by 200 pixels and uses
 * the CLONE drag mode.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.vaadin.ui.VerticalSplitPanel;

import fi.jasoft.dragdroplayouts.DDVerticalSplitPanel;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

@AliasComponent(value = VerticalSplitPanel.class)
public class EditableVerticalSplitPanel extends DDVerticalSplitPanel {

    public EditableVerticalSplitPanel() {
        super();
        this.setWidth("200px");
        this.setHeight("200px");
        setDragMode(LayoutDragMode.CLONE);
    }
}
