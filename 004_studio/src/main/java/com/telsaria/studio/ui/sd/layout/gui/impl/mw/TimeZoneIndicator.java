/*
 * Main-window label with the display name timeZoneIndicator, backed by a Vaadin Label; its
 * constructor only sets fixed caption text after the base setup.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("timeZoneIndicator")
public class TimeZoneIndicator extends BaseMainLabel {

    public TimeZoneIndicator() {
        super();
        setValue("Time zone indicator");
    }
}
