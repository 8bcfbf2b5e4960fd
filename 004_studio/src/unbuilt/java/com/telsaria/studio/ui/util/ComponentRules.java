/*
 * Static checks used by the screen designer. They answer whether the current page's selected tab
 * is of a given type, whether an inherited or modified component can be told apart from its
 * siblings, whether a special main-window pane may be placed in a layout, and which frame tag name
 * the project uses. The uniqueness checks climb from a component through its parents until a
 * Layout stops them, then compare the component with same-class siblings.
 */
package com.telsaria.studio.ui.util;

import com.telsaria.studio.backend.projects.ProjectGroups;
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

public class ComponentRules {

    public static boolean isActiveTabOfType(PageNavigator pageNavigator, Class<?> aClass) {
        // Without an AbstractPage as the current page the answer is false, while a page without a
        // tab sheet counts as a match.
        if (pageNavigator.getCurrentPage() != null && pageNavigator.getCurrentPage() instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) pageNavigator.getCurrentPage();
            TabSheet tabsheet = page.getTabSheet();
            if (tabsheet == null) return true;
            Component activeTab = tabsheet.getSelectedTab();
            // Holds when the selected tab's class is aClass or a subclass or implementation of it.
            return activeTab != null && aClass.isAssignableFrom(activeTab.getClass());
        }
        return false;
    }

    public static boolean isUniqueInherited(Component component) {
        // When containsStyleName reports false for "inherited" and "modified", the component needs
        // no further check.
        if (!ComponentHelper.containsStyleName(component, "inherited", "modified")) {
            return true;
        } else {
            boolean passed = true;
            HasComponents parent = component.getParent();
            // A cell inside a GridLayout is judged through the GridRow of the row where its area
            // starts.
            if (parent instanceof GridLayout && !(component instanceof GridRow)) {
                int row = ((GridLayout) parent).getComponentArea(component).getRow1();
                passed = isUniqueInherited((GridRow) ((GridLayout) parent).getGridRows().get(row));
            } else if (!(parent instanceof Layout)) {
                passed = isUniqueInherited(parent);
            }

            if (passed) {
                // A component that passes is unique when it has a component id or no sibling of
                // its class carries the styles. Components that are not Identifiable rely on the
                // sibling test alone.
                return component instanceof Identifiable ? ((Identifiable) component).getComponentId() != null || !hasStyledSibling(component) : !hasStyledSibling(component);
            } else {
                return false;
            }
        }
    }

    public static boolean isUniqueInheritedOrParent(Component component) {
        // Containers are checked themselves, and other components are checked through their
        // parent.
        return component instanceof ComponentContainer ? isUniqueInherited(component) : isUniqueInherited(component.getParent());
    }

    private static boolean hasStyledSibling(Component component) {
        HasComponents parent = component.getParent();
        if (parent == null) {
            return false;
        } else {
            Iterator<?> iterator;
            // A GridRow's siblings are the rows of its GridLayout, so the parent is cast to
            // GridLayout.
            if (component instanceof GridRow) {
                iterator = ((GridLayout) parent).getGridRows().iterator();
            } else {
                iterator = parent.iterator();
            }

            Component sibling;
            // Skips itself, siblings without the styles and siblings of another class. The first
            // sibling left ends the search with true.
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
                sibling = (Component) iterator.next();
            } while (component == sibling || !ComponentHelper.containsStyleName(sibling, "inherited", "modified") || sibling.getClass() != component.getClass());

            return true;
        }
    }


    /**
     * Only these five pane classes are limited by isUniqueInLayout; every other type passes.
     */
    private static boolean isSpecialPane(Component component) {
        return component instanceof WorkArea || component instanceof FoldersPane || component instanceof InitialLayout || component instanceof UserIndicator || component instanceof Menu;
    }

    public static boolean isUniqueInLayout(Component component, Component type) {
        if (!isSpecialPane(type)) {
            return true;
        } else {
            Layout layout = ModelHelper.findLayout(component);
            if (layout == null) {
                return true;
            } else {
                // A one-element array lets the visitor report the first instance of the type's
                // class found in the layout.
                final Component[] firstInstance = {null};
                ModelHelper.acceptChildrenRecursively(layout, new FirstMatchVisitor(type, firstInstance));
                // Allowed when the layout holds no such pane or the first one found is the sample
                // component itself.
                return firstInstance[0] == null || firstInstance[0] == type;
            }
        }
    }

    public static String getFrameTag(boolean firstLetterUpper) {
        // Defaults to "IFrame" or "iframe". Only a current App holding a Project bean whose base
        // projects group ProjectGroups reports as a base group switches to "Frame" or "frame".
        String result = firstLetterUpper ? "IFrame" : "iframe";
        UI ui = UI.getCurrent();
        if (!(ui instanceof App)) return result;
        App app = (App) ui;
        Project project = app.findBean(Project.class);
        if (project == null) return result;
        if (ProjectGroups.isBaseGroup(project.getBaseProjectsGroup())) {
            return firstLetterUpper ? "Frame" : "frame";
        }
        return result;
    }
}
