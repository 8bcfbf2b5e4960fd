/*
 * Decides whether screen designer components may be edited or receive inserted children, based on
 * the inherited and modified style names. canEditComponent climbs the parent chain, routing a grid
 * cell through its grid row and stopping at a Layout parent. It then rejects a component that has
 * a same-class inherited or modified sibling, unless the component has an id.
 * allowInsertToMainWindowLayout limits each main window singleton type to one instance in the
 * window layout.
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
        // Components that fail this style check are editable with no further checks.
        if (!ComponentHelper.containsStyleName(component, "inherited", "modified")){
            return true;
        }
        boolean c = true;
        HasComponents parent = ModelHelper.getParent(component);
        // A grid cell takes its editability from the GridRow of its top row. Any other component
        // recurses into its parent unless that parent is a Layout, where the climb stops with c
        // still true.
        if (parent instanceof GridLayout && !(component instanceof GridRow)) {
            int row = ((GridLayout) parent).getComponentArea(component).getRow1();
            c = canEditComponent((GridRow) ((GridLayout) parent).getGridRows().get(row));
        } else if (!(parent instanceof Layout)) {
            c = canEditComponent(parent);
        }
        if (c) {
            // If the chain allows editing, a component with an id passes. Without an id it passes
            // only when no same-class inherited or modified sibling exists.
            if (component instanceof Identifiable) {
                return (((Identifiable) component).getComponentId() != null || !anotherInheritedComponentsExists(component));
            } else {
                return !anotherInheritedComponentsExists(component);
            }
        }
        return false;
    }

    public static boolean allowInsert(Component component){
        if (component instanceof ComponentContainer) {
            return canEditComponent(component);
        } else {
            // For a non-container the check moves to its parent.
            return canEditComponent(component.getParent());
        }
    }


    private static boolean anotherInheritedComponentsExists(Component component){
        HasComponents parent = ModelHelper.getParent(component);
        if (parent == null){
            return false;
        }
        Iterator<? extends Component> iterable;
        // For a row, the siblings are the grid's rows, not its cell components, and the parent is
        // cast to GridLayout.
        if (component instanceof GridRow){
            iterable = ((GridLayout)parent).getGridRows().iterator();
        } else {
            iterable = parent.iterator();
        }
        while (iterable.hasNext()){
            Component currentComponent = iterable.next();
            if (component == currentComponent){
                continue;
            }
            // Components that extends another inherited component in out inheritance model
            if (ComponentHelper.containsStyleName(currentComponent, "inherited", "modified") && currentComponent.getClass() == component.getClass()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSingletonComponent(Component component){
        return component instanceof WorkArea ||
                component instanceof FoldersPane ||
                component instanceof InitialLayout ||
                component instanceof UserIndicator ||
                component instanceof Menu;
    }

    public static boolean allowInsertToMainWindowLayout(Component aim, Component parent){
        if (!isSingletonComponent(parent))
            return true;
        // With no layout there is nothing to compare against, so the insert is allowed.
        Layout layout = ModelHelper.findRootWindowNN(aim).getLayout();
        if (layout == null)
            return true;
        // SameClassComponentVisitor fills this with the first component in the layout of parent's
        // class or a subclass. The insert is allowed when there is none or when that component is
        // parent itself.
        Component[] result = {null};
        ModelHelper.acceptChildrenRecursively(layout, new SameClassComponentVisitor(parent, result));
        return result[0] == null || result[0] == parent;
    }

    public static String getIFrameName(boolean modifiedEntity) {
        return modifiedEntity ? "Frame" : "frame";
    }
}
