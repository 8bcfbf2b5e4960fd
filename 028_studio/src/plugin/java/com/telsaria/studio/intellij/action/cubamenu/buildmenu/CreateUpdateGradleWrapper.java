/*
 * Menu action that looks up the current project's ProjectControl and asks it to create the Gradle
 * wrapper, adding no checks or error handling of its own.
 */
package com.telsaria.studio.intellij.action.cubamenu.buildmenu;

import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CreateUpdateGradleWrapper extends CubaProjectAction {

	@Override
	protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
		ProjectControl projectControl = ProjectControl.getInstance(project);
		projectControl.createGradleWrapper();
	}
}
