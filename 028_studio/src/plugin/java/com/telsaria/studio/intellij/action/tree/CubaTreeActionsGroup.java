/*
 * Shows this group of actions only in the CUBA tree, or in the main menu while the CUBA tree is
 * the active view.
 */
package com.telsaria.studio.intellij.action.tree;

import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaDefaultActionGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CubaTreeActionsGroup extends CubaDefaultActionGroup {

    @Override
    public void doUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        ActionPlace actionPlace = CubaActionUtil.getActionPlace(e);
        // In the main menu this check is the inverse of the one in ProjectTreeActionsGroup, so
        // exactly one of the two groups shows there.
        e.getPresentation().setEnabledAndVisible(actionPlace == ActionPlace.CUBA_TREE
                || (actionPlace == ActionPlace.MAIN_MENU && CubaActionUtil.isCubaTreeActive(e)));
    }

}
