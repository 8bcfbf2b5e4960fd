/*
 * An empty box styled "layout-placeholder" that paints nothing and ignores all client variables.
 * Its look comes only from that style name and the width and height set here.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.LegacyComponent;

import java.util.Map;

public class LayoutPlaceHolder extends AbstractComponent implements LegacyComponent {

    /**
     * These defaults of 100px by 30px are the same values that setDefaultWidth and
     * setDefaultHeight restore.
     */
    public LayoutPlaceHolder() {
        this("100px", "30px");
    }

    public LayoutPlaceHolder(String width, String height) {
        setStyleName("layout-placeholder");
        setWidth(width);
        setHeight(height);
    }

    public void setDefaultWidth() {
        setWidth("100px");
    }

    public void setDefaultHeight() {
        setHeight("30px");
    }

    @Override
    public void paintContent(PaintTarget target) throws PaintException {

    }

    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {

    }
}
