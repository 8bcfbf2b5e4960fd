/*
 * Accept criterion for drops on the component hierarchy tree. A dragged datasource component,
 * either an existing tree item or a palette icon for a datasource class, may land only on a node
 * that is a DsContext or lies somewhere beneath one. Any other dragged item is accepted over any
 * node, and drops on targets other than the tree are refused.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.AbstractDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.ui.Component;
import com.vaadin.ui.Tree.TreeTargetDetails;

public class DatasourceCriterion extends ClientSideCriterion {

    private static final long serialVersionUID = -1461182063191285831L;

    /**
     * One shared instance, created when the class loads and handed out by getInstance.
     */
    private static DatasourceCriterion instance = new DatasourceCriterion();

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        // Over a node in the Tree
        if (dragEvent.getTargetDetails().getTarget() instanceof ComponentHierarchy) {
            // Uses the node under the pointer rather than the node the drop would go into; the
            // cast relies on a ComponentHierarchy target always supplying tree target details.
            Component overItemId =
                    (Component) ((TreeTargetDetails) dragEvent.getTargetDetails()).getItemIdOver();
            // If source component is datasource and target isnt datasource context so false
            return !isDatasourceComponent(dragEvent.getTransferable()) ||
                    equalsOrHasParentDsContext(overItemId);
        }
        // reject anything not coming from a Tree
        return false;
    }

    /**
     * Walks up getParent until it finds a DsContext; a null start or a chain that ends without one
     * gives false. Example: a node whose grandparent is a DsContext takes two steps and returns
     * true.
     */
    private boolean equalsOrHasParentDsContext(Component component) {
        while (component != null && !(component instanceof DsContext))
            component = component.getParent();
        return component != null;
    }

    /**
     * Checks the two transfer keys in order: an existing item under itemId, then a palette
     * ComponentIcon under component whose class extends AbstractDatasourceComponent. An icon with
     * no class counts as not a datasource.
     */
    private boolean isDatasourceComponent(Transferable t) {
        if ((Component) t.getData("itemId") instanceof AbstractDatasourceComponent) {
            return true;
        }

        Component component = (Component) t.getData("component");
        if (component instanceof ComponentIcon) {
            Class<?> componentClass = ((ComponentIcon) component).getComponentClass();
            return componentClass != null && AbstractDatasourceComponent.class.isAssignableFrom(componentClass);
        }

        return false;
    }

    public static DatasourceCriterion getInstance() {
        return instance;
    }
}
