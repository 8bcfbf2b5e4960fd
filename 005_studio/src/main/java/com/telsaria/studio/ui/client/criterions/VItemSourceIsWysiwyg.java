package com.telsaria.studio.ui.client.criterions;

import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsWysiwyg;
import com.vaadin.client.ComponentConnector;
import com.vaadin.client.ServerConnector;
import com.vaadin.client.UIDL;
import com.vaadin.client.ui.dd.VAcceptCriterion;
import com.vaadin.client.ui.dd.VDragEvent;
import com.vaadin.shared.ui.dd.AcceptCriterion;

/**
 * Client half of ItemSourceIsWysiwyg: accepts a drag whose source is the designer's RootComponent or lies under it,
 * known on the client by the root's style name (RootComponent.STYLE_NAME).
 */
@AcceptCriterion(ItemSourceIsWysiwyg.class)
public final class VItemSourceIsWysiwyg extends VAcceptCriterion {

    private static final String ROOT_STYLE_NAME = "root-component";

    @Override
    protected boolean accept(VDragEvent drag, UIDL configuration) {
        for (ServerConnector c = drag.getTransferable().getDragSource(); c != null; c = c.getParent()) {
            if (c instanceof ComponentConnector
                    && ((ComponentConnector) c).getWidget().getElement().hasClassName(ROOT_STYLE_NAME)) {
                return true;
            }
        }
        return false;
    }
}
