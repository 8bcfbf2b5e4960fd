/*
 * Model for the tree data grid, using ComponentModel behaviour unchanged.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.TreeDataGrid;

@ForComponent(classes = TreeDataGrid.class, name = "treeDataGrid")
public class TreeDataGridModel extends ComponentModel {
}
