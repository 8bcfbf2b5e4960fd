/*
 * Opens the IDE settings dialog. With no open project it selects the page named by
 * ApplicationLevelConfiguration.DISPLAY_NAME; with a project it selects the page named "Project
 * settings".
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.settings.ApplicationLevelConfiguration;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;

public class SettingsAction extends AnAction {

    public SettingsAction() {
        super(CubaIcons.Menu.Settings);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        // The project is null when the action runs with no project open, and that null is passed
        // on to showSettingsDialog.
        Project project = e.getProject();
        String dialogName = project == null
                ? ApplicationLevelConfiguration.DISPLAY_NAME
                : "Project settings";
        ShowSettingsUtil.getInstance()
                .showSettingsDialog(project, dialogName);
    }
}
