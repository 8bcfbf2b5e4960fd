/*
 * Shows a gauge chart placeholder labelled "Gauge chart", styled "layout-chart-gauge_chart".
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.VerticalLayout;

@VaadinComponent(VerticalLayout.class)
@DisplayName("gaugeChart")
public class GaugeChart extends AbstractChartComponent {
    public GaugeChart() {
        super("Gauge chart");
    }
}
