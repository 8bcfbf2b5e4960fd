/*
 * Generates database DDL scripts for the project and opens a dialog where the user saves them and
 * may apply them. generateDbScripts chooses update scripts when the database and its required
 * tables exist, and init scripts otherwise. Before that it may offer to run pending updates or
 * create the database as a Gradle task, and in that case the script dialog opens later from the
 * task's callback. Generation runs synchronously under a progress window. Failures are posted to
 * the project as ExceptionEvent instead of being thrown to the caller.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.telsaria.studio.backend.GradleRunner;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.AlternativelyUnappliedScriptsDialog;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.DataModelSection;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoresSection;
import com.telsaria.studio.intellij.ui.dbupdate.DbUpdateDialog;
import com.telsaria.studio.intellij.ui.dbupdate.DbUtils;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.CommonBundle;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ThrowableRunnable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class GenerateDbScriptsAction extends CubaProjectAction {

    public GenerateDbScriptsAction() {
        super(CubaIcons.Menu.GenerateDatabase);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // Unsaved editor changes are written to disk before any script is generated.
        FileDocumentManager.getInstance().saveAllDocuments();
        generateDbScripts(project);
    }

    public static void generateDbScripts(@NotNull Project project) {
        generateDbScripts(project, Collections.emptyMap());
    }

    /**
     * This differs from the one-argument entry point in two ways: it also commits open Vaadin
     * editors, and a non-empty generatedScripts map is used as the update scripts instead of
     * regenerating them.
     */
    public static void saveAllAndGenerateDbScripts(@NotNull Project project, Map<String, String> generatedScripts) {
        FileDocumentManager.getInstance().saveAllDocuments();
        VaadinFileEditor.commitAll(project);

        generateDbScripts(project, generatedScripts);
    }

    /**
     * The generatedScripts map only affects the update path, and the init path ignores it. Any
     * exception thrown while checking, prompting or generating on this thread is caught at the
     * bottom and posted.
     */
    public static void generateDbScripts(@NotNull Project project, Map<String, String> generatedScripts) {
        DdlLoader ddlLoader = DdlLoader.getInstance(project);
        DbManager dbManager = DbManager.getInstance(project);
        DdlGenerator ddlGenerator = DdlGeneratorFactory.getInstance(project).getDdlGenerator();

        try {
            if (ddlLoader.dbExists() && dbManager.requiredTablesExist()) {
                List unappliedUpdates = DdlLoader.getInstance(project).getUnappliedUpdates();
                if (!unappliedUpdates.isEmpty()) {
                    AlternativelyUnappliedScriptsDialog dialog = new AlternativelyUnappliedScriptsDialog(project, unappliedUpdates);
                    // On cancel nothing happens. Exit code 2 first runs updateDatabase as a task
                    // and opens the scripts manager from its callback. Any other code falls
                    // through and opens the manager at once, leaving the pending updates
                    // unapplied.
                    switch (dialog.showAndGetExitCode()) {
                        case DialogWrapper.CANCEL_EXIT_CODE:
                            return;
                        case 2:
                            runTaskWithInvokeLaterCallback(project, ProjectControl.getInstance(project)::updateDatabase, () ->
                                    openScriptsManager(project, generateUpdateScripts(project, ddlGenerator, generatedScripts))
                            );
                            return;
                    }
                }

                openScriptsManager(project, generateUpdateScripts(project, ddlGenerator, generatedScripts));
            } else {
                // Reaching this branch means the database or its required tables are missing.
                // Existing init scripts prompt a choice first: ignore goes on to regenerate below,
                // and any unlisted exit code, such as closing the dialog, returns without
                // generating.
                if (ddlLoader.initScriptsExist()) {
                    final int createDbAction = 2;
                    final int ignoreAction = 3;

                    int action = StudioDialogManager.buildMultipleActionsDialog(project)
                            .setTitle(EntityResourceBundle.message("DataModelNavigatorContent.initScriptsExist.title"))
                            .setTextAsHtml(EntityResourceBundle.message("DataModelNavigatorContent.initScriptsExist.msg"))
                            .addAction(EntityResourceBundle.message("DataModelNavigatorContent.initScriptsExist.createDbBeforeOpen"), createDbAction)
                            .addAction(EntityResourceBundle.message("DataModelNavigatorContent.initScriptsExist.ignore"), ignoreAction)
                            .build().showAndGetExitCode();
                    switch (action) {
                        case ignoreAction:
                            break;
                        case createDbAction:
                            // Script generation is deferred into the callback so that it happens
                            // after the createDatabase task instead of alongside it.
                            runTaskWithInvokeLaterCallback(project, ProjectControl.getInstance(project)::createDatabase,
                                    () -> openScriptsManager(project, generateInitScripts(project, ddlGenerator, ddlLoader)));
                            return;
                        default:
                            //not ok action
                            return;
                    }
                }

                openScriptsManager(project, generateInitScripts(project, ddlGenerator, ddlLoader));
            }
        } catch (Exception ex){
            new ExceptionEvent(GenerateDbScriptsAction.class, ex).post(project);
        }
    }

    private static <E extends Exception> void runTaskWithInvokeLaterCallback(@NotNull Project project, @NotNull Consumer<TaskCallback> task,
                                                                             @NotNull ThrowableRunnable<E> callback) {
        // The callback is passed to the task as a GradleRunner.OnTaskSuccessCallback and is
        // scheduled with invokeLater, so the dialogs open on the event dispatch thread. Its
        // exceptions are caught here because the outer try in generateDbScripts has already
        // returned by then.
        task.accept((GradleRunner.OnTaskSuccessCallback) () -> ApplicationManager.getApplication().invokeLater(() -> {
            try {
                callback.run();
            } catch (Exception ex) {
                new ExceptionEvent(GenerateDbScriptsAction.class, ex).post(project);
            }
        }));
    }

    /**
     * The dialog's exit code picks what follows. With 2 it saves with true and does nothing more,
     * with 3 it saves with false and then updates the database, and with 4 it saves with false and
     * then creates the database with a null argument. Every other code does nothing. Each branch
     * first passes through the drop-script confirmation, and a "No" there skips both saving and
     * the database step.
     */
    private static void openScriptsManager(@NotNull Project project, @NotNull Map<String, String> generatedScripts) {
        DbUtils dbUtils = DbUtils.getInstance(project);

        DbUpdateDialog dialog = DbUpdateDialog.createDbManager(project, generatedScripts);
        switch (dialog.showAndGetExitCode()) {
            case 2:
                if (checkToDropScripts(project, dialog.hasNewDropScripts())) {
                    dialog.saveScripts(true);
                }
                break;
            case 3:
                if (checkToDropScripts(project, dialog.hasNewDropScripts())) {
                    dialog.saveScripts(false);
                    dbUtils.updateDatabase();
                }
                break;
            case 4:
                if (checkToDropScripts(project, dialog.hasNewDropScripts())) {
                    dialog.saveScripts(false);
                    dbUtils.createDatabase(null);
                }
                break;
            default:

                break;
        }
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // In the CUBA tree the action is enabled when the Data Model or Data Stores section is
        // selected, or when the selected DataStoreSection nodes pass the isMain check.
        return CubaActionUtil.isOneOfNodesSelected(e, DataModelSection.class, DataStoresSection.class)
                || CubaActionUtil.checkSpecifySelectedNodes(e, DataStoreSection.class, DataStoreSection::isMain);
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    /**
     * The result is true without asking when there are no new drop scripts or the
     * askSaveDropScripts setting is off. Otherwise it is the user's Yes/No answer. Ticking the
     * flag clears the setting, so later calls return true without a dialog.
     */
    private static boolean checkToDropScripts(Project project, boolean hasDropScripts) {
        PluginApplicationConfigState configState = PluginApplicationConfigState.getInstance();
        if (hasDropScripts && configState.askSaveDropScripts) {
            return StudioDialogManager.buildConfirmDialog(project)
                    .setCustomTitle(CommonBundle.getWarningTitle())
                    .setText(DbUpdatesBundle.message("DbUpdateScriptsPage.hasDropScripts"))
                    .setCustomOkButtonText(CommonBundle.getYesButtonText())
                    .setCustomCancelButtonText(CommonBundle.getNoButtonText())
                    .addFlag(MainResourceBundle.message("externalChanges.doNotShow"), () -> configState.askSaveDropScripts = false)
                    .build().showAndGet();
        }

        return true;
    }

    public static Map<String, String> generateUpdateScripts(Project project, DdlGenerator ddlGenerator, Map<String, String> generatedScripts) {
        // An empty map means the caller has no scripts yet. For example,
        // generateDbScripts(project) passes an empty map and gets freshly generated updates, while
        // a non-empty map is returned unchanged.
        if (generatedScripts.isEmpty()) {
            //regenerate update scripts with actual entity list
            generatedScripts = generateScripts(project, ddlGenerator::generateUpdates);
        }
        return generatedScripts;
    }

    private static Map<String, String> generateInitScripts(Project project, DdlGenerator ddlGenerator, DdlLoader ddlLoader) {
        // The map is filled inside a runnable because runReadActionInSmartMode returns nothing,
        // and that call waits for indexing to finish before running under a read action.
        return generateScripts(project, () -> {
            StudioProject studioProject = StudioProject.getInstance(project);

            Map<String, String> result = new HashMap<>();
            DumbService.getInstance(project).runReadActionInSmartMode(() -> {
                result.put("10.create-db.sql", ddlGenerator.generateInitDdl());
                result.put("20.create-db.sql", ddlGenerator.generateInitConstraints());
                // Unlike the two entries above, this one is loaded through ddlLoader under its
                // file name rather than generated.
                result.put("30.create-db.sql", ddlLoader.getInitScript("30.create-db.sql"));

                for (BaseProject baseProject : studioProject.allBaseProjectsNeededGenerateDbScripts()) {
                    String script = ddlGenerator.generateBaseInitDdl(baseProject);
                    // Base projects whose init DDL is empty add no entries. A non-empty one adds
                    // two: its init script and its constraints script, under file names built from
                    // the base project's name.
                    if (StringUtil.isNotEmpty(script)) {
                        result.put(DdlLoader.getBaseInitFileName(baseProject.getName()), script);
                        result.put(DdlLoader.getBaseConstraintsFileName(baseProject.getName()), ddlGenerator.generateBaseInitConstraint(baseProject));
                    }
                }
            });

            return result;
        });
    }

    /**
     * The generator runs under a modal progress window with no cancel button. Runtime exceptions
     * are rethrown as they are, and checked ones are wrapped in RuntimeException, so callers only
     * have to handle unchecked exceptions.
     */
    public static Map<String, String> generateScripts(Project project, ThrowableComputable<Map<String, String>, Exception> generator) {
        try {
            return ProgressManager.getInstance().runProcessWithProgressSynchronously(generator, DbUpdatesBundle.message("progressWindow.Title"), false, project);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
