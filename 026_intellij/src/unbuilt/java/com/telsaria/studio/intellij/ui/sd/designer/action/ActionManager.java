/*
 * Builds and shows the layout designer's right-click menu for a selected component. showPopup gets
 * the platform action manager and asks createPopupMenu for a group. That group holds the designer
 * actions bound to the project's ComponentHierarchy, then the shared cut, copy, paste and delete
 * actions, then an optional help action. The menu is then shown at the mouse position. The help
 * action is created on first request and cached, and its class supplier is rebound to the current
 * selection on every menu build.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.palette.ComponentHelpAction;
import com.telsaria.studio.intellij.ui.sd.designer.palette.ComponentHelpAction.ComponentClassInfo;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionManager {

    private Project project;
    private ComponentHelpAction componentHelpAction;

    public ActionManager(Project project) {
        this.project = project;
    }

    public void showPopup(MouseEvent e, Component selected) {
        // The platform class is written out in full because this class has the same simple name.
        com.intellij.openapi.actionSystem. ActionManager actionManager = com.intellij.openapi.actionSystem. ActionManager.getInstance();
        ActionPopupMenu menu = actionManager.createActionPopupMenu( "LayoutEditor", createPopupMenu(actionManager, selected));
        java.awt.Component parent;
        Object eventSource = e.getSource();
        // The event's x and y are relative to its source, so the menu is anchored there to appear
        // at the click; otherwise it falls back to the hierarchy component.
        if (eventSource instanceof java.awt.Component)
            parent = (java.awt.Component) eventSource;
        else parent = ComponentHierarchy.getInstance(project);
        menu.getComponent().show(parent, e.getX(), e.getY());
    }

    @Nullable
    public ComponentHelpAction getComponentHelpAction() {
        if (componentHelpAction != null)
            return componentHelpAction;
        // With a null project nothing is created and null is returned, so createPopupMenu leaves
        // out the help section.
        if (project != null)
            componentHelpAction = new ComponentHelpAction(project, null);
        return componentHelpAction;
    }

    @NotNull
    public DefaultActionGroup createPopupMenu(@NotNull com.intellij.openapi.actionSystem. ActionManager actionManager,
                                              @Nullable Component selected) {
        DefaultActionGroup groups = new DefaultActionGroup();
        ComponentHierarchy hierarchy = ComponentHierarchy.getInstance(project);

        groups.add(new ConvertComponentActionGroup(hierarchy));
        groups.add(new WrapComponentActionGroup(hierarchy));
        groups.add(new GoToXmlAction(hierarchy));
        groups.add(new InjectToControllerAction(hierarchy));

        groups.addSeparator();

        // These are shared platform actions looked up by id.
        groups.add(actionManager.getAction("$Cut"));
        groups.add(actionManager.getAction("$Copy"));
        groups.add(actionManager.getAction("$Paste"));

        groups.add(actionManager.getAction("$Delete"));

        ComponentHelpAction helpAction = getComponentHelpAction();
        if (helpAction != null) {
            groups.addSeparator();
            // The cached help action is reused, so each build replaces the supplier; help then
            // reflects the component passed to the latest menu, which may be null.
            helpAction.setClassSupplier(() -> ComponentClassInfo.fromComponent(selected));
            groups.add(helpAction);
        }

        return groups;
    }
}
