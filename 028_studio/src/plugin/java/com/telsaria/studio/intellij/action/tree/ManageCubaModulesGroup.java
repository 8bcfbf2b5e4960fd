/*
 * Provides a module-management group whose label comes from the message bundle, and puts the CUBA
 * icon on it everywhere except the main menu.
 */
package com.telsaria.studio.intellij.action.tree;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaDefaultActionGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class ManageCubaModulesGroup extends CubaDefaultActionGroup {

    public ManageCubaModulesGroup() {
        super(PmResourceBundle.message("ProjectNavigatorContent.manageModules"), true);
    }

    @Override
    public void doUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        Presentation presentation = e.getPresentation();
        // This method only sets the icon and never changes enablement or visibility, so the state
        // the presentation already holds is kept. A hidden group gets no icon, and in the main
        // menu the group stays without one.
        if (presentation.isEnabledAndVisible() &&
                CubaActionUtil.getActionPlace(e) != ActionPlace.MAIN_MENU) {
            presentation.setIcon(CubaIcons.Cuba);
        }
    }
}
