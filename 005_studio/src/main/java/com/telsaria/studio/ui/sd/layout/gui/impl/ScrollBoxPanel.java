package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Panel of the design-time scroll boxes. Its content is an internal ordered layout that holds the
 * nested components; adding, spacing and margins go to that layout. setScrollBars names the
 * scrolling direction ("horizontal" or "vertical"): the internal layout grows in that direction
 * and fills the panel in the other.
 */
public abstract class ScrollBoxPanel extends Panel {

    private final AbstractOrderedLayout internalLayout;
    private String scrollBars;

    protected ScrollBoxPanel(AbstractOrderedLayout internalLayout) {
        super(internalLayout);
        this.internalLayout = internalLayout;
    }

    public AbstractOrderedLayout getInternalLayout() {
        return internalLayout;
    }

    public void addComponent(Component component) {
        internalLayout.addComponent(component);
    }

    public String getScrollBars() {
        return scrollBars;
    }

    public void setScrollBars(String scrollBars) {
        this.scrollBars = scrollBars;
        if ("horizontal".equals(scrollBars)) {
            internalLayout.setWidthUndefined();
            internalLayout.setHeight(100, Unit.PERCENTAGE);
        } else if ("vertical".equals(scrollBars)) {
            internalLayout.setWidth(100, Unit.PERCENTAGE);
            internalLayout.setHeightUndefined();
        }
    }

    /**
     * A new list on every call with the GuiComponent children of the internal layout.
     */
    public Collection<GuiComponent> getOwnComponents() {
        Collection<GuiComponent> components = new ArrayList<>();
        for (Component component : internalLayout) {
            if (component instanceof GuiComponent) {
                components.add((GuiComponent) component);
            }
        }
        return components;
    }

    public void setSpacing(boolean enabled) {
        internalLayout.setSpacing(enabled);
    }

    public boolean isSpacing() {
        return internalLayout.isSpacing();
    }

    public void setMargin(boolean enabled) {
        internalLayout.setMargin(enabled);
    }

    public void setMargin(MarginInfo marginInfo) {
        internalLayout.setMargin(marginInfo);
    }

    public MarginInfo getMargin() {
        return internalLayout.getMargin();
    }
}
