/*
 * Models one timer element whose id, delay, onTimer, repeating and autostart settings are
 * attributes handled by the base class. It has no child models.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class TimerValue extends ValueModel {
    public static final String ID = "id";
    public static final String DELAY = "delay";
    public static final String ON_TIMER = "onTimer";
    public static final String REPEATING = "repeating";
    public static final String AUTOSTART = "autostart";
    public static final String TIMER = "timer";

    public TimerValue() {
        this.xmlName = TIMER;
    }
    @Override
    protected void readChildren(XmlTag xmlTag) {

    }
}
