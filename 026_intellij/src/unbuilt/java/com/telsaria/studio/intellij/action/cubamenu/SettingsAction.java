/*
 * Opens the settings dialog on this plugin's page. It chooses the project-level page when the
 * event has a project and the application-level page otherwise.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.settings.ApplicationLevelConfiguration;
import com.telsaria.studio.intellij.ui.settings.ProjectLevelConfiguration;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;

public class SettingsAction extends AnAction {
    public SettingsAction() {
        super(CubaIcons.Menu.Settings);
    }

    @Override
    public void actionPerformed(AnActionEvent event) {
        // The project is null when no project is open, for example from the welcome screen.
        Project project = event.getProject();

        String configuration = project != null ?
                ProjectLevelConfiguration.DISPLAY_NAME :
                ApplicationLevelConfiguration.DISPLAY_NAME;

        // The project, possibly null, is passed on together with the chosen page name.
        ShowSettingsUtil.getInstance().showSettingsDialog(project, configuration);
    }
}
