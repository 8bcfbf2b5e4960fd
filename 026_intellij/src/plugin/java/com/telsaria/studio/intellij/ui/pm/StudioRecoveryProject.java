/*
 * Records a project's last known good Gradle setup and puts it back on demand. After each project
 * data import of a parsed project, projectImported saves two things into CubaGroovyState: the text
 * of the buildscript call from build.gradle, and three repository credential properties from the
 * Gradle properties. restoreToLastStableState asks for confirmation and then reads that saved
 * model. Inside one write command it rewrites the buildscript call and the credential lines of the
 * Gradle properties file, and afterwards it starts a background Gradle reimport. A save must
 * therefore have happened for a restore to have anything to apply.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.appcomponents.GradlePropertiesEditor;
import com.telsaria.studio.intellij.project.resolve.CubaGroovyState;
import com.telsaria.studio.intellij.project.resolve.model.CubaGroovyModel;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class StudioRecoveryProject {

    private static final Logger log = Logger.getInstance(StudioRecoveryProject.class);
    /**
     * Obtained once in the constructor and used by restoreToLastStableState, hasNoProperties and
     * hasBuildScript; projectImported fetches its own instance instead.
     */
    private final CubaGroovyState cubaGroovyState;

    private final Project project;

    /**
     * The listener registered here drives saving: it fires on every project data import, but it
     * hands projectImported to MetadataUtil.ra only when the project has been parsed, so imports
     * of unparsed projects record nothing.
     */
    public StudioRecoveryProject(Project project) {
        this.project = project;
        this.cubaGroovyState = CubaGroovyState.getInstance();
        ProjectDataImportedListener.subscribe(project, () -> {
            if (StudioProject.isCubaProjectParsed(project)) {
                MetadataUtil.ra(() -> projectImported(project));
            }
        });
    }

    @NotNull
    public static StudioRecoveryProject getInstance(@NotNull Project project) {
        // Returns the instance registered as a project component rather than building a new one,
        // so callers share its subscription and state.
        return project.getComponent(StudioRecoveryProject.class);
    }

    /**
     * The model starts as the one CubaGroovyState creates. When the Gradle properties can be read,
     * it is replaced by a fresh property model holding only the credentials found there, so a
     * missing key stays unset rather than being taken from the created model.
     */
    public void projectImported(Project project) {
        CubaGroovyState cubaGroovyState = CubaGroovyState.getInstance();

        CubaGroovyModel state = cubaGroovyState.createCubaGroovyModel(project);
        Properties gradleProperties = GradlePropertiesEditor.getInstance().getGradleProperties();

        if (gradleProperties != null) {
            CubaGroovyState.CubaGroovyPropertyModelState propertyState = new CubaGroovyState.CubaGroovyPropertyModelState();
            Optional.ofNullable(gradleProperties.getProperty("premiumRepoUser")).ifPresent(propertyState::setPremiumRepoUser);
            Optional.ofNullable(gradleProperties.getProperty("premiumRepoPass")).ifPresent(propertyState::setPremiumRepoPass);
            Optional.ofNullable(gradleProperties.getProperty("bintrayPremiumRepoUser")).ifPresent(propertyState::setBintrayPremiumRepoUser);
            state = propertyState;
        }

        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();

        // Nothing is saved when build.gradle is absent, not even the credentials gathered above;
        // when it has no buildscript call, null is stored as the script.
        if (buildGradle != null) {
            GrMethodCallExpression buildScriptMethodCall = ProjectParseHelper.getMethodCall(buildGradle, "buildscript", false);
            String buildScriptStr = buildScriptMethodCall != null ? buildScriptMethodCall.getText() : null;
            state.setLastStableBuildScript(buildScriptStr);
            cubaGroovyState.updateState(state, project);
        }
    }

    /**
     * Queued through ExternalSystemUtil.invokeLater and run asynchronously in the background, so
     * this returns before the Gradle refresh completes.
     */
    public void reimportProject() {
        ExternalSystemUtil.invokeLater(project, () -> ExternalSystemUtil.refreshProjects(new ImportSpecBuilder(
                project, GradleConstants.SYSTEM_ID)
                .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                .build()));
    }

    public void restoreToLastStableState() {

        // Nothing to restore, or the user cancelled the confirmation
        if (!this.hasBuildScript() && this.hasNoProperties()
                || 2 == Messages.showOkCancelDialog(project,
                AppResourceBundle.message("RecoverCubaProjectAction.restoreToDefaultState.text"),
                AppResourceBundle.message("RecoverCubaProjectAction.restoreToDefaultState.title"),
                "OK", "Cancel", Messages.getWarningIcon())) {
            return;
        }

        // Checked before the write command, so a missing file only shows a warning and neither
        // edits the files nor reimports.
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();

        if (buildGradle == null) {
            CubaNotificationsManager.showNotification("Build.gradle file not found", NotificationType.WARNING, project);
            return;
        }

        // All edits run in one write command, which the IDE requires for changing PSI such as the
        // buildscript call.
        WriteCommandAction.runWriteCommandAction(project, "Restore to Default state", null, () -> {
            CubaGroovyModel cubaGroovyModel = cubaGroovyState.createCubaGroovyModel(project);
            // When a stored script exists but build.gradle now has no buildscript call, only a
            // warning is shown; the properties below are still restored.
            if (this.hasBuildScript()) {
                GrMethodCallExpression buildScriptMethodCall = ProjectParseHelper.getMethodCall(buildGradle, "buildscript", false);
                if (buildScriptMethodCall == null) {
                    CubaNotificationsManager.showNotification(
                            AppResourceBundle.message("RecoverCubaProjectAction.error.caption"),
                            AppResourceBundle.message("RecoverCubaProjectAction.error.text"),
                            NotificationType.WARNING, project);
                } else {
                    // The whole buildscript call is swapped for an expression parsed from the
                    // saved text, so edits made to that block since the last save are discarded.
                    buildScriptMethodCall.replace(GroovyPsiElementFactory.getInstance(project)
                            .createExpressionFromText(cubaGroovyModel.getLastStableBuildScript()));
                }
            }
            GradlePropertiesEditor gradlePropertiesEditor = GradlePropertiesEditor.getInstance();
            Properties gradleProperties = gradlePropertiesEditor.getGradleProperties();
            // Saved credentials overwrite the in-memory values only where the saved model has
            // them; a null saved value leaves the current one in place.
            if (gradleProperties != null) {
                Optional.ofNullable(cubaGroovyModel.getBintrayPremiumRepoUser())
                        .ifPresent(user -> gradleProperties.put("bintrayPremiumRepoUser", user));
                Optional.ofNullable(cubaGroovyModel.getPremiumRepoUser())
                        .ifPresent(user -> gradleProperties.put("premiumRepoUser", user));
                Optional.ofNullable(cubaGroovyModel.getPremiumRepoPass())
                        .ifPresent(pass -> gradleProperties.put("premiumRepoPass", pass));

                Path propertiesGradle = gradlePropertiesEditor.getGradlePropertiesFile();
                // The file is created empty so the line-based rewrite below can read it; if
                // creation fails, nothing is written, but the write command ends normally and the
                // reimport still runs.
                if (!Files.exists(propertiesGradle)) {
                    try {
                        Files.createFile(propertiesGradle);
                    } catch (IOException e) {
                        log.error("Gradle properties create error", e);
                        return;
                    }
                }

                try {
                    Path gradleProperiesPath = propertiesGradle.toFile().toPath();
                    List<String> strings = Files.readAllLines(gradleProperiesPath);
                    // The clone keeps every value for lookup while keys are removed from
                    // gradleProperties as their lines are rewritten. For example, take a line
                    // premiumRepoUser=old with saved values alice for premiumRepoUser and x for
                    // premiumRepoPass: that line becomes premiumRepoUser=alice, and only
                    // premiumRepoPass is left to append.
                    Properties restoredProperties = (Properties) gradleProperties.clone();
                    for (int i = 0; i < strings.size(); i++) {
                        // A line counts as a credential line when it contains a name anywhere, so
                        // a comment mentioning premiumRepoPass is rewritten too; every matching
                        // line is rewritten, not only the first.
                        String foundProperty = getPropertyOrNull(strings.get(i));
                        if (foundProperty != null && restoredProperties.getProperty(foundProperty) != null) {
                            String property = String.format("%s=%s", foundProperty, restoredProperties.getProperty(foundProperty));
                            strings.set(i, property);
                            gradleProperties.remove(foundProperty);
                        }
                    }

                    // Each credential still without a line is appended after a blank line, in this
                    // fixed order; other keys in gradleProperties are never appended.
                    String[] propertyNames = {"bintrayPremiumRepoUser", "premiumRepoUser", "premiumRepoPass"};
                    for (String propertyName : propertyNames) {
                        if (gradleProperties.containsKey(propertyName)) {
                            strings.add("");
                            strings.add(propertyName + "=" + gradleProperties.getProperty(propertyName));
                        }
                    }
                    // Replaces the whole file with the edited lines, keeping every unrelated line
                    // as it was read.
                    Files.write(gradleProperiesPath, strings);
                } catch (IOException e) {
                    log.error("Gradle properties store error", e);
                }
            }
        });

        // Runs after the write command even when restoring only warned or failed to store the
        // properties.
        reimportProject();
    }

    /**
     * Checks the names in this order and returns the first one the line contains, matching
     * case-sensitively anywhere in the text; null means the line holds no credential.
     */
    @Nullable
    public String getPropertyOrNull(String str) {
        return str.contains("bintrayPremiumRepoUser")
                ? "bintrayPremiumRepoUser"
                : str.contains("premiumRepoUser")
                ? "premiumRepoUser"
                : str.contains("premiumRepoPass")
                ? "premiumRepoPass"
                : null;
    }

    /**
     * True only when the saved model holds none of the three credentials; an empty but non-null
     * value still counts as present.
     */
    public boolean hasNoProperties() {
        boolean result = true;
        CubaGroovyModel cubaGroovyModel = cubaGroovyState.createCubaGroovyModel(project);
        if (Optional.ofNullable(cubaGroovyModel.getBintrayPremiumRepoUser()).isPresent()
                || Optional.ofNullable(cubaGroovyModel.getPremiumRepoUser()).isPresent()
                || Optional.ofNullable(cubaGroovyModel.getPremiumRepoPass()).isPresent()) {
            result = false;
        }

        return result;
    }

    public boolean hasBuildScript() {
        return cubaGroovyState.hasBuildScript(project);
    }
}
