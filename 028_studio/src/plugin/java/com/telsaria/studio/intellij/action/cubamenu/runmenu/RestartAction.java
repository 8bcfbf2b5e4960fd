/*
 * Restart action that runs the registered "stop" action and then the "start" action with the same
 * event. It is hidden unless the application is running or starting, and disabled while it is only
 * starting.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class RestartAction extends CubaProjectAction {

	public RestartAction() {
		super(AppResourceBundle.message("ToolsPanel.restart"), CubaIcons.Menu.RestartApplicationServer);
	}

	@Override
	protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
		ActionManager actionManager = ActionManager.getInstance();
		// Stop is dispatched before start, so the start request follows the shutdown request for
		// the current instance.
		actionManager.getAction("stop").actionPerformed(e);
		actionManager.getAction("start").actionPerformed(e);
	}

	@Override
	protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
		if (!ProjectControl.getInstance(project).isRunningOrStarting()) {
			e.getPresentation().setEnabledAndVisible(false);
		} else {
			e.getPresentation().setEnabled(ProjectControl.getInstance(project).isRunning());
		}

		return true;
	}

}
