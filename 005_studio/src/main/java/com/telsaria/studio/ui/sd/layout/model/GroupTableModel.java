/*
 * Group table model that reuses all of TableModel's behavior unchanged.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;

@ForComponent(classes = GroupTable.class, name = "groupTable")
public class GroupTableModel extends TableModel{
}
