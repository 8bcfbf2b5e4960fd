/*
 * Client-side accept criterion for trees that works like the table variant, but also sends the
 * client a CSS class name for the scrollable parent element. An optional server-side criterion
 * decides drops on the server, and its presence is flagged to the client when painting.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.backend.util.StudioUtils;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;

public class AutoScrollOnTree extends ClientSideCriterion {
    private static final long serialVersionUID = 3089822224678549217L;

    private ServerSideCriterion serverSideCriterion;
    /**
     * Fixed at construction and written unchanged into the scrollableParentClassName attribute on
     * every paint.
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
    protected void paintContent(PaintTarget target) throws PaintException {
        super.paintContent(target);

        // Both attributes are written on each paint; the flag is true only when a delegate has
        // been set.
        target.addAttribute("needsServerSideCheck", (serverSideCriterion != null));
        target.addAttribute("scrollableParentClassName", scrollableParentClassName);
    }

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        // No delegate means every drop is accepted; otherwise the delegate's result is passed
        // through StudioUtils.isTrue.
        return serverSideCriterion == null || StudioUtils.isTrue(serverSideCriterion.accept(dragEvent));
    }
}
