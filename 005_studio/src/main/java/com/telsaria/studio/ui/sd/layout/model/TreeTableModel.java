/*
 * Registers TreeTable as "treeTable", inheriting the rows-element handling TableModel applies on
 * save.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.TreeTable;

@ForComponent(classes = TreeTable.class, name = "treeTable")
public class TreeTableModel extends TableModel {

}
