/*
 * A radar chart component that only passes the caption "Radar chart" to AbstractChartComponent,
 * which supplies the rest.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.VerticalLayout;

@VaadinComponent(VerticalLayout.class)
@DisplayName("radarChart")
public class RadarChart extends AbstractChartComponent {
    public RadarChart() {
        super("Radar chart");
    }
}
