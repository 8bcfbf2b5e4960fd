/*
 * Acts as a drag-and-drop accept criterion that hands the server-side decision to an optional
 * ServerSideCriterion and sends the client a scrollable parent class name. With no delegate, every
 * drop is accepted and the client is told that no server check is needed.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.common.CommonUtils;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;

public class AutoScrollOnTree extends ClientSideCriterion {

    private static final long serialVersionUID = 3089822224678549217L;

    private ServerSideCriterion serverSideCriterion;
    private String scrollableParentClassName;

    public AutoScrollOnTree(String scrollableParentClassName) {
        this.scrollableParentClassName = scrollableParentClassName;
    }

    public ServerSideCriterion getServerSideCriterion() {
        return serverSideCriterion;
    }

    public void setServerSideCriterion(ServerSideCriterion serverSideCriterion) {
        this.serverSideCriterion = serverSideCriterion;
    }

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        // A null delegate accepts the drop; otherwise the delegate's boolean is boxed and tested
        // with CommonUtils.isTrue.
        return serverSideCriterion == null || CommonUtils.isTrue(Boolean.valueOf(serverSideCriterion.accept(dragEvent)));
    }

    @Override
    protected void paintContent(PaintTarget target) throws PaintException {
        super.paintContent(target);
        // Whether the client must ask the server is tied to whether a delegate is set, matching
        // the accept rule above.
        target.addAttribute("needsServerSideCheck", serverSideCriterion != null);
        target.addAttribute("scrollableParentClassName", scrollableParentClassName);
    }
}
