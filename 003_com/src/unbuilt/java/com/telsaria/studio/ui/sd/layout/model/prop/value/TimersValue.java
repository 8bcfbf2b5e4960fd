/*
 * Models a "timers" element: readChildren reads the child elements whose tag equals TIMERS into
 * TimerValue models in document order, and skips elements with any other tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TimersValue extends ValueModel {

    public static final String TIMERS = "timers";

    public TimersValue() {
        this.xmlName = TIMERS;
    }

    @Override
    protected void readChildren(Element element) {
        List<Element> children = DomUtil.getChildren(element, TimersValue.TIMERS);
        for (Element child : children) {
            TimerValue timer = new TimerValue();
            timer.fromXml(child);
            getChildren().add(timer);
        }
    }
}
