/*
 * Model for the FunnelChart component named funnelChart, using all chart XML handling from
 * ChartComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.telsaria.studio.ui.sd.layout.gui.impl.charts.FunnelChart;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = FunnelChart.class, name = "funnelChart")
public class FunnelChartModel extends ChartComponentModel {
}
