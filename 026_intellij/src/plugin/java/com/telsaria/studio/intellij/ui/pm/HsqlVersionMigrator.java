/*
 * Offers, once per instance, to move an HSQL project from the old hsqldb dependency version to the
 * new one in build.gradle. After each project data import, the listener checks the database type
 * and schedules migrate, which looks for the old coordinate in the build script text. If the
 * coordinate is found, a continue/cancel dialog is posted to the event thread. On continue, the
 * text is rewritten in a write command, and Tomcat is dropped and set up again, with a running
 * project stopped first.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.HsqlType;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.intellij.CubaDumbService;
import com.intellij.CommonBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class HsqlVersionMigrator implements ProjectDataImportedListener {

    private static final String DEPENDENCY_VERSION_OLD = "2.2.9";
    private static final String DEPENDENCY_VERSION_NEW = "2.4.1";
    private static final String DEPENDENCY_GROUP_ARTIFACT = "org.hsqldb:hsqldb:";

    /**
     * Set once the dialog has closed, on either button; while it is false, every import schedules
     * a new check.
     */
    private boolean migrationDialogShown;
    private Project project;
    private StudioProject studioProject;
    private DataStoreManager dataStoreManager;

    public HsqlVersionMigrator(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        dataStoreManager = DataStoreManager.getInstance(project);

        // The connection is tied to the project's lifetime, so the subscription ends when the
        // project is disposed.
        project.getMessageBus().connect(project).subscribe(PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    @Override
    public void projectImported() {
        // The check passes if either the main database is HSQL or the data store manager has HSQL
        // main properties.
        if (!migrationDialogShown
                && (studioProject.getMainDbProperties().getType() instanceof HsqlType || dataStoreManager.getMainDbProperties(DbType.HSQL) != null)) {
            CubaDumbService.smartInvokeLater(project, this::migrate);
        }
    }

    private void migrate() {
        ProjectFiles projectFiles = ProjectFiles.getInstance(project);
        GroovyFileImpl buildGradle = projectFiles.getBuildGradle();
        // Without a build script there is nothing to migrate, so the error is reported and the
        // flag stays false.
        if (buildGradle == null) {
            CubaNotificationsManager.errorReport("build.gradle file not found", projectFiles.getBuildGradlePath().toString(), project);
            return;
        }

        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        ProjectControl projectControl = ProjectControl.getInstance(project);

        Document buildGradleDocument = documentManager.getDocument(buildGradle);
        if (buildGradleDocument == null) {
            return;
        }
        String buildGradleText = buildGradleDocument.getText();
        // With the constants, these are org.hsqldb:hsqldb:2.2.9 and org.hsqldb:hsqldb:2.4.1.
        String oldDependency = DEPENDENCY_GROUP_ARTIFACT + DEPENDENCY_VERSION_OLD;
        String newDependency = DEPENDENCY_GROUP_ARTIFACT + DEPENDENCY_VERSION_NEW;

        // A project already on another version leaves the flag unset and is checked again on the
        // next import.
        if (!buildGradleText.contains(oldDependency)) {
            return;
        }

        // The dialog work is posted to the event thread, and the flag is set at the end of this
        // runnable.
        ApplicationManager.getApplication().invokeLater(() -> {
            boolean imediateMigrate = Messages.OK == Messages.showOkCancelDialog(project,
                    PmResourceBundle.message("HsqlVersionMigrator.message", DEPENDENCY_VERSION_NEW),
                    PmResourceBundle.message("HsqlVersionMigrator.title"),
                    CommonBundle.getContinueButtonText(), "Cancel", Messages.getWarningIcon());
            if (imediateMigrate) {
                WriteCommandAction.writeCommandAction(project).withName(PmResourceBundle.message("HsqlVersionMigrator.title")).run(() -> {
                    // The text is read again inside the write action and every occurrence is
                    // replaced, then the document is committed so the PSI tree matches it.
                    String replaced = buildGradleDocument.getText().replaceAll(oldDependency, newDependency);
                    buildGradleDocument.setText(replaced);
                    documentManager.commitDocument(buildGradleDocument);
                });

                // A running project is stopped and given three seconds, off the event thread, before
                // the dropTomcat and setupTomcat tasks run.
                ProjectWriter projectWriter = ProjectWriter.getInstance(project);
                // Both Gradle tasks are passed as one space-separated string.
                Runnable refresh = () -> projectWriter.refreshProjectAndRunGradleTask("dropTomcat setupTomcat", true);
                if (projectControl.isRunning()) {
                    projectControl.stopProject();
                    AppExecutorUtil.getAppExecutorService().execute(() -> {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ignored) {
                        }
                        // After the wait, the refresh is sent back to the event thread.
                        ApplicationManager.getApplication().invokeLater(refresh);
                    });
                } else {
                    refresh.run();
                }
            }
            migrationDialogShown = true;
        });
    }
}
