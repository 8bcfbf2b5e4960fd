package com.telsaria.studio.ui.client.criterions;

import com.google.gwt.user.client.ui.Widget;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTable;
import com.vaadin.client.UIDL;
import com.vaadin.client.ui.VScrollTable;
import com.vaadin.client.ui.dd.VAcceptCallback;
import com.vaadin.client.ui.dd.VDragAndDropManager;
import com.vaadin.client.ui.dd.VDragEvent;
import com.vaadin.shared.ui.dd.AcceptCriterion;

/**
 * Client half of AutoScrollOnTable: scrolls the table's body near its edge during a drag, and asks the server only
 * when needsServerSideCheck is painted (a server criterion is set); with none it accepts, as the server half does.
 */
@AcceptCriterion(AutoScrollOnTable.class)
public final class VAutoScrollOnTable extends AutoScroll {

    @Override
    public void accept(VDragEvent drag, UIDL configuration, VAcceptCallback callback) {
        Widget table = VDragAndDropManager.get().getCurrentDropHandler().getConnector().getWidget();
        if (table instanceof VScrollTable) {
            scrollNearEdge(((VScrollTable) table).scrollBodyPanel.getElement(), drag);
        }
        super.accept(drag, configuration, callback);
    }
}
