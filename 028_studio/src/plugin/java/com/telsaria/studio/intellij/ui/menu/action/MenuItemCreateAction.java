/*
 * Adds an item to the menu tree of the menu config editor. The action is enabled whenever the
 * editor's data context supplies a tree model. Running it opens a creation dialog and, once
 * confirmed, passes the dialog's info, the model and the currently selected node to the project's
 * menu controller.
 */
package com.telsaria.studio.intellij.ui.menu.action;

import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.menu.MenuConfigEditor;
import com.telsaria.studio.intellij.ui.menu.MenuNodeCreationDialog;
import com.telsaria.studio.intellij.ui.menu.MenuTreeModel;
import com.telsaria.studio.intellij.ui.menu.MenuTreeModelController;
import com.telsaria.studio.intellij.ui.menu.MenuTreeNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class MenuItemCreateAction extends CubaProjectAction {
    @Override
    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        MenuTreeModel treeModel = MenuConfigEditor.MENU_TREE_MODEL.getData(e.getDataContext());
        // Enablement depends only on the model, so the action is available even when no menu node
        // is selected.
        e.getPresentation().setEnabled(treeModel != null);

        return true;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        MenuTreeModel treeModel = MenuConfigEditor.MENU_TREE_MODEL.getData(e.getDataContext());
        // Read before the model check and never checked itself, so it is null when nothing is
        // selected and reaches createNode as is.
        MenuTreeNode menuTreeNode = MenuConfigEditor.MENU_ITEM_NODE.getData(e.getDataContext());
        if (treeModel == null)
            return;

        MenuNodeCreationDialog dialog = new MenuNodeCreationDialog(project, treeModel);
        dialog.show();

        // A cancelled dialog returns here before the controller is fetched, leaving the tree
        // unchanged.
        if (!dialog.isOK())
            return;

        MenuNodeCreationDialog.MenuItemCreationInfo creationInfo = dialog.getCreationInfo();
        MenuTreeModelController controller = MenuTreeModelController.getInstance(project);
        controller.createNode(treeModel, creationInfo, menuTreeNode);
    }
}
