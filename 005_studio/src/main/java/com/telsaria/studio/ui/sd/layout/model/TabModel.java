/*
 * Registers the Tab component as "tab" with plain ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;

@ForComponent(classes = Tab.class, name = "tab")
public class TabModel extends ComponentModel {
}
