/*
 * Sets up a CUBA application project once it opens. In CUBA Studio it first marks the Ultimate
 * edition notice as ignored. It then stops for non-CUBA projects, for the platform project itself,
 * and for .ipr-based projects. For the rest it either re-imports from the saved CubaProjectState,
 * when the sync manager finds that state current, or forces a Gradle refresh. Only when
 * build.gradle exists does it go on to hook menu bar re-attachment on focus and to disable the JPA
 * class signature inspection.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.impl.IdeFrameImpl;
import com.intellij.openapi.wm.impl.ProjectFrameHelper;
import com.intellij.profile.codeInspection.InspectionProfileManager;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class CubaProjectStartupActivity implements StartupActivity {

    private static Logger log = Logger.getInstance(CubaProjectStartupActivity.class);

    /**
     * Inspection short name; runActivity disables it in the project's current inspection profile
     * once setup is done.
     */
    private static final String JPA_OBJECT_CLASS_SIGNATURE_INSPECTION = "JpaObjectClassSignatureInspection";

    /**
     * Application-level PropertiesComponent key that runActivity sets to true when running in CUBA
     * Studio.
     */
    public static final String IGNORE_ULTIMATE_EDITION = "ignoreUltimateEdition";

    @Override
    public void runActivity(@NotNull Project project) {
        //in CUBA Studio, mark the Ultimate edition notice as ignored
        if (Studio.isCubaStudio() && !PropertiesComponent.getInstance().isTrueValue(IGNORE_ULTIMATE_EDITION)){
            // setValue(name, true, false) stores "true" as setValue(name, "true") does, which kotlin-compiler's PropertiesComponent lacks
            PropertiesComponent.getInstance().setValue(IGNORE_ULTIMATE_EDITION, true, false);
        }
        // The null check must precede the extension test, because the || chain stops at the first
        // true term and getProjectFile() is called again there.
        if (!CubaConstants.isCubaProject(project)
                || CubaConstants.isCubaPlatformProject(project)
                || project.getProjectFile() == null
                // the project file's own extension for its file type's default one, which kotlin-compiler's FileType lacks
                || "ipr".equals(project.getProjectFile().getExtension())) {
            return;
        }
        CubaProjectState projectState = CubaProjectState.getInstance(project);
        CubaProjectSyncManager syncManager = CubaProjectSyncManager.getInstance(project);
        // Saved state is reused only when it exists and is judged up to date; the Gradle file
        // checksums are saved before the model is rebuilt from that state without running Gradle.
        if (projectState.hasState() && syncManager.isStateUpToDate()) {
            syncManager.saveGradleFilesCRC();
            CubaProjectResolver.getInstance(project).importFromState(project, projectState);
        } else {
            // Otherwise the refresh is forced even if IntelliJ considers the project up to date,
            // and it runs asynchronously, so this method carries on before the import ends.
            ExternalSystemUtil.refreshProjects(new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                    .forceWhenUptodate(true)
                    .use(ProgressExecutionMode.START_IN_FOREGROUND_ASYNC));
        }

        ProjectFiles projectFiles = ProjectFiles.getInstance(project);
        // The import or refresh has already started here; a missing build.gradle only skips the
        // frame and inspection setup below.
        if (projectFiles.getBuildGradle() == null) {
            log.error("CUBA Plugin not initialized! " + projectFiles.getBuildGradlePath() + " file not found." );
            return;
        }

        //re-attach the main menu bar whenever the frame gains focus
        Object frameCandidate = WindowManager.getInstance().getIdeFrame(project);
        // getIdeFrame may return a ProjectFrameHelper wrapper, so it is unwrapped first; if
        // neither type matches, no listener is added.
        if (frameCandidate instanceof ProjectFrameHelper) {
            frameCandidate = ((ProjectFrameHelper) frameCandidate).getFrame();
        }
        if (frameCandidate instanceof IdeFrameImpl) {
            IdeFrameImpl frame = (IdeFrameImpl) frameCandidate;
            frame.addWindowFocusListener(new WindowFocusListener() {
                @Override
                public void windowGainedFocus(WindowEvent e) {
                    // addNotify re-creates the menu bar's native peer each time the frame regains
                    // focus.
                    if (frame.getJMenuBar() != null)
                        frame.getJMenuBar().addNotify();
                }
                @Override
                public void windowLostFocus(WindowEvent e) {}
            });
        }

        //disable the JPA object class signature inspection
        InspectionProfileImpl currentProfile = InspectionProfileManager.getInstance(project).getCurrentProfile();
        // getToolsOrNull is null when the inspection is not registered, so it is disabled only
        // where it exists.
        if (currentProfile.getToolsOrNull(JPA_OBJECT_CLASS_SIGNATURE_INSPECTION, project) != null) {
            currentProfile.disableToolByDefault(Collections.singleton(JPA_OBJECT_CLASS_SIGNATURE_INSPECTION), project);
        }
    }

}
