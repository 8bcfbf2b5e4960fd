/*
 * Shows a time zone indicator in the designer as a label whose text is set once in the
 * constructor.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("timeZoneIndicator")
public class TimeZoneIndicator extends BaseMainLabel {

    public TimeZoneIndicator() {
        setValue("Time zone");
    }
}
