/*
 * HTML label shown inside every chart placeholder and the map viewer. It derives two style names
 * and a centered span from the caption and sizes itself to its content. It reports no owner and
 * suits no component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Component;

public class ChartContent extends InternalLabel implements InternalPart {

    public ChartContent(String caption) {
        setContentMode(ContentMode.HTML);
        addStyleName("layout-chart");
        // Example: "Funnel chart" gives the style "layout-chart-funnel_chart"; a null caption
        // fails here with NullPointerException.
        addStyleName("layout-chart-" + caption.toLowerCase().replace(" ", "_"));
        setValue("<span style='display: block; text-align: center;'>" + caption + "</span>");
        setSizeUndefined();
    }

    public boolean isSuitableFor(Component component) {
        return false;
    }

    public Component getOwner() {
        return null;
    }

    @Override
    public void setOwner(Component owner) {

    }
}
