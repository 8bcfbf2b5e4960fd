/*
 * Models a timers element, reading each timer sub-element in document order into a TimerValue
 * child that toXml later writes inside a timers tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class TimersValue extends ValueModel {
    public static final String TIMERS = "timers";

    public TimersValue() {
        this.xmlName = TIMERS;
    }
    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag child : xmlTag.findSubTags(TimerValue.TIMER)) {
            TimerValue timerValue = new TimerValue();
            timerValue.fromXml(child);
            getChildren().add(timerValue);
        }
    }
}
