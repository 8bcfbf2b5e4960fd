/*
 * Models one "timer" element; since xmlName is set, its attributes are read as properties by the
 * inherited fromXml, and readChildren is left empty so any nested elements are ignored.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import org.w3c.dom.Element;

public class TimerValue extends ValueModel {

    public static final String ID = "id";
    public static final String DELAY = "delay";
    public static final String ON_TIMER = "onTimer";
    public static final String REPEATING = "repeating";
    public static final String AUTOSTART = "autostart";
    public static final String TIMER = "timer";

    public TimerValue() {
        xmlName = TIMER;
    }

    @Override
    protected void readChildren(Element element) {
    }
}
