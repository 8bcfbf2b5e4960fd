package com.telsaria.studio.ui.client.criterions;

import com.google.gwt.dom.client.Element;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTree;
import com.vaadin.client.UIDL;
import com.vaadin.client.ui.dd.VAcceptCallback;
import com.vaadin.client.ui.dd.VDragAndDropManager;
import com.vaadin.client.ui.dd.VDragEvent;
import com.vaadin.shared.ui.dd.AcceptCriterion;

/**
 * Client half of AutoScrollOnTree: near an edge during a drag, scrolls the first element that scrolls on the way from
 * the tree up to its parent with the style name scrollableParentClassName (the panel holding the tree); asks the
 * server only when needsServerSideCheck is painted, and otherwise accepts, as the server half does.
 */
@AcceptCriterion(AutoScrollOnTree.class)
public final class VAutoScrollOnTree extends AutoScroll {

    @Override
    public void accept(VDragEvent drag, UIDL configuration, VAcceptCallback callback) {
        String parentClassName = configuration.getStringAttribute("scrollableParentClassName");
        Element element = VDragAndDropManager.get().getCurrentDropHandler().getConnector().getWidget().getElement();
        while (element != null && !scrollNearEdge(element, drag)
                && (parentClassName == null || !element.hasClassName(parentClassName))) {
            element = element.getParentElement();
        }
        super.accept(drag, configuration, callback);
    }
}
