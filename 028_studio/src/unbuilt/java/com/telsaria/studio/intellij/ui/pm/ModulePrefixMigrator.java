/*
 * Listens for finished project data imports and offers the migration dialog when three things
 * hold: the parsed project has no modulePrefix variable, the user has not opted out, and the
 * listener fires on the UI thread. If the dialog is declined, a notification follows. Migration
 * declares modulePrefix in build.gradle and settings.gradle and rewrites literals that spell out
 * the prefix so they use the variable. Each file is edited on a copy of its PSI with
 * ModulePrefixRecursiveElementVisitor. The dialog and the visitor share the modulePrefix and
 * projectConfigState fields, and migrate uses the prefix last stored by projectImported.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.messages.MessageBus;

import java.util.List;

import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariableDeclaration;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

/**
 * After project import, offers a migration dialog if the "modulePrefix" variable is not defined in build.gradle
 * (and shows a notification if the dialog is declined).
 * The migration replaces '*ModulePrefix*-*' to '$*ModulePrefix*-*'
 */
public class ModulePrefixMigrator implements ProjectDataImportedListener {
    private Project project;
    private StudioProject studioProject;

    ProjectParseHelper projectParseHelper;
    GroovyPsiElementFactory groovyPsiElementFactory;
    private PsiDocumentManager psiDocumentManager;

    /**
     * Holds the persisted askModulePrefixMigration flag; the dialog's do-not-ask option writes it
     * and projectImported reads it.
     */
    ProjectState projectConfigState;

    /**
     * Prefix read from the project on each import; the dialog message, the new variable
     * declaration and the visitor's patterns are all built from it.
     */
    String modulePrefix;

    public ModulePrefixMigrator(Project project,
                                StudioProject studioProject,
                                ProjectParseHelper projectParseHelper,
                                GroovyPsiElementFactory groovyPsiElementFactory,
                                MessageBus bus,
                                PsiDocumentManager psiDocumentManager) {
        this.project = project;
        this.studioProject = studioProject;
        this.projectParseHelper = projectParseHelper;
        this.groovyPsiElementFactory = groovyPsiElementFactory;
        this.psiDocumentManager = psiDocumentManager;

        this.projectConfigState = PluginProjectConfig.getInstance(project).getState();

        // The connection is tied to the project, so the subscription ends when the project is
        // disposed.
        bus.connect(project).subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    public static ModulePrefixMigrator getInstance(Project project) {
        return project.getComponent(ModulePrefixMigrator.class);
    }

    @Override
    public void projectImported() {
        // Stored before the check so the prefix is current even when no dialog is shown.
        modulePrefix = studioProject.getModulePrefix();

        if (studioProject.isCubaProjectParsed()
                && !studioProject.isModulePrefixVariableDefined()
                && projectConfigState.askModulePrefixMigration) {
            // The dialog is shown later on the UI thread rather than inside the listener call;
            // showAndGet returns false on cancel or close, which triggers the notification.
            ApplicationManager.getApplication().invokeLater(() -> {
                if (!new ModulePrefixMigrationDialog(ModulePrefixMigrator.this, project).showAndGet()) {
                    CubaNotificationsManager.showNotification(PmResourceBundle.message("ModulePrefixMigrator.notificationMessage"),
                            project);
                }
            });
        }
    }

    /**
     * Adds the modulePrefix variable and replaces 'modulePrefix-*' to '$modulePrefix-' in build.gradle and settings.gradle
     */
    public void migrate(boolean refreshProject) {
        // Both file edits run inside one write command, so the PSI changes are allowed and form a
        // single undoable step.
        WriteCommandAction.runWriteCommandAction(project, "Module prefix migration", null,
                () -> {
                    // For prefix app this builds the declaration def modulePrefix = 'app', which
                    // both files receive.
                    GrVariableDeclaration fieldDef =
                            groovyPsiElementFactory.createFieldDeclarationFromText("def modulePrefix = '" + modulePrefix + "'");

                    updateBuildGradleDocument(fieldDef);
                    updateSettingsGradleDocument(fieldDef);
                }
        );

        // The dialog passes true, so Gradle re-imports the changed scripts in the background.
        if (refreshProject) {
            ExternalSystemUtil.refreshProjects(
                    new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                            .useDefaultCallback()
                            .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                            .build());
        }
    }

    private void updateBuildGradleDocument(GrVariableDeclaration fieldDef) {
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        if (buildGradle == null) {
            CubaNotificationsManager.error("build.gradle file not found", project);
            return;
        }

        // Edits go to a copy, so the real file changes only through its document in one setText
        // call.
        GroovyFileImpl copiedFile = (GroovyFileImpl) buildGradle.copy();

        List<PsiElement> modulesElements = projectParseHelper.getModulesDefinitions(copiedFile);
        // Without module definitions there is no anchor for the variable, so the file is left
        // untouched.
        if (modulesElements.isEmpty()) {
            CubaNotificationsManager.error("Invalid build.gradle file. No module definitions found", project);
            return;
        }

        // Two line terminators go before the first module definition and the variable goes before
        // them, leaving the declaration followed by a blank line above the modules.
        PsiElement lineTerminator = copiedFile.addBefore(
                groovyPsiElementFactory.createLineTerminator(2),
                modulesElements.get(0));

        copiedFile.addBefore(fieldDef, lineTerminator);

        // Passing true enables the build.gradle-only rewrites in the visitor.
        ModulePrefixRecursiveElementVisitor visitor = new ModulePrefixRecursiveElementVisitor(this, true);
        copiedFile.accept(visitor);
        visitor.processResult();

        Document document = psiDocumentManager.getDocument(buildGradle);
        if (document != null) {
            document.setText(copiedFile.getText());

            // Committing makes the file's PSI match the new document text.
            psiDocumentManager.commitDocument(document);
        }
    }

    private void updateSettingsGradleDocument(GrVariableDeclaration fieldDef) {
        GroovyFileImpl settingsGradle = ProjectFiles.getInstance(project).getSettingsGradle();
        if (settingsGradle == null) {
            CubaNotificationsManager.error("settings.gradle file not found", project);
            return;
        }

        GroovyFileImpl copiedFile = (GroovyFileImpl) settingsGradle.copy();

        // The first include call is the insertion anchor; without it nothing is written.
        GrMethodCallExpression include = projectParseHelper.getMethodCall(copiedFile, "include", false);
        if (include == null) {
            CubaNotificationsManager.error("Invalid settings.gradle file. Include call not found", project);
            return;
        }

        // A single terminator here puts the declaration on its own line directly above the include
        // call.
        PsiElement lineSeparator = copiedFile.addBefore(
                groovyPsiElementFactory.createLineTerminator(1),
                include);

        copiedFile.addBefore(fieldDef, lineSeparator);

        // Passing false limits the visitor to the quoted ':prefix-' project path rewrite.
        ModulePrefixRecursiveElementVisitor visitor = new ModulePrefixRecursiveElementVisitor(this, false);
        copiedFile.accept(visitor);
        visitor.processResult();

        // With no document the edited copy is discarded and the file keeps its old text.
        Document document = psiDocumentManager.getDocument(settingsGradle);
        if (document != null) {
            document.setText(copiedFile.getText());
        }
    }
}
