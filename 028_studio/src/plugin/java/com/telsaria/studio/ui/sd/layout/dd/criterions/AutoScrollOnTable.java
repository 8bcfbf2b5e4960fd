/*
 * Drag-and-drop accept criterion for tables that runs on the client and can also defer to a
 * server-side criterion. paintContent tells the client whether that server check is needed, and
 * accept applies it on the server.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.backend.util.StudioUtils;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;

public class AutoScrollOnTable extends ClientSideCriterion {
    private static final long serialVersionUID = 1921288826487451893L;

    private ServerSideCriterion serverSideCriterion;

    public void setServerSideCriterion(ServerSideCriterion serverSideCriterion) {
        this.serverSideCriterion = serverSideCriterion;
    }

    @Override
    protected void paintContent(PaintTarget target) throws PaintException {
        super.paintContent(target);

        // The flag comes from the delegate held at paint time, so setServerSideCriterion has to be
        // called before painting for the client to ask the server.
        target.addAttribute("needsServerSideCheck", (serverSideCriterion != null));
    }

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        // With no delegate, every drop is accepted; otherwise the delegate's answer is passed
        // through StudioUtils.isTrue.
        return serverSideCriterion == null || StudioUtils.isTrue(serverSideCriterion.accept(dragEvent));
    }
}
