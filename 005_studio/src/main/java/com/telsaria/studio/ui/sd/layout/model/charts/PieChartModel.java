/*
 * Model for the PieChart component named pieChart, using all chart XML handling from
 * ChartComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PieChart;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = PieChart.class, name = "pieChart")
public class PieChartModel extends ChartComponentModel {
}
