/*
 * Offers to move an HSQL-backed project from the old hsqldb dependency version to the new one in
 * build.gradle. projectImported checks whether the main database or a saved data store is HSQL and
 * schedules migrate through smartInvokeLater. migrate reads the build.gradle document and acts
 * only if it contains the exact old coordinate. It then asks for confirmation on the UI thread,
 * rewrites the text inside a write command, and refreshes the project with a Gradle task, stopping
 * a running project first. The nested startup activity requests the service at startup so the
 * constructor's subscription is in place early.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.CommonBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.psi.PsiDocumentManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class HsqlVersionMigrator implements ProjectDataImportedListener {

    private static final String DEPENDENCY_VERSION_OLD = "2.2.9";
    private static final String DEPENDENCY_VERSION_NEW = "2.4.1";
    /**
     * Joined with a version it forms the exact coordinate searched for, e.g.
     * org.hsqldb:hsqldb:2.2.9.
     */
    private static final String DEPENDENCY_GROUP_ARTIFACT = "org.hsqldb:hsqldb:";

    /**
     * Set only at the end of the confirmation runnable, whatever the answer. Early returns in
     * migrate leave it false, so each import checks again.
     */
    private boolean migrationDialogShown;

    private Project project;
    private StudioProject studioProject;
    private DataStoreManager dataStoreManager;

    public HsqlVersionMigrator(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.dataStoreManager = DataStoreManager.getInstance(project);

        // Connecting with the project as parent ties the subscription's lifetime to the project.
        project.getMessageBus().connect(project)
                .subscribe(PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    @Override
    public void projectImported() {
        if (!migrationDialogShown) {
            // Either condition is enough: HSQL as the current main database, or saved HSQL
            // properties in the data store manager.
            boolean migrationNeeded = studioProject.getMainDbProperties().getType() == DbType.HSQL
                    || dataStoreManager.getSavedMainDbProperties(DbType.HSQL) != null;
            if (migrationNeeded) {
                // magic two invokeLater ¯\_(ツ)_/¯
                DumbService.getInstance(project).smartInvokeLater(this::migrate);
            }
        }
    }

    private void migrate() {
        ProjectFiles projectFiles = ProjectFiles.getInstance(project);
        GroovyFileImpl buildGradle = projectFiles.getBuildGradle();
        // Reports the expected build.gradle path in the error and stops.
        if (buildGradle == null) {
            CubaNotificationsManager.error("build.gradle file not found",
                    projectFiles.getBuildGradlePath().toString(), project);
            return;
        }

        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        ProjectControl projectControl = ProjectControl.getInstance(project);
        Document buildGradleDocument = documentManager.getDocument(buildGradle);
        if (buildGradleDocument == null) {
            return;
        }
        String buildGradleText = buildGradleDocument.getText();
        String oldDependency = DEPENDENCY_GROUP_ARTIFACT + DEPENDENCY_VERSION_OLD;
        String newDependency = DEPENDENCY_GROUP_ARTIFACT + DEPENDENCY_VERSION_NEW;

        // Only this exact substring triggers the dialog. A coordinate written in any other form
        // leaves the file untouched.
        if (!buildGradleText.contains(oldDependency)) {
            return;
        }

        ApplicationManager.getApplication().invokeLater(() -> {

                boolean confirmed = StudioDialogManager.buildConfirmDialog(project)
                        .setCustomTitle(PmResourceBundle.message("HsqlVersionMigrator.title"))
                        .setTextAsHtml(PmResourceBundle.message("HsqlVersionMigrator.message", DEPENDENCY_VERSION_NEW))
                        .setCustomOkButtonText(CommonBundle.getContinueButtonText())
                        .build()
                        .showAndGet();

                if (confirmed) {
                    WriteCommandAction.runWriteCommandAction(project,
                            PmResourceBundle.message("HsqlVersionMigrator.title"),
                            null,
                            () -> {
                                // Replaces every occurrence in the document, then commits it so
                                // the PSI tree matches the new text.
                                buildGradleDocument.setText(buildGradleDocument.getText().replaceAll(oldDependency, newDependency));
                                documentManager.commitDocument(buildGradleDocument);
                            }
                    );
                    // Runs the Gradle tasks dropTomcat and setupTomcat after refreshing the
                    // project.
                    Runnable refresh = () -> ProjectWriter.getInstance(project).refreshProjectAndRunGradleTask("dropTomcat setupTomcat");
                    // A running project is stopped first. The refresh waits about three seconds on
                    // a pooled thread and then runs on the UI thread. An interruption only
                    // shortens the wait, and the refresh still runs.
                    if (projectControl.isRunning()) {
                        projectControl.stopProject();
                        ApplicationManager.getApplication().executeOnPooledThread(() -> {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                // причину не интересна нам
                            }
                            ApplicationManager.getApplication().invokeLater(refresh);
                        });
                    } else {
                        refresh.run();
                    }
                }
                // Set even when the user declines, so the dialog is not offered again by this
                // instance.
                migrationDialogShown = true;
        });

    }

    static class MyStartupActivity implements StartupActivity {

        private MyStartupActivity() {
        }

        /**
         * Requesting the service instantiates HsqlVersionMigrator, whose constructor subscribes it
         * to import events.
         */
        @Override
        public void runActivity(@NotNull Project project) {
            // bad practice but we need immediate initialization
            ServiceManager.getService(project, HsqlVersionMigrator.class);
        }
    }
}
