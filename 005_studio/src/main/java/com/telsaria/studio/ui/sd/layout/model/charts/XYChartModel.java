/*
 * Model for the XYChart component named xyChart, using all chart XML handling from
 * ChartComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.telsaria.studio.ui.sd.layout.gui.impl.charts.XYChart;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = XYChart.class, name = "xyChart")
public class XYChartModel extends ChartComponentModel {
}
