/*
 * Drop rule like the table variant, with the same optional server-side delegate, that also sends
 * the client the scrollable parent class name given at construction.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.common.StudioUtils;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;

public class AutoScrollOnTree extends ClientSideCriterion {
    private static final long serialVersionUID = 3089822224678549217L;

    private ServerSideCriterion serverSideCriterion;

    /**
     * Set once in the constructor with no setter, and sent to the client unchanged by
     * paintContent.
     */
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
        return serverSideCriterion == null || StudioUtils.isTrue(serverSideCriterion.accept(dragEvent));
    }

    @Override
    protected void paintContent(PaintTarget target) throws PaintException {
        super.paintContent(target);
        // Mirrors the null test in accept, so the client learns whether a server check is needed.
        target.addAttribute("needsServerSideCheck", (serverSideCriterion != null));
        target.addAttribute("scrollableParentClassName", scrollableParentClassName);
    }
}
