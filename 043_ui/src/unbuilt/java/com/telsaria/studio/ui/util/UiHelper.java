/*
 * Static rules for the layout designer: whether a component may be edited, whether it may receive
 * inserted children, and whether a singleton main-window part may be added. Editability depends on
 * the "inherited" and "modified" style names. A component with those names must have an editable
 * ancestor chain up to the nearest Layout. It also needs either a component id or no same-class
 * sibling that has those styles.
 */
package com.telsaria.studio.ui.util;

import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.FoldersPane;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.InitialLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.Menu;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.UserIndicator;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.WorkArea;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HasComponents;

import java.util.Iterator;

public class UiHelper {

    public static boolean canEditComponent(Component component) {
        // Components for which containsStyleName is false for these two names are editable without
        // any parent or sibling check.
        if (!ComponentHelper.containsStyleName(component, "inherited", "modified"))
            return true;

        boolean parentEditable = true;
        HasComponents parent = ModelHelper.getParent(component);
        // A grid cell's editability comes from the GridRow at its top row (getRow1), not from the
        // GridLayout itself. GridRow instances skip this and fall into the else branch.
        if (parent instanceof GridLayout && !(component instanceof GridRow)) {
            GridLayout gridLayout = (GridLayout)parent;
            int row1 = gridLayout.getComponentArea(component).getRow1();
            GridRow gridRow = (GridRow) gridLayout.getGridRows().get(row1);
            parentEditable = canEditComponent(gridRow);
        } else {
            // Recursion climbs through non-Layout parents and stops at the first Layout, which is
            // treated as editable.
            if (!(parent instanceof Layout)) {
                parentEditable = canEditComponent(parent);
            }
        }

        if (!parentEditable)
            return false;

        if (component instanceof Identifiable) {
            // An Identifiable with a non-null id is editable once its parent is. Otherwise, a
            // same-class sibling that also has these styles makes the component read-only.
            return ((Identifiable) component).getComponentId() != null || !anotherInheritedComponentsExists(component);
        } else
            return !anotherInheritedComponentsExists(component);
    }

    public static boolean allowInsert(Component component) {
        // Containers are checked themselves; any other component is judged by its parent, because
        // the insertion lands in that parent.
        if (component instanceof ComponentContainer)
            return canEditComponent(component);
        else
            return canEditComponent(component.getParent());
    }

    private static boolean anotherInheritedComponentsExists(Component component) {
        HasComponents parent = ModelHelper.getParent(component);
        if (parent == null)
            return false;
        // For a GridRow, its siblings are the grid's rows, so the parent is cast to GridLayout and
        // its rows are scanned instead of its child components.
        Iterator<?> children = component instanceof GridRow
                ? ((GridLayout) parent).getGridRows().iterator()
                : parent.iterator();
        while (children.hasNext()) {
            Component child = (Component) children.next();
            if (component != child) {
                if (ComponentHelper.containsStyleName(child, "inherited", "modified")) {
                    // Requires the exact same class, so a subclass or superclass sibling does not
                    // count.
                    if (child.getClass() == component.getClass())
                        return true;
                }
            }
        }
        return false;
    }

    private static boolean isSingletonComponent(Component component) {
        return component instanceof WorkArea || component instanceof FoldersPane || component instanceof InitialLayout
                || component instanceof UserIndicator || component instanceof Menu;
    }

    public static boolean allowInsertToMainWindowLayout(Component destination, Component child) {
        // Only the five singleton kinds listed in isSingletonComponent are restricted; everything
        // else may always be inserted.
        if (!isSingletonComponent(child))
            return true;

        Layout mainWindowLayout = ModelHelper.findRootWindowNN(destination).getLayout();
        if (mainWindowLayout == null)
            return true;
        Component[] alreadyExist = new Component[]{null};
        // Records the first descendant whose class is the child's class or a subclass of it. The
        // array holder lets the lambda write the result.
        ModelHelper.acceptChildrenRecursively(mainWindowLayout, childOfC -> {
            if (child.getClass().isAssignableFrom(childOfC.getClass()) && alreadyExist[0] == null) {
                alreadyExist[0] = childOfC;
                return false;
            } else {
                return true;
            }
        });
        // Insertion is allowed when no such component exists, or when the one found is the child
        // itself, as when it is already placed in this layout.
        return alreadyExist[0] == null || alreadyExist[0] == child;
    }

    public static String getIFrameName(boolean capitalField) {
        if (capitalField)
            return "Frame";
        else
            return "frame";
    }

}
