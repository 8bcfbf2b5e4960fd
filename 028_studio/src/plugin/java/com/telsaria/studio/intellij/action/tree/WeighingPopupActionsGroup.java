/*
 * Shows this group of actions only when the event's action place is the plain weighing popup. The
 * CUBA weighing popup is a different place and is handled by CubaWeighingPopupActionsGroup.
 */
package com.telsaria.studio.intellij.action.tree;

import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaDefaultActionGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class WeighingPopupActionsGroup extends CubaDefaultActionGroup {

    @Override
    public void doUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        e.getPresentation().setEnabledAndVisible(CubaActionUtil.getActionPlace(e) == ActionPlace.WEIGHING_POPUP);
    }
}
