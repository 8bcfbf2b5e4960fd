/*
 * Shows this group of actions in the project tree, and in the main menu whenever the CUBA tree is
 * not the active view.
 */
package com.telsaria.studio.intellij.action.tree;

import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaDefaultActionGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class ProjectTreeActionsGroup extends CubaDefaultActionGroup {

    @Override
    public void doUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        ActionPlace actionPlace = CubaActionUtil.getActionPlace(e);
        // In the main menu this is the negation of CubaTreeActionsGroup's test, so the two groups
        // never show there together.
        e.getPresentation().setEnabledAndVisible(actionPlace == ActionPlace.PROJECT_TREE
                || (actionPlace == ActionPlace.MAIN_MENU && !CubaActionUtil.isCubaTreeActive(e)));
    }
}
