/*
 * Reads a "timers" container: each direct child named "timer" becomes a TimerValue, filled through
 * its fromXml and appended in document order, while other child elements are skipped.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TimersValue extends ValueModel {

    public static final String TIMERS = "timers";

    public TimersValue() {
        xmlName = TIMERS;
    }

    @Override
    protected void readChildren(Element element) {
        List<Element> timers = DomUtil.getChildren(element, TimerValue.TIMER);
        for (Element timerEl : timers) {
            TimerValue timer = new TimerValue();
            timer.fromXml(timerEl);
            getChildren().add(timer);
        }
    }
}
