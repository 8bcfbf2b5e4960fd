/*
 * Drag-and-drop tab sheet, aliased to Vaadin's TabSheet, constructed with clone drag mode and a
 * horizontal drop ratio of one half.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.vaadin.ui.TabSheet;

import fi.jasoft.dragdroplayouts.DDTabSheet;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

@AliasComponent(TabSheet.class)
public class EditableTabSheet extends DDTabSheet{

    public EditableTabSheet(){
        setDragMode(LayoutDragMode.CLONE);
        setComponentHorizontalDropRatio(0.5f);
    }
}
