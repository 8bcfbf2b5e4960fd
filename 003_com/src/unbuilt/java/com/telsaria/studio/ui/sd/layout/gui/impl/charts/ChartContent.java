/*
 * Shows a caption as a centered HTML placeholder label and tags it with CSS classes built from
 * that caption. As an internal part it suits no component and reports no owner.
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
        // "Pivot table" gives "layout-chart-pivot_table". Only spaces are replaced, and a null
        // caption throws here.
        addStyleName("layout-chart-" + caption.toLowerCase().replace(" ", "_"));
        setValue("<span style='display: block; text-align: center;'>" + caption + "</span>");
        // With an undefined size the label shrinks to its text, so the parent's alignment can
        // center it.
        setSizeUndefined();
    }
    @Override
    public boolean isSuitableFor(Component component) {
        // do nothing
        return false;
    }
    @Override
    public Component getOwner() {
        // do nothing
        return null;
    }
    @Override
    public void setOwner(Component component) {
        // do nothing
    }
}
