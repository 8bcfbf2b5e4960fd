/*
 * Builds and shows the right-click context menu of the layout editor for a component, and lazily
 * keeps one component help action that every menu it builds reuses. showPopup asks the platform
 * action manager for a popup built by createPopupMenu. That menu puts the designer's own convert,
 * wrap, XML and controller actions first, then the platform's cut, copy, paste and delete actions,
 * and adds the help entry only when a project can be reached.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.EditorTools;
import com.telsaria.studio.intellij.ui.sd.designer.palette.ComponentHelpAction;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionManager {

    private EditorTools tools;
    private ComponentHelpAction componentHelpAction;

    public ActionManager(EditorTools tools) {
        this.tools = tools;
    }

    public void showPopup(MouseEvent event, Component component) {
        // The platform class has the same simple name as this class, so it is referenced by its
        // fully qualified name.
        com.intellij.openapi.actionSystem.ActionManager actionManager = com.intellij.openapi.actionSystem.ActionManager.getInstance();
        ActionPopupMenu actionPopupMenu = actionManager.createActionPopupMenu(
                "LayoutEditor",
                createPopupMenu(actionManager, component));
        // When the event did not come from an AWT component, the popup is anchored to the editor
        // tools panel instead, still at the event's coordinates.
        java.awt.Component sourceComponent = event.getSource() instanceof java.awt.Component ?
                (java.awt.Component) event.getSource() : tools;
        actionPopupMenu.getComponent().show(sourceComponent, event.getX(), event.getY());
    }

    @Nullable
    public ComponentHelpAction getComponentHelpAction() {
        // Once created, the action is cached. While no project can be reached nothing is cached,
        // so each call tries again and returns null until a project appears.
        if (componentHelpAction != null) {
            return componentHelpAction;
        }
        ComponentHierarchy hierarchy = tools.getComponentHierarchy();
        Project project = hierarchy == null ? null : hierarchy.getProject();
        if (project != null) {
            componentHelpAction = new ComponentHelpAction(project, null);
        }
        return componentHelpAction;
    }

    @NotNull
    public DefaultActionGroup createPopupMenu(@NotNull com.intellij.openapi.actionSystem.ActionManager actionManager, @Nullable Component component) {
        DefaultActionGroup popupMenu = new DefaultActionGroup();

        ComponentHierarchy hierarchy = tools.getComponentHierarchy();
        popupMenu.add(new ConvertComponentActionGroup(hierarchy));
        popupMenu.add(new WrapComponentActionGroup(hierarchy));

        popupMenu.add(new GoToXmlAction(hierarchy));
        popupMenu.add(new InjectToControllerAction(hierarchy));

        popupMenu.addSeparator();

        popupMenu.add(actionManager.getAction(IdeActions.ACTION_CUT));
        popupMenu.add(actionManager.getAction(IdeActions.ACTION_COPY));
        popupMenu.add(actionManager.getAction(IdeActions.ACTION_PASTE));
        popupMenu.add(actionManager.getAction(IdeActions.ACTION_DELETE));

        ComponentHelpAction componentHelpAction = getComponentHelpAction();
        if (componentHelpAction != null) {
            popupMenu.addSeparator();
            // Every menu shares the one help action, so each build replaces its class supplier.
            // The supplier reports the class of the component last passed to createPopupMenu, or
            // null when that component was null.
            componentHelpAction.setClassSupplier(() -> component == null ? null : component.getClass());
            popupMenu.add(componentHelpAction);
        }
        return popupMenu;
    }
}
