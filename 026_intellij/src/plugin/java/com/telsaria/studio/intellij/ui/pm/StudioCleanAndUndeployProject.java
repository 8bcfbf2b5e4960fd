/*
 * After each import of a parsed project, compares the project's current custom app components (as
 * presentation GAVs) and platform version with the values stored in `CubaGroovyState` by the
 * previous import. A change in components, or failing that a change in version, triggers
 * clean-and-undeploy, first offering to stop Tomcat if it is running. The current values are then
 * stored as the new baseline whatever happened. `StudioCleanAndUndeployProjectCallback` reports
 * success.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils;
import com.telsaria.studio.intellij.project.resolve.CubaGroovyState;
import com.telsaria.studio.intellij.project.resolve.model.CubaGroovyModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class StudioCleanAndUndeployProject implements ProjectDataImportedListener {
    private static final Logger log = Logger.getInstance(StudioCleanAndUndeployProject.class);

    /**
     * Package-private so the callback can attach its notification to this project.
     */
    final Project project;

    public StudioCleanAndUndeployProject(Project project) {
        this.project = project;
    }

    private void cleanAndUndeployProject() {
        if (TomcatUtils.projectIsRunning(project)) {
            // If the user refuses to stop Tomcat, nothing is cleaned; the caller still saves the
            // new baseline, so the same change won't trigger again on the next import.
            if (!TomcatUtils.showTomcatStopDialog(project,
                    PmResourceBundle.message("AppComponents.stopTomcat"), this)) {
                return;
            }
        }
        ProjectControl.getInstance(project).cleanAndUndeployProject(new StudioCleanAndUndeployProjectCallback(this));
    }

    private void onProjectImported() {
        // Components are compared as sets of presentation GAVs, so order and duplicates don't
        // matter.
        Set<String> currentComponents = AppComponentUtils.getCustomAppComponents(StudioProject.getInstance(project)).stream()
                        .map(BaseProject::getPresentationGav)
                        .collect(Collectors.toSet());
        CubaGroovyState cubaGroovyState = CubaGroovyState.getInstance();
        CubaGroovyModel cubaGroovyModel = cubaGroovyState.createCubaGroovyModel(project);
        Set<String> componentsFromState = cubaGroovyModel.getAppComponents();
        String currentVersion = PlatformVersion.getInstance(project).getVersion();

        // A null stored set means no earlier record, so nothing is cleaned and the current values
        // are just saved.
        if (componentsFromState != null && !currentComponents.equals(componentsFromState)) {
            if (log.isDebugEnabled()) {
                log.debug("Start cleanAndUndeployProject action. Current components version ",
                        currentComponents, " and components version from gradle.property ", componentsFromState,
                        " are not equals.");
            }
            cleanAndUndeployProject();
        } else {
            // The version is checked only when the component sets are equal or nothing was stored,
            // e.g. stored `7.1.0` against current `7.2.0` triggers a clean.
            String versionFromShared = cubaGroovyModel.getVersion();
            // Both versions must be known; a missing value on either side never triggers a clean.
            if (versionFromShared != null && currentVersion != null && !Objects.equals(currentVersion, versionFromShared)) {
                if (log.isDebugEnabled()) {
                    log.debug("Start cleanAndUndeployProject action. Current Platform Version ",
                            currentVersion, " and Platform Version from gradle.property ", versionFromShared,
                            " are not equals.");
                }
                cleanAndUndeployProject();
            }
        }
        // Runs on every path, including after a skipped or refused clean, so each import becomes
        // the comparison point for the next.
        cubaGroovyModel.setAppComponents(currentComponents);
        cubaGroovyModel.setVersion(currentVersion);
        cubaGroovyState.updateState(cubaGroovyModel, project);
    }

    @Override
    public void projectImported() {
        // Non-parsed projects are ignored; the work is posted to the UI thread because it may show
        // the Tomcat stop dialog.
        if (StudioProject.isCubaProjectParsed(project)) {
            ApplicationManager.getApplication().invokeLater(
                    this::onProjectImported
            );
        }
    }
}
