/*
 * Model for the PivotTable component named pivotTable; its children are built as models, not kept
 * as raw XML.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = PivotTable.class, name = "pivotTable")
public class PivotTableModel extends ChartComponentModel {
}
