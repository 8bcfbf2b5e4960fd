/*
 * Answers UI editing questions: whether the selected tab suits a panel class, whether a component
 * may be edited or receive an insert, whether a one-per-layout component may join the main window
 * layout, and which frame name to use. Edit rights follow the inherited/modified style check up
 * through parents and grid rows and across same-class siblings.
 */
package com.telsaria.studio.ui.util;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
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

public class UiHelper {

    public static boolean isAssignableFromSelectedTab(PageContainer pageContainer, Class<?> panelClass) {
        if (pageContainer.getPage() != null &&
                pageContainer.getPage() instanceof AbstractPage) {
            // Without a tab sheet the answer is true. With one, panelClass must equal or extend
            // the selected tab's class, so a subclass of the selected panel's class passes but a
            // superclass does not.
            TabSheet tabSheet = ((AbstractPage) pageContainer.getPage()).getTabSheet();
            if (tabSheet == null) {
                return true;
            }
            Component selectedComponent = tabSheet.getSelectedTab();
            return selectedComponent != null && selectedComponent.getClass().isAssignableFrom(panelClass);
        }

        return false;
    }

    public static boolean canEditComponent(Component component) {
        // Components not matched by this style check are always editable. Matched ones also need
        // an editable parent and, unless they carry a component id, no matched sibling of the same
        // class.
        if (ComponentHelper.containsStyleName(component, "inherited", "modified")) {
            boolean canChangeParent = true;
            final Component parent = component.getParent();
            // Inside a grid, the row holding the component's first cell stands in for the parent.
            // A Layout parent is not checked, and any other parent is checked recursively.
            if (parent instanceof GridLayout && !(component instanceof GridRow)) {
                final GridLayout gridLayout = (GridLayout) parent;
                final int row = gridLayout.getComponentArea(component).getRow1();
                final GridRow gridRow = gridLayout.getGridRows().get(row);
                canChangeParent = canEditComponent(gridRow);
            } else if (!(parent instanceof Layout)) {
                canChangeParent = canEditComponent(parent);
            }

            if (canChangeParent) {
                if (component instanceof Identifiable) {
                    return ((Identifiable) component).getComponentId() != null ||
                            !anotherInheritedComponentsExists(component);
                } else {
                    return !anotherInheritedComponentsExists(component);
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public static boolean allowInsert(Component target) {
        // A container is judged by itself, and any other target by its parent.
        if (target instanceof ComponentContainer) {
            return UiHelper.canEditComponent(target);
        } else {
            return UiHelper.canEditComponent(target.getParent());
        }
    }

    private static boolean anotherInheritedComponentsExists(Component component) {
        final HasComponents parent = component.getParent();
        if (parent == null) {
            return false;
        }

        // A grid row is compared with the grid's other rows rather than its child components. A
        // match needs exactly the same class, so subclasses do not count.
        final Iterator<? extends Component> it = component instanceof GridRow ?
                ((GridLayout) parent).getGridRows().iterator() : parent.iterator();
        while (it.hasNext()) {
            final Component current = it.next();
            if (component != current &&
                    ComponentHelper.containsStyleName(current, "inherited", "modified") &&
                    current.getClass() == component.getClass()) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSingletonComponent(Component source) {
        return source instanceof WorkArea ||
                source instanceof FoldersPane ||
                source instanceof InitialLayout ||
                source instanceof UserIndicator ||
                source instanceof Menu;
    }

    // A singleton component may occur only once per class in the main window layout
    public static boolean allowInsertToMainWindowLayout(Component target, final Component source) {
        if (!isSingletonComponent(source)) {
            return true;
        }

        ComponentContainer layout = ModelHelper.findLayout(target);
        if (layout == null) {
            return true;
        }

        // The one-element array lets the anonymous visitor record the first component in the
        // layout whose class is source's class or a subclass of it.
        final Component[] sameClass = new Component[]{null};
        ModelHelper.acceptChildrenRecursively(layout, new ModelHelper.ComponentVisitor() {
            @Override
            public void visit(Component child) {
                if (source.getClass().isAssignableFrom(child.getClass()) &&
                        sameClass[0] == null) {
                    sameClass[0] = child;
                }
            }
        });

        // Insertion is refused only when such a component exists and is not the source itself, so
        // a Menu already in the layout passes while a second Menu does not.
        return sameClass[0] == null || sameClass[0] == source;
    }

    public static String getIFrameName(boolean presentation) {
        // Without an App UI or a Project bean the default name is kept. The other name is used
        // when platform_6_0_plus accepts the project's base projects group.
        String result = presentation ? "IFrame" : "iframe";

        UI ui = UI.getCurrent();
        if (!(ui instanceof App)) {
            return result;
        }

        Project project = ((App) ui).getBeanOrNull(Project.class);
        if (project == null) {
            return result;
        }

        if (BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup())) {
            result = presentation ? "Frame" : "frame";
        }

        return result;
    }

}
