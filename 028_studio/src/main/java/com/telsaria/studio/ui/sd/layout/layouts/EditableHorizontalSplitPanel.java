/*
 * Drag-and-drop horizontal split panel, aliased to Vaadin's HorizontalSplitPanel, created at 200
 * by 200 pixels with clone drag mode.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.vaadin.ui.HorizontalSplitPanel;

import fi.jasoft.dragdroplayouts.DDHorizontalSplitPanel;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

@AliasComponent(HorizontalSplitPanel.class)
public class EditableHorizontalSplitPanel extends DDHorizontalSplitPanel {

    public EditableHorizontalSplitPanel() {
        setWidth("200px");
        setHeight("200px");
        setDragMode(LayoutDragMode.CLONE);
    }
}
