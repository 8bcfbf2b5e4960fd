/*
 * Reacts to each project data import. If a parsed project has no `modulePrefix` variable and the
 * project setting still allows asking, it shows the migration dialog, and declining posts a
 * notification. `migrate` inserts `def modulePrefix = '<prefix>'` into build.gradle and
 * settings.gradle inside one write command. Through `ModulePrefixRecursiveElementVisitor` it
 * rewrites hard-coded prefixed strings to use the variable, and it can then start a background
 * Gradle refresh. Each file is edited as a PSI copy whose text is written back into the real
 * document. `modulePrefix` is captured in `projectImported` and read by the dialog and visitor, so
 * `migrate` depends on an import having run first.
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

import java.util.List;

import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariableDeclaration;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class ModulePrefixMigrator implements ProjectDataImportedListener {
    private Project project;

    private StudioProject studioProject;
    /**
     * Package-private so the visitor can build replacement expressions with the same factory.
     */
    GroovyPsiElementFactory groovyPsiElementFactory;
    private PsiDocumentManager psiDocumentManager;

    /**
     * Shared with the dialog, whose do-not-ask option reads and writes `askModulePrefixMigration`
     * here.
     */
    ProjectState projectConfigState;

    /**
     * The prefix as last read from the project; the dialog message, the inserted declaration and
     * the visitor's patterns all use it.
     */
    String modulePrefix;

    public ModulePrefixMigrator(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        groovyPsiElementFactory = GroovyPsiElementFactory.getInstance(project);
        psiDocumentManager = PsiDocumentManager.getInstance(project);
        projectConfigState = PluginProjectConfig.getInstance(project).getState();

        // Using the project as the connection's disposable ends the subscription when the project
        // is disposed.
        project.getMessageBus().connect(project).subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    public static ModulePrefixMigrator getInstance(Project project) {
        return project.getComponent(ModulePrefixMigrator.class);
    }

    @Override
    public void projectImported() {
        // Assigned before the checks so later dialog and `migrate` calls see the current prefix
        // even if no prompt is shown now.
        modulePrefix = studioProject.getModulePrefix();
        if (studioProject.isCubaProjectParsed() && !studioProject.isModulePrefixVariableDefined()
                && projectConfigState.askModulePrefixMigration) {
            // The modal dialog is posted to the UI thread rather than shown from inside the
            // listener call.
            ApplicationManager.getApplication().invokeLater(() -> {
                boolean ok = new ModulePrefixMigrationDialog(this, project).showAndGet();
                // False covers both Cancel and closing the window; the notification then tells the
                // user how to migrate later.
                if (!ok) {
                    CubaNotificationsManager.showNotification(PmResourceBundle.message("ModulePrefixMigrator.notificationMessage"), project);
                }
            });
        }
    }

    public void migrate(boolean refreshProjects) {
        // PSI and document edits need write access; one command groups both files' changes into a
        // single undoable step.
        WriteCommandAction.runWriteCommandAction(project, "Module prefix migration", null, () -> {
            // For prefix `sales` the text is `def modulePrefix = 'sales'`; the one declaration
            // element is passed to both file updates.
            GrVariableDeclaration modulePrefixDeclaration = groovyPsiElementFactory.createFieldDeclarationFromText(
                                                        "def modulePrefix = '" + modulePrefix + "'");
            updateBuildGradleDocument(modulePrefixDeclaration);
            updateSettingsGradleDocument(modulePrefixDeclaration);
        });

        // The refresh is started outside the write command, after both documents have been
        // updated.
        if (refreshProjects) {
            ExternalSystemUtil.refreshProjects(
                    new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                            .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                            .build());
        }
    }

    private void updateBuildGradleDocument(GrVariableDeclaration modulePrefixDeclaration) {
        GroovyFileImpl currentBuildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        if (currentBuildGradle == null) {
            CubaNotificationsManager.errorReport("build.gradle file not found", project);
            return;
        }

        // Edits go to a copy so the real file changes only through one `setText` on its document
        // below.
        GroovyFileImpl buildGradle = (GroovyFileImpl) currentBuildGradle.copy();
        //add modulePrefix declaration
        List<? extends PsiElement> modulesDefinitions = ProjectParseHelper.getModulesDefinitions(buildGradle);
        if (!modulesDefinitions.isEmpty()) {
            // Two line terminators leave a blank line between the new declaration and the first
            // module definition.
            PsiElement lineTerminator = groovyPsiElementFactory.createLineTerminator(2);
            PsiElement modulesDefinition = modulesDefinitions.get(0);
            // The terminator is added first and the declaration before it, giving: declaration,
            // blank line, module definitions.
            PsiElement lineTerminatorCopy = buildGradle.addBefore(lineTerminator, modulesDefinition);
            buildGradle.addBefore(modulePrefixDeclaration, lineTerminatorCopy);
        } else {
            CubaNotificationsManager.errorReport("Invalid build.gradle file. No module definitions found", project);
            // Returning leaves build.gradle unchanged, but `migrate` still goes on to update
            // settings.gradle.
            return;
        }

        //update all string literals which has module prefix
        ModulePrefixRecursiveElementVisitor visitor = new ModulePrefixRecursiveElementVisitor(this, true);
        buildGradle.accept(visitor);
        // Replacements are applied only after the whole traversal so the tree isn't changed while
        // it is being walked.
        visitor.processResult();

        // The document comes from the original file, not the copy; if there is none, the edited
        // text is dropped without a report.
        Document buildGradleDocument = psiDocumentManager.getDocument(currentBuildGradle);
        if (buildGradleDocument != null) {
            buildGradleDocument.setText(buildGradle.getText());
            // Committing re-syncs the PSI with the new text before settings.gradle is processed.
            psiDocumentManager.commitDocument(buildGradleDocument);
        }
    }

    private void updateSettingsGradleDocument(GrVariableDeclaration modulePrefixDeclaration) {
        GroovyFileImpl currentSettingsGradle = ProjectFiles.getInstance(project).getSettingsGradle();
        if (currentSettingsGradle == null) {
            CubaNotificationsManager.errorReport("settings.gradle file not found", project);
            return;
        }

        GroovyFileImpl settingsGradle = (GroovyFileImpl) currentSettingsGradle.copy();
        // Only the first `include` call is used as the anchor for the declaration.
        GrMethodCallExpression includeStatement = ProjectParseHelper.getMethodCall(settingsGradle, "include", false);
        if (includeStatement == null) {
            CubaNotificationsManager.errorReport("Invalid settings.gradle file. Include call not found", project);
            return;
        }
        //add modulePrefix declaration
        PsiElement lineTerminator = groovyPsiElementFactory.createLineTerminator(1);
        PsiElement lineTerminatorCopy = settingsGradle.addBefore(lineTerminator, includeStatement);
        settingsGradle.addBefore(modulePrefixDeclaration, lineTerminatorCopy);

        //update all includes
        ModulePrefixRecursiveElementVisitor visitor = new ModulePrefixRecursiveElementVisitor(this, false);
        settingsGradle.accept(visitor);
        visitor.processResult();

        Document settingsGradleDocument = psiDocumentManager.getDocument(currentSettingsGradle);
        if (settingsGradleDocument != null) {
            settingsGradleDocument.setText(settingsGradle.getText());
        }
    }
}
