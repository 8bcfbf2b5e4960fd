package com.telsaria.studio.ui.client.criterions;

import com.google.gwt.dom.client.Element;
import com.telsaria.studio.ui.sd.layout.dd.criterions.InheritedComponentInContainer;
import com.vaadin.client.ComponentConnector;
import com.vaadin.client.UIDL;
import com.vaadin.client.ui.dd.VAcceptCriterion;
import com.vaadin.client.ui.dd.VDragEvent;
import com.vaadin.shared.ui.dd.AcceptCriterion;

/**
 * Client half of InheritedComponentInContainer: rejects dragging a component (the transferable's "component", its
 * connector on the client) whose widget carries the inherited or modified style name; a transfer without one is
 * accepted.
 */
@AcceptCriterion(InheritedComponentInContainer.class)
public final class VInheritedComponentInContainer extends VAcceptCriterion {

    @Override
    protected boolean accept(VDragEvent drag, UIDL configuration) {
        Object component = drag.getTransferable().getData("component");
        if (!(component instanceof ComponentConnector)) {
            return true;
        }
        Element element = ((ComponentConnector) component).getWidget().getElement();
        return !(element.hasClassName("inherited") || element.hasClassName("modified"));
    }
}
