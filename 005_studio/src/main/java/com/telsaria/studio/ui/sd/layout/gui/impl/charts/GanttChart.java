/*
 * Shows a Gantt chart placeholder labelled "Gantt chart", styled "layout-chart-gantt_chart".
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.VerticalLayout;

@VaadinComponent(VerticalLayout.class)
@DisplayName("ganttChart")
public class GanttChart extends AbstractChartComponent {
    public GanttChart() {
        super("Gantt chart");
    }
}
