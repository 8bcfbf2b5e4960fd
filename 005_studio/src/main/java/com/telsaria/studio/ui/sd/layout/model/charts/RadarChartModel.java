/*
 * Model for the RadarChart component named radarChart, using all chart XML handling from
 * ChartComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.telsaria.studio.ui.sd.layout.gui.impl.charts.RadarChart;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = RadarChart.class, name = "radarChart")
public class RadarChartModel extends ChartComponentModel {
}
