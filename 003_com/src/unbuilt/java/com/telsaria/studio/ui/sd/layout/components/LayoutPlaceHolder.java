/*
 * A blank legacy component styled "layout-placeholder", sized 100px by 30px unless other sizes are
 * given. setDefaultWidth and setDefaultHeight restore those two sizes. It paints no content and
 * ignores client variables.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.server.PaintTarget;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.LegacyComponent;

import java.util.Map;

public class LayoutPlaceHolder extends AbstractComponent implements LegacyComponent {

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
    public void paintContent(PaintTarget target) {
    }

    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {

    }
}
