/*
 * Label-based component that starts with the text "Time zone" and adds its own caption and icon
 * strings to the BaseMainLabel state for HasCaptionAndDescription64 and HasIcon64.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("timeZoneIndicator")
public class TimeZoneIndicator extends BaseMainLabel implements HasCaptionAndDescription64, HasIcon64 {
    /**
     * Icon and caption are kept in fields only; the label's displayed value stays the text set in
     * the constructor.
     */
    private String icon;

    private String componentCaption;

    public TimeZoneIndicator() {
        setValue("Time zone");
    }

    @Override
    public String getComponentCaption() {
        return this.componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }
}
