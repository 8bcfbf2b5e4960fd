/*
 * Time zone indicator drawn as a Label with fixed text; it adds caption, icon and description to
 * BaseMainLabel, which lacks them. Caption and icon are only stored, while the description also
 * becomes the Vaadin tooltip.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("timeZoneIndicator")
public class TimeZoneIndicator extends BaseMainLabel implements HasCaptionAndDescription64,
                                                                HasIcon64 {

    private String icon;
    private String componentCaption;
    /**
     * Shadows nothing in the base class, which keeps no description field of its own.
     */
    private String description;

    public TimeZoneIndicator() {
        setValue("Time zone");
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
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

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Vaadin gets the tooltip first; the field is set only if that call returns normally.
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.mainwindow.TimeZoneIndicator";
    }
}
