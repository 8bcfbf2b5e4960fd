/*
 * Builds a drag-and-drop vertical split panel for the layout editor. Its constructor sizes it to
 * 200 by 200 pixels, makes dragged children move as clones, and assigns a split-panel drop handler
 * and then a generic component drop handler.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.telsaria.studio.ui.sd.layout.dd.GenericComponentDropHandler;
import com.telsaria.studio.ui.sd.layout.dd.SplitPanelDropHandler;
import com.vaadin.ui.VerticalSplitPanel;

import fi.jasoft.dragdroplayouts.DDVerticalSplitPanel;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

@AliasComponent(VerticalSplitPanel.class)
public class EditableVerticalSplitPanel extends DDVerticalSplitPanel {

   public EditableVerticalSplitPanel() {
      super();
      setWidth("200px");
      setHeight("200px");
      setDragMode(LayoutDragMode.CLONE);
      setDropHandler(new SplitPanelDropHandler());
      setDropHandler(new GenericComponentDropHandler(this));
   }
}
