/*
 * Keeps the CUBA pane in the project view in step with project import results. After each import
 * it defers work to the UI thread. If the CUBA project is unparsed, it removes the pane when it is
 * registered. If parsed, it adds the pane when it is absent, or refreshes it when present. The
 * cubaTreeActionEnabled flag records the last add or remove; the pane's own import-failure handler
 * also clears it through the setter. While firstProjectStart is set, it also opens the CUBA view
 * and the welcome screen.
 */
package com.telsaria.studio.intellij.ui.cubatree;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.action.cubamenu.CubaViewPaneAction;
import com.telsaria.studio.intellij.welcome.WelcomeScreenFile;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import one.util.streamex.StreamEx;

public class CubaProjectViewPaneInitializer implements ProjectDataImportedListener {

	private final Project project;
	private final CubaTreeState cubaTreeState;
	private boolean cubaTreeActionEnabled = false;

	public CubaProjectViewPaneInitializer(Project project) {
		this.project = project;
		cubaTreeState = CubaTreeState.getInstance(project);
		ProjectDataImportedListener.subscribe(project, this);
	}

	public static CubaProjectViewPaneInitializer getInstance(Project project) {
		return project.getComponent(CubaProjectViewPaneInitializer.class);
	}

	@Override
	public void projectImported() {
		ApplicationManager.getApplication().invokeLater(() ->{
			// The deferred runnable can run after the project has closed, so a disposed project is
			// skipped.
			if (project.isDisposed()) {
				return;
			}
			ProjectView projectView = ProjectView.getInstance(project);
			StreamEx.of(AbstractProjectViewPane.EP.getExtensions(project))
					.findFirst(p -> p instanceof CubaProjectViewPane)
					.map(CubaProjectViewPane.class::cast)
					.ifPresent( pane -> {
						if (!StudioProject.isCubaProjectParsed(project)) {
							// Removal happens only when the pane is registered, so an unparsed
							// import with no pane leaves the flag untouched.
							if (projectView.getPaneIds().contains(CubaProjectViewPane.ID)) {
								projectView.removeProjectPane(pane);
								cubaTreeActionEnabled = false;
							}
							return;
						}
						if (!projectView.getPaneIds().contains(CubaProjectViewPane.ID)) {
							projectView.addProjectPane(pane);
							cubaTreeActionEnabled = true;
						} else {
							pane.updateFromRoot();
						}
						// The pane's createComponent resets this flag, so the view and welcome
						// screen open only until the pane's component is first built.
						if (cubaTreeState.firstProjectStart) {
							CubaViewPaneAction.showCubaProjectView(project);
							WelcomeScreenFile.showWelcomeScreen(project);
						}
					});
		});
	}

	public boolean isCubaTreeActionEnabled() {
		return cubaTreeActionEnabled;
	}

	public void setCubaTreeActionEnabled(boolean cubaTreeActionEnabled) {
		this.cubaTreeActionEnabled = cubaTreeActionEnabled;
	}
}
