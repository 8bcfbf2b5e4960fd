/*
 * Decides, from where a drag began, whether a drop target accepts it.
 */
package com.telsaria.studio.ui.client.criterions;

import com.telsaria.studio.ui.client.componenthierarchy.ComponentHierarchyConnector;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsHierarchy;
import com.vaadin.client.UIDL;
import com.vaadin.client.ui.dd.VAcceptCriterion;
import com.vaadin.client.ui.dd.VDragEvent;
import com.vaadin.shared.ui.dd.AcceptCriterion;

/**
 * Client half of ItemSourceIsHierarchy: accepts only a drag that started in the component hierarchy.
 */
@AcceptCriterion(ItemSourceIsHierarchy.class)
public final class VItemSourceIsHierarchy extends VAcceptCriterion {

    @Override
    protected boolean accept(VDragEvent drag, UIDL configuration) {
        // This is an instanceof check, so a null drag source is rejected and a subclass of
        // ComponentHierarchyConnector passes. The configuration is never read.
        return drag.getTransferable().getDragSource() instanceof ComponentHierarchyConnector;
    }
}
