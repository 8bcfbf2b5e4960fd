/*
 * Gantt chart placeholder that passes its caption to AbstractChartComponent for the centered label
 * and reports a fixed qualified class name; all remaining behaviour is inherited from the base
 * class.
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

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.charts.gui.components.charts.GanttChart";
    }
}
