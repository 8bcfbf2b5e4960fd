/*
 * Forms the base contract for GUI components. It joins the style, identity, visibility and
 * inheritance interfaces with a Vaadin Component and adds a model enabled flag.
 */
package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.vaadin.ui.Component;

public interface GuiComponent extends HasStyleName, Identifiable, Visibility, Inheritable, Component {

    int UNITS_PIXELS = 0;
    int UNITS_PERCENTAGE = 8;

    boolean isComponentEnabled();
    void setComponentEnabled(boolean isComponentEnabled);

    /**
     * Redeclares Vaadin's size accessors so they belong to this contract.
     */
    @Override
    float getHeight();
    @Override
    void setHeight(String height);

    @Override
    float getWidth();
    @Override
    void setWidth(String width);
}
