/*
 * Per-project listener that, after project data import, warns when the build script still has
 * pre-migration tomcat settings and offers to rewrite it. The check runs CheckBuildGradleVisitor
 * over the build.gradle PSI. The rewrite runs MigrateBuildGradleVisitor to collect edits and
 * applies them in one write command. It then moves deploy/tomcat to deploy/tomcat.old and asks the
 * project writer to refresh. Any exception during migration is passed to the notification
 * manager's error report instead of propagating.
 */
package com.telsaria.studio.intellij.notify;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.CommonBundle;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.psi.PsiElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class NotMigratedProjectNotifications implements ProjectDataImportedListener {

    private boolean notificationShown;

    final Project project;

    ProjectState projectState;

    public NotMigratedProjectNotifications(Project project) {
        this.project = project;
        // projectState is assigned before subscribing, so it is set by the time any callback
        // arrives through the subscription.
        this.projectState = PluginProjectConfig.getInstance(project).getState();
        ProjectDataImportedListener.subscribe(project, this);
    }

    @Override
    public void projectImported() {
        showNotMigratedProjectNotification();
    }

    private void showNotMigratedProjectNotification() {
        // The cheap checks come first. isProperlyMigratedProject walks the whole build script, so
        // it runs only when the shown flag, the suppress flag and the platform_7_2_plus check all
        // let the notification through.
        if (notificationShown || projectState.suppressNotMigratedProjectNotification
                || !PlatformVersion.platform_7_2_plus(project) || isProperlyMigratedProject()) {
            return;
        }

        NotificationAction migrateAction = new NotificationAction(
                PmResourceBundle.message("NotMigratedProjectWarning.migrateNow")) {

            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                // Re-checks at click time because the script may have changed since the balloon
                // appeared. An already migrated script is left untouched.
                if (isProperlyMigratedProject()) {
                    return;
                }

                if (Messages.showOkCancelDialog(project,
                        PmResourceBundle.message("confirm.text"),
                        PmResourceBundle.message("confirm.title"),
                        CommonBundle.getContinueButtonText(),
                        CommonBundle.getCancelButtonText(),
                        null) == Messages.OK) {
                    // Runs only when the user picks Continue. Cancel, or closing the dialog, skips
                    // the migration.
                    migrateBuildGradle();
                }
            }
        };

        NotificationAction suppressAction = new NotificationAction(
                PmResourceBundle.message("NotMigratedProjectWarning.suppress")) {

            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                // Stored in the project state, so later imports for this project stop at the first
                // guard.
                projectState.suppressNotMigratedProjectNotification = true;
                notification.hideBalloon();
            }
        };

        ApplicationManager.getApplication().invokeLater(() -> {
            CubaNotificationsManager.showNotification(
                    null,
                    PmResourceBundle.message("NotMigratedProjectWarning.notificationMessage"),
                    NotificationType.WARNING,
                    project,
                    null,
                    new NotificationAction[]{migrateAction, suppressAction},
                    true);
            notificationShown = true;
        });
    }

    /**
     * A missing build script counts as migrated, so such projects never see the warning.
     */
    final boolean isProperlyMigratedProject() {
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        if (buildGradle != null) {
            CheckBuildGradleVisitor visitor = new CheckBuildGradleVisitor();
            buildGradle.accept(visitor);
            return visitor.isProperlyMigratedProject();
        } else {
            return true;
        }
    }

    final void migrateBuildGradle() {
        try {
            // The whole rewrite is one named write command. All deletions run before any
            // replacement, and because toReplace is a HashMap, replacements follow no set order.
            WriteCommandAction.runWriteCommandAction(project, "Migrate Project", null, (Runnable) () -> {
                GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
                if (buildGradle == null) {
                    return;
                }

                GroovyPsiElementFactory factory = GroovyPsiElementFactory.getInstance(project);

                List<GrExpression> toDelete = new ArrayList<>();
                Map<GrExpression, GrExpression> toReplace = new HashMap<>();
                MigrateBuildGradleVisitor visitor = new MigrateBuildGradleVisitor(factory, toReplace, toDelete);
                buildGradle.accept(visitor);

                toDelete.forEach(PsiElement::delete);
                toReplace.forEach(PsiElement::replace);
            });

            // Runs after the write command returns. An existing deploy/tomcat.old is deleted first
            // so the move target is free, then deploy/tomcat is moved there. When deploy/tomcat
            // does not exist, no files are touched.
            Path path = Paths.get(StudioProject.getInstance(project).getPath(), "deploy", "tomcat");
            Path oldPath = Paths.get(StudioProject.getInstance(project).getPath(), "deploy", "tomcat.old");
            if (Files.exists(path)) {
                if (Files.exists(oldPath)) {
                    FileUtil.delete(oldPath.toFile());
                }
                FileUtil.moveDirWithContent(path.toFile(), oldPath.toFile());
            }

            ProjectWriter.getInstance(project).refreshProject();
        } catch (Exception e) {
            CubaNotificationsManager.errorReport("Migration Failed", e, project);
        }
    }
}
