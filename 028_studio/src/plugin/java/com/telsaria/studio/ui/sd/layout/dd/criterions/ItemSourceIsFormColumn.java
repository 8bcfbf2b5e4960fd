/*
 * Accept criterion that allows a drop only when the drag started from a FormColumn, judged by the
 * transferable's source component; the drop target is not checked.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.vaadin.event.TransferableImpl;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;

public class ItemSourceIsFormColumn extends ClientSideCriterion {
    private static final long serialVersionUID = -451399314705532584L;

    /**
     * One shared instance, created when the class loads and returned by get.
     */
    private static ItemSourceIsFormColumn instance = new ItemSourceIsFormColumn();

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        // Only a TransferableImpl or a subclass is examined; any other transferable is refused
        // without looking at its source.
        if (dragEvent.getTransferable() instanceof TransferableImpl) {
            // Source is FormColumn
            return dragEvent.getTransferable().getSourceComponent() instanceof FormColumn;
        }
        // reject any other kind of transferable
        return false;
    }

    public static synchronized ItemSourceIsFormColumn get() {
        return instance;
    }

}
