/*
 * Renders a chart's caption as centered HTML text in an undefined-size label, tagged with the
 * style "layout-chart" and a caption-specific style.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Component;

public class ChartContent extends InternalLabel implements InternalPart{
    public ChartContent(String caption) {
        super();
        setContentMode(ContentMode.HTML);
        addStyleName("layout-chart");
        // Lower-cases the caption and replaces spaces with underscores, so "Pie chart" gives the
        // style "layout-chart-pie_chart"; a null caption would throw here.
        addStyleName("layout-chart-" + caption.toLowerCase().replace(" ", "_"));
        setValue("<span style='display: block; text-align: center;'>" + caption + "</span>");
        setSizeUndefined();
    }

    @Override
    public boolean isSuitableFor(Component component) {
        return false;
    }

    @Override
    public Component getOwner() {
        return null;
    }

    /**
     * Ignores the owner, so getOwner always returns null.
     */
    @Override
    public void setOwner(Component owner) {

    }
}
