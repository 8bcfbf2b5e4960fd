/*
 * Model for the GanttChart component named ganttChart, using all chart XML handling from
 * ChartComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.telsaria.studio.ui.sd.layout.gui.impl.charts.GanttChart;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = GanttChart.class, name = "ganttChart")
public class GanttModel extends ChartComponentModel {
}
