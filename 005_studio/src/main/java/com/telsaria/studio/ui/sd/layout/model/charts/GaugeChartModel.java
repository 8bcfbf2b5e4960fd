/*
 * Model for the GaugeChart component named gaugeChart, using all chart XML handling from
 * ChartComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.telsaria.studio.ui.sd.layout.gui.impl.charts.GaugeChart;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = GaugeChart.class, name = "gaugeChart")
public class GaugeChartModel extends ChartComponentModel {
}
