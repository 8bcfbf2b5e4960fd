/*
 * Drag-and-drop accordion, aliased to Vaadin's Accordion, built with clone drag mode and a
 * vertical drop ratio of one half.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.vaadin.ui.Accordion;

import fi.jasoft.dragdroplayouts.DDAccordion;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

@AliasComponent(Accordion.class)
public class EditableAccordion extends DDAccordion {

    public EditableAccordion() {
        setDragMode(LayoutDragMode.CLONE);
        setComponentVerticalDropRatio(0.5f);
    }
}
