/*
 * Model for the StockChart component named stockChart, using all chart XML handling from
 * ChartComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.telsaria.studio.ui.sd.layout.gui.impl.charts.StockChart;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = StockChart.class, name = "stockChart")
public class StockChartModel extends ChartComponentModel {
}
