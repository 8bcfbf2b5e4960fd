package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;

/**
 * Design-time treeTable: a table over a hierarchical datasource, with the table's properties.
 */
@VaadinComponent(com.vaadin.ui.TreeTable.class)
@DisplayName("treeTable")
public class TreeTable extends Table {
}
