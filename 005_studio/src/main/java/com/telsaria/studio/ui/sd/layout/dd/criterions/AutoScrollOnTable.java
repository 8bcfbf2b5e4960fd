/*
 * Accepts a drop on the client and, when a server-side criterion is attached, hands the decision
 * to it; paintContent tells the client whether that server check is needed.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.common.StudioUtils;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;

public class AutoScrollOnTable extends ClientSideCriterion {
    private static final long serialVersionUID = 1921288826487451893L;

    /**
     * Optional delegate set after construction; while it is null every drop is accepted here.
     */
    private ServerSideCriterion serverSideCriterion;

    public void setServerSideCriterion(ServerSideCriterion serverSideCriterion) {
        this.serverSideCriterion = serverSideCriterion;
    }

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        // With no delegate, every drop passes; otherwise the delegate's answer goes through
        // StudioUtils.isTrue.
        return serverSideCriterion == null || StudioUtils.isTrue(serverSideCriterion.accept(dragEvent));
    }

    @Override
    protected void paintContent(PaintTarget target) throws PaintException {
        super.paintContent(target);
        target.addAttribute("needsServerSideCheck", (serverSideCriterion != null));
    }
}
