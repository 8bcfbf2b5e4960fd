/*
 * Shows a funnel chart placeholder labelled "Funnel chart", styled "layout-chart-funnel_chart".
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.VerticalLayout;

@VaadinComponent(VerticalLayout.class)
@DisplayName("funnelChart")
public class FunnelChart extends AbstractChartComponent {
    public FunnelChart() {
        super("Funnel chart");
    }
}
