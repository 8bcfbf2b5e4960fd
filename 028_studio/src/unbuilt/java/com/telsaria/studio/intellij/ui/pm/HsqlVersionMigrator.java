/*
 * Offers to upgrade the HSQLDB dependency in build.gradle from the old pinned version to the new
 * one, after project data is imported and the project uses HSQL. Each import event schedules
 * migrate on the event thread. migrate checks that build.gradle exists and still holds the old
 * coordinate, then schedules a confirmation dialog. On confirmation the document is rewritten in a
 * write command and Tomcat is rebuilt by Gradle tasks, after the project is stopped if it is
 * running.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.CommonBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.util.messages.MessageBus;

import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class HsqlVersionMigrator implements ProjectDataImportedListener {

    private static final String DEPENDENCY_VERSION_OLD = "2.2.9";
    private static final String DEPENDENCY_VERSION_NEW = "2.4.1";

    /**
     * Prefix joined with either version to form the full coordinate, as in
     * org.hsqldb:hsqldb:2.2.9.
     */
    private static final String DEPENDENCY_GROUP_ARTIFACT = "org.hsqldb:hsqldb:";

    /**
     * Set after the dialog closes, whatever the answer. The early returns in migrate leave it
     * false, so a later import checks again.
     */
    private boolean migrationDialogShown;

    private Project project;
    private StudioProject studioProject;
    private DataStoreManager dataStoreManager;

    public HsqlVersionMigrator(Project project, StudioProject studioProject, MessageBus messageBus, DataStoreManager dataStoreManager) {
        this.project = project;
        this.studioProject = studioProject;
        this.dataStoreManager = dataStoreManager;
        // The connection is tied to the project, so the subscription ends when the project is
        // disposed.
        messageBus.connect(project).subscribe(PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    @Override
    public void projectImported() {
        if (migrationDialogShown) {
            return;
        }

        // Applies when the main database is HSQL or when commented-out HSQL main database settings
        // exist. The disposed condition drops the queued call if the project closes first.
        if (studioProject.getMainDbProperties().getType() == DbType.HSQL || dataStoreManager.getCommentedMainDbProperties(DbType.HSQL) != null) {
            ApplicationManager.getApplication().invokeLater(this::migrate, project.getDisposed());
        }
    }

    private void migrate() {
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        // A missing build.gradle is reported as an error; a missing document or an absent old
        // coordinate returns silently.
        if (buildGradle == null) {
            CubaNotificationsManager.error("build.gradle file not found", project);
            return;
        }

        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);

        ProjectControl projectControl = ProjectControl.getInstance(project);

        Document document = documentManager.getDocument(buildGradle);
        if (document == null) {
            return;
        }
        String text = document.getText();
        String oldDependency = DEPENDENCY_GROUP_ARTIFACT + DEPENDENCY_VERSION_OLD;
        String newDependency = DEPENDENCY_GROUP_ARTIFACT + DEPENDENCY_VERSION_NEW;
        if (!text.contains(oldDependency)) {
            return;
        }
        // The dialog runs in a second deferred step. The current document text is what gets
        // rewritten.
        ApplicationManager.getApplication().invokeLater(() -> {
            boolean ok = StudioDialogManager.buildConfirmDialog(project)
                    .setCustomTitle(PmResourceBundle.message("HsqlVersionMigrator.title"))
                    .setTextAsHtml(PmResourceBundle.message("HsqlVersionMigrator.message", DEPENDENCY_VERSION_NEW))
                    .setCustomOkButtonText(CommonBundle.getContinueButtonText())
                    .build()
                    .showAndGet();

            if (ok) {
                WriteCommandAction.runWriteCommandAction(project, PmResourceBundle.message("HsqlVersionMigrator.title"),
                        null, () -> {
                    // Committing after setText keeps the PSI tree of build.gradle in step with the
                    // edited document.
                    document.setText(document.getText().replaceAll(oldDependency, newDependency));
                    documentManager.commitDocument(document);
                });

                // A running project is stopped, then the code waits 3 seconds, off the event thread,
                // before Tomcat is rebuilt. An interrupt only shortens the wait.
                ProjectWriter writer = ProjectWriter.getInstance(project);
                // Wrapped in a Runnable so the same refresh runs either at once or after the
                // delayed stop.
                Runnable refresh = () -> writer.refreshProjectAndRunGradleTask("dropTomcat setupTomcat");
                if (projectControl.isRunning()) {
                    projectControl.stopProject();
                    ApplicationManager.getApplication().executeOnPooledThread(() -> {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ignored) {
                        }
                        // Returns to the event thread for the refresh once the pause ends.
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
