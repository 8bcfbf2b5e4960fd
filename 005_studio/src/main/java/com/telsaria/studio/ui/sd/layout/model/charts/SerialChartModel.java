/*
 * Model for the SerialChart component named serialChart, using all chart XML handling from
 * ChartComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.telsaria.studio.ui.sd.layout.gui.impl.charts.SerialChart;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = SerialChart.class, name = "serialChart")
public class SerialChartModel extends ChartComponentModel {
}
