/*
 * Checks, after each Gradle project import, whether the JDK chosen as the Gradle JVM fits the
 * project's platform version, and shows a warning if it does not. The constructor subscribes
 * validateJdkVersion to both the imported and the import-failed events. The method returns early
 * for a disposed project, a suppressed warning, dumb mode, a non-CUBA project, a project not
 * linked to Gradle, or a JDK that can't be resolved. The warning's action sets an application-wide
 * flag that stops all later warnings.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectCreator;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkException;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

import org.jetbrains.plugins.gradle.settings.GradleProjectSettings;
import org.jetbrains.plugins.gradle.settings.GradleSettings;

public class ValidateJdkManager {

    private Project project;

    public ValidateJdkManager(Project project) {
        this.project = project;

        // Subscribing to both events makes the check run whether the import succeeded or failed.
        ProjectDataImportedListener.subscribe(project, this::validateJdkVersion);
        ProjectDataImportFailedListener.subscribe(project, this::validateJdkVersion);
    }

    private void validateJdkVersion() {
        PluginApplicationConfigState pluginApplicationConfigState = PluginApplicationConfigState.getInstance();

        // The suppression flag lives in application config state, so once set it silences the
        // warning for every project.
        if (project.isDisposed() || pluginApplicationConfigState.suppressValidateJdkNotification)
            return;

        // While indexing is running the check is skipped, and it runs again only on the next
        // import event.
        if (DumbService.isDumb(project) || !CubaConstants.isCubaProject(project))
            return;

        StudioProject studioProject = StudioProject.getInstance(project);
        // Gradle settings are looked up by the studio project's path; null means no Gradle project
        // is linked at that path, so there is nothing to check.
        GradleProjectSettings gradleProjectSettings =
                GradleSettings.getInstance(project).getLinkedProjectSettings(studioProject.getPath());
        if (gradleProjectSettings == null)
            return;

        String gradleJvm = gradleProjectSettings.getGradleJvm();
        try {
            // getJdk can throw ExternalSystemJdkException, which the outer catch treats as nothing
            // to validate.
            Sdk jdk = ExternalSystemJdkUtil.getJdk(project, gradleJvm);
            if (jdk == null) return;
            try {
                // validateJdk reports an unsuitable JDK by throwing ConfigurationException, and
                // its title and message become the warning's text.
                ProjectCreator.validateJdk(PlatformVersion.getVersion(project), jdk);
            } catch (ConfigurationException e) {
                // The action closes this notification and sets the persistent flag checked at the
                // start of the method.
                NotificationAction suppressAction = NotificationAction.create(
                        AppResourceBundle.message("Browser.initJxBrowserExceptionNotification.actions.ignore"),
                        (anActionEvent, notification) -> {
                            notification.expire();
                            pluginApplicationConfigState.suppressValidateJdkNotification = true;
                        });
                CubaNotificationsManager.showLogOnlyNotification(
                        e.getTitle(),
                        e.getMessage(),
                        NotificationType.WARNING,
                        project,
                        suppressAction
                );
            }
        } catch (ExternalSystemJdkException ignored) {
            // A Gradle JVM that can't be resolved ends the check silently.
            return;
        }
    }
}
