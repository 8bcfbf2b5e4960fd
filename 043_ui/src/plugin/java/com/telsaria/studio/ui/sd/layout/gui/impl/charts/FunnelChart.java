/*
 * Funnel chart placeholder that hands its caption to AbstractChartComponent, which builds the
 * centered label, and reports a fixed qualified class name; every other property comes from the
 * base class.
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

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.charts.gui.components.charts.FunnelChart";
    }
}
