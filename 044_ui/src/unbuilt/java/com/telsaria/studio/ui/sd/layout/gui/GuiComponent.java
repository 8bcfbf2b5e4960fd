package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.vaadin.ui.Component;

/**
 * Common contract for every designer component. It combines the model-side properties and XML tag
 * binding with the Vaadin Component it renders as.
 */
public interface GuiComponent extends
        HasEnable,
        HasExpandRatio,
        HasStyleName,
        Identifiable,
        Visibility,
        XmlTagOwner,
        Inheritable,
        Component {

    int UNITS_PIXELS = 0;
    int UNITS_PERCENTAGE = 8;

    boolean isResponsive();

    void setResponsive(boolean responsive);

    float getHeight();

    void setHeight(String height);

    float getWidth();

    void setWidth(String width);

    String getCss();

    void setCss(String css);
}
