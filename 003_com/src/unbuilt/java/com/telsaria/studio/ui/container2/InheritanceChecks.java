/*
 * Static checks used by the layout designer around components marked "inherited" or "modified" and
 * around page state. isInheritedVisible climbs from a marked component through its parents. It
 * then rejects a component that has a marked sibling of the same class unless it carries a
 * component id. isAllowedInside accepts a main layout part as a target only when the layout holds
 * no component of its class or the first one found is that part itself. getFrameTag picks the
 * frame tag name from the current project's base group.
 */
package com.telsaria.studio.ui.container2;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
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
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;

import java.util.Iterator;

public class InheritanceChecks {

    /**
     * Returns false without a current AbstractPage and true when the page has no tab sheet.
     * Otherwise it returns whether a tab is selected and that tab's class passes the
     * isAssignableFrom check against type.
     */
    public static boolean isSelectedTabOfType(PageNavigator pageNavigator, Class<?> type) {
        if (pageNavigator.getCurrentPage() != null
                && pageNavigator.getCurrentPage() instanceof AbstractPage) {

            TabSheet tabSheet = ((AbstractPage) pageNavigator.getCurrentPage()).getTabSheet();
            if (tabSheet == null)
                return true;
            Component selectedTab = tabSheet.getSelectedTab();

            return selectedTab != null
                    && selectedTab.getClass().isAssignableFrom(type);
        } else {
            return false;
        }
    }

    public static boolean isInheritedVisible(Component c) {
        // Components carrying neither marker style count as visible.
        if (ComponentHelper.containsStyleName(c, "inherited", "modified")) {
            boolean visible = true;
            HasComponents parent = c.getParent();
            // A grid cell's visibility follows the GridRow of the row where its area starts, not
            // the grid itself.
            if (parent instanceof GridLayout && !(c instanceof GridRow)) {
                GridLayout grid = (GridLayout) parent;
                int row = grid.getComponentArea(c).getRow1();
                visible = isInheritedVisible(grid.getGridRows().get(row));
            } else if (!(parent instanceof Layout)) {
                visible = isInheritedVisible(parent);
            }
            if (visible) {
                // Once the ancestors pass, a component with an id is visible; any other component
                // is visible only if no marked sibling of exactly the same class exists.
                if (c instanceof Identifiable)
                    return ((Identifiable) c).getComponentId() != null || !hasSiblingOfSameKind(c);
                else
                    return !hasSiblingOfSameKind(c);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Containers are checked themselves; other components are checked through their parent.
     */
    public static boolean isEffectivelyInherited(Component component) {
        if (component instanceof ComponentContainer)
            return isInheritedVisible(component);
        else
            return isInheritedVisible(component.getParent());
    }

    private static boolean hasSiblingOfSameKind(Component component) {
        HasComponents parent = component.getParent();
        if (parent == null)
            return false;
        Iterator<? extends Component> it;
        // The siblings of a GridRow are the grid's rows rather than its child components, so its
        // parent is cast to GridLayout.
        if (component instanceof GridRow)
            it = ((GridLayout) parent).getGridRows().iterator();
        else
            it = parent.iterator();
        while (it.hasNext()) {
            Component sibling = it.next();
            // Compares exact classes, so a subclass does not count as the same kind.
            if (component != sibling
                    && ComponentHelper.containsStyleName(sibling, "inherited", "modified")
                    && sibling.getClass() == component.getClass())
                return true;
        }
        return false;
    }

    private static boolean isMainLayoutPart(Component component) {
        return component instanceof WorkArea || component instanceof FoldersPane ||
                component instanceof InitialLayout || component instanceof UserIndicator || component instanceof Menu;
    }

    /**
     * Targets that aren't main layout parts, and components outside any layout, are always
     * allowed.
     */
    public static boolean isAllowedInside(Component component, Component target) {
        if (!isMainLayoutPart(target)) {
            return true;
        }
        Layout layout = ModelHelper.findLayout(component);
        if (layout == null) {
            return true;
        }
        // One-element array so the visitor can hand back the first component of the target's class
        // found anywhere in the layout.
        final Component[] inner = {null};
        ModelHelper.acceptChildrenRecursively(layout, new MatchingComponentVisitor(target, inner));

        return inner[0] == null || inner[0] == target;
    }

    /**
     * Returns "iframe", or "IFrame" when capitalize is set, and switches to "frame" or "Frame"
     * only when the current UI is an App whose project belongs to a base group.
     */
    public static String getFrameTag(boolean capitalize) {
        String tagName = capitalize ? "IFrame" : "iframe";

        UI uiInstance = UI.getCurrent();
        if (!(uiInstance instanceof App))
            return tagName;

        Project project = ((App) uiInstance).getInstance(Project.class);
        if (project == null)
            return tagName;

        if (BaseProjectVersions.isBaseGroup(project.getBaseProjectsGroup())) {
            tagName = capitalize ? "Frame" : "frame";
        }

        return tagName;
    }
}
