/*
 * Removes the selected node from the menu tree of the menu config editor through the project's
 * menu controller. The action is enabled only when a node is selected and that node is not
 * inherited.
 */
package com.telsaria.studio.intellij.ui.menu.action;

import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.menu.MenuConfigEditor;
import com.telsaria.studio.intellij.ui.menu.MenuTreeModel;
import com.telsaria.studio.intellij.ui.menu.MenuTreeModelController;
import com.telsaria.studio.intellij.ui.menu.MenuTreeNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class MenuItemRemoveAction extends CubaProjectAction {
    @Override
    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        MenuTreeNode menuTreeNode = MenuConfigEditor.MENU_ITEM_NODE.getData(e.getDataContext());

        // Inherited nodes keep the action disabled, and the tree model plays no part in
        // enablement.
        e.getPresentation().setEnabled(menuTreeNode != null && !menuTreeNode.isInherited());
        return true;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        MenuTreeNode menuTreeNode = MenuConfigEditor.MENU_ITEM_NODE.getData(e.getDataContext());
        // Only the node is null-checked below, so this model reaches removeNode even when the
        // context lacks one.
        MenuTreeModel menuTreeModel = MenuConfigEditor.MENU_TREE_MODEL.getData(e.getDataContext());
        if (menuTreeNode == null)
            return;

        MenuTreeModelController controller = MenuTreeModelController.getInstance(project);
        // The inherited-node rule is applied only in customUpdate and is not checked again here.
        controller.removeNode(menuTreeModel, menuTreeNode);
    }
}
