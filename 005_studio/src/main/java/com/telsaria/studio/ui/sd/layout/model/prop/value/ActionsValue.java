package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * Container for "actions". Each direct "action" child becomes an ActionValue, in document order.
 */
public class ActionsValue extends ValueModel {

    public static final String ACTIONS = "actions";

    public ActionsValue() {
        this.xmlName = ACTIONS;
    }

    @Override
    protected void readChildren(Element element) {
        // Only direct action children become children, in document order; other tags are skipped.
        List<Element> actionElements = DomUtil.getChildren(element, ActionValue.ACTION);
        for (Element actionEl : actionElements) {
            ActionValue action = new ActionValue();
            action.fromXml(actionEl);
            getChildren().add(action);
        }
    }
}
