package com.telsaria.studio.ui.sd.layout;

import com.vaadin.ui.AbstractComponent;

/**
 * The server side of the designer canvas: a Vaadin component whose client widget draws the
 * selection over the designed layout and calls back through the server RPC it registers.
 */
public abstract class LayoutEditorComponent extends AbstractComponent {
}
