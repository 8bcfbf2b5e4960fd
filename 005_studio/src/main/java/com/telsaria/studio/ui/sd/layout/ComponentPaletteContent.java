package com.telsaria.studio.ui.sd.layout;

import fi.jasoft.dragdroplayouts.DDVerticalLayout;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

/**
 * Holds the palette's component icons. Icons are dragged out as clones, so the drop handlers
 * recognise a palette drag by this class as the transferable's source and read the dragged
 * ComponentIcon from its "component" data.
 */
public class ComponentPaletteContent extends DDVerticalLayout {

    public ComponentPaletteContent() {
        setDragMode(LayoutDragMode.CLONE);
        setStyleName("component-palette-content");
        setWidth(100, Unit.PERCENTAGE);
    }
}
