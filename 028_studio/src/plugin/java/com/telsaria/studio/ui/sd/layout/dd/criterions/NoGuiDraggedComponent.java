/*
 * Accept criterion for the component hierarchy tree that lets a non-visual component be dropped
 * only into a node that is a GuiComponent or a Layout. The dragged item counts as non-visual when
 * it is an existing NoGuiComponent under itemId, or a palette ComponentIcon whose class is
 * assignable to NoGuiComponent. Drops on any target other than the tree are refused.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.ui.Component;
import com.vaadin.ui.Tree.TreeTargetDetails;

public class NoGuiDraggedComponent extends ClientSideCriterion {

    private static final long serialVersionUID = 2567982063199385831L;

    /**
     * One shared instance, created when the class loads and returned by get.
     */
    private static NoGuiDraggedComponent instance = new NoGuiDraggedComponent();

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        // Over a node in the Tree
        if (dragEvent.getTargetDetails().getTarget() instanceof ComponentHierarchy) {
            // Reads getItemIdInto, the node that would receive the drop, instead of the node under
            // the pointer; a null result fails both instanceof tests, so the drop is refused.
            Component overItemId =
                    (Component) ((TreeTargetDetails) dragEvent.getTargetDetails()).getItemIdInto();
            // If source component is no-gui component and target is gui component or layout so true
            return (overItemId instanceof GuiComponent || overItemId instanceof Layout) &&
                    isNoGuiComponent(dragEvent.getTransferable());
        }
        // reject anything not coming from a Tree
        return false;
    }

    /**
     * Tries the itemId key first, then the component key. Only a ComponentIcon with a non-null
     * class assignable to NoGuiComponent passes the second test.
     */
    private boolean isNoGuiComponent(Transferable t) {
        if ((Component) t.getData("itemId") instanceof NoGuiComponent) {
            return true;
        }

        Component component = (Component) t.getData("component");
        if (component instanceof ComponentIcon) {
            Class<?> componentClass = ((ComponentIcon) component).getComponentClass();
            return componentClass != null && NoGuiComponent.class.isAssignableFrom(componentClass);
        }

        return false;
    }

    public static synchronized NoGuiDraggedComponent get() {
        return instance;
    }
}
