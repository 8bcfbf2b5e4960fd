/*
 * Regenerates database scripts for a project's relational data stores, lets the user apply them
 * through a script manager dialog, and may create or update databases along the way. The run first
 * picks the updatable stores and reads their database state under a progress window. It then
 * produces init scripts for stores whose database does not exist and update scripts for stores
 * whose database does. Before either step it may offer to create missing databases or apply
 * pending scripts. Those database tasks run asynchronously, and the remaining steps resume on the
 * UI thread through an invokeLater callback.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.telsaria.studio.backend.GradleRunner.OnTaskSuccessCallback;
import com.telsaria.studio.backend.UnsupportedDataStoreNotification;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.ed.ddl.BaseProjectLightWrapper;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons.Menu;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.action.ProjectSyncRequired;
import com.telsaria.studio.intellij.ui.AlternativelyUnappliedScriptsDialog;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.DataModelSection;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoresSection;
import com.telsaria.studio.intellij.ui.dbupdate.DataStoreToDbState;
import com.telsaria.studio.intellij.ui.dbupdate.DataStoreToDbState.DbStateType;
import com.telsaria.studio.intellij.ui.dbupdate.DbUpdateDialog;
import com.telsaria.studio.intellij.ui.dbupdate.DbUtils;
import com.intellij.CommonBundle;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ThrowableRunnable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Menu action, enabled only from the Cuba tree when a data model or data stores section node is
 * selected; the project and editor tree checks return false.
 */
public class GenerateDbScriptsAction extends CubaProjectAction implements ProjectSyncRequired {

    public GenerateDbScriptsAction() {
        super(Menu.GenerateDatabase);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent event, @NotNull Project project) {
        // Saving comes first so that edits still held in open editors are written out before the
        // scripts are generated.
        saveAllDocuments(project);
        generateDbScripts(project);
    }

    // 1.4.32's FileDocumentManager has no saveAllDocuments (and the core keeps no list of unsaved
    // documents): the documents of the project's open files are saved.
    private static void saveAllDocuments(@NotNull Project project) {
        FileDocumentManager documentManager = FileDocumentManager.getInstance();
        // getCachedDocument gives null for open files whose document is not loaded, so nonNull
        // drops them instead of passing null to saveDocument.
        StreamEx.of(FileEditorManager.getInstance(project).getOpenFiles())
                .map(documentManager::getCachedDocument).nonNull().forEach(documentManager::saveDocument);
    }

    public static void generateDbScripts(@NotNull Project project) {
        // An empty list supplies no ready-made scripts, so every existing store gets freshly
        // generated update scripts.
        generateDbScripts(project, Collections.emptyList());
    }

    public static void saveAllAndGenerateDbScripts(@NotNull Project project, List<DataStoreScriptInfo> scriptInfos) {
        // Order matters: documents are saved, then commitAll runs, and only then are scripts
        // generated, with scriptInfos reused as the update scripts of stores with matching names.
        saveAllDocuments(project);
        VaadinFileEditor.commitAll(project);
        generateDbScripts(project, scriptInfos);
    }

    public static void generateDbScripts(@NotNull Project project, List<DataStoreScriptInfo> scriptInfos) {
        generateDbScripts(project, DataStore.getAllRdbms(StudioProject.getInstance(project)), scriptInfos);
    }

    /**
     * Stores whose DDL type is not updatable are skipped silently. The first updatable store that
     * fails isValidDbType ends the whole run with nothing generated. For example, with A
     * (updatable, valid), B (not updatable) and C (updatable, invalid), the loop returns at C and
     * A is never processed.
     */
    public static void generateDbScripts(@NotNull Project project, List<RdbmsStore> rdbmsStores, List<DataStoreScriptInfo> scriptInfos) {
        List<RdbmsStore> updatableRdbmsStores = new ArrayList<>();
        for (RdbmsStore store : rdbmsStores) {
            if (store.getGenerateDdlType().isUpdatable()) {
                if (UnsupportedDataStoreNotification.isValidDbType(project, store)) {
                    updatableRdbmsStores.add(store);
                } else {
                    return;
                }
            }
        }
        processInitScripts(project, updatableRdbmsStores, scriptInfos);
    }

    private static void processInitScripts(Project project, List<RdbmsStore> rdbmsStores, List<DataStoreScriptInfo> scriptInfos) {
        try {
            // Runs on the calling thread under a modal, non-cancellable progress window; an
            // SQLException from the state lookup ends the run at the catch below.
            DataStoreToDbState dataStoreToDbState = ProgressManager.getInstance().runProcessWithProgressSynchronously(
                    () -> DataStoreToDbState.get(project, rdbmsStores, DataStoreToDbState.UnappliedType.ONLY_PROJECT),
                    DbUpdatesBundle.message("collect.data.store.information"), false, project);

            // Stores whose database does not exist yet but which already have init scripts; only
            // these trigger the warning dialog.
            List<RdbmsStore> allUnInitDataStore = dataStoreToDbState.filterDataStores(DbStateType.NOT_EXIST_WITH_INIT_SCRIPTS);
            if (!allUnInitDataStore.isEmpty()) {
                String dataStoresListString = DbUtils.convertStoresToHtmlLi(allUnInitDataStore);
                // Button indexes are 0 create databases, 1 continue, 2 Cancel, with 0 as the
                // default; any result other than 0 or 1 ends the run.
                int result = Messages.showDialog(project,
                        EntityResourceBundle.message("DataModelNavigatorContent.initScriptsExist.msg", dataStoresListString),
                        EntityResourceBundle.message("DataModelNavigatorContent.initScriptsExist.title"),
                        new String[]{
                                EntityResourceBundle.message("DataModelNavigatorContent.initScriptsExist.createDbBeforeOpen"),
                                CommonBundle.getContinueButtonText(),
                                "Cancel"
                        }, 0, Messages.getWarningIcon());
                switch (result) {
                    case 0:
                        ProjectControl projectControl = ProjectControl.getInstance(project);
                        // The dataStoreToDbState gathered before creation is passed on unchanged,
                        // so the continuation still treats these stores as not existing and
                        // generates init scripts for them.
                        runTaskWithInvokeLaterCallback(project,
                                onTaskSuccessCallback -> projectControl.createDatabases(onTaskSuccessCallback, allUnInitDataStore),
                                () -> collectInitScriptsAndProcessUpdateScripts(project, dataStoreToDbState, scriptInfos));
                        break;
                    case 1:
                        // Continuing without creating still generates init scripts for every
                        // non-existent store.
                        collectInitScriptsAndProcessUpdateScripts(project, dataStoreToDbState, scriptInfos);
                        break;
                    default:
                        break;
                }
            } else {
                collectInitScriptsAndProcessUpdateScripts(project, dataStoreToDbState, scriptInfos);
            }
        } catch (SQLException e) {
            // State collection failures are reported as an event; no dialog follows.
            new ExceptionEvent(GenerateDbScriptsAction.class, e).post(project);
        }
    }

    private static void collectInitScriptsAndProcessUpdateScripts(Project project, DataStoreToDbState dataStoreToDbState, List<DataStoreScriptInfo> scriptInfos) {
        DdlLoader ddlLoader = DdlLoader.getInstance(project);

        List<DataStoreScriptInfo> allInitScripts = new ArrayList<>();
        // Each store with no database gets one entry flagged false (init), holding the files from
        // generateInitScripts. A failure on any store posts the exception and stops the run, so no
        // manager dialog opens.
        for (RdbmsStore store : dataStoreToDbState.filterDataStores(DbStateType.NOT_EXIST, DbStateType.NOT_EXIST_WITH_INIT_SCRIPTS)) {
            DdlGenerator ddlGenerator = DdlGeneratorFactory.getInstance(project).getDdlGenerator(store);
            try {
                allInitScripts.add(new DataStoreScriptInfo(store.getName(),
                        false,
                        generateInitScripts(project, ddlGenerator, ddlLoader, store)));
            } catch (Exception e) {
                new ExceptionEvent(GenerateDbScriptsAction.class, e).post(project);
                return;
            }
        }

        // Both lists come from the state read at the start, so existedDataStores does not change
        // even if databases are updated below.
        Map<String, List<String>> allUnappliedUpdates = dataStoreToDbState.getAllUnappliedUpdates();
        List<RdbmsStore> existedDataStores = dataStoreToDbState.filterDataStores(DbStateType.EXISTS, DbStateType.EXISTS_WITH_UNAPPLIED_SCRIPTS);
        if (!allUnappliedUpdates.isEmpty()) {
            // Exit code 1 cancels the run, 2 applies the pending scripts first, and any other code
            // continues straight to update script generation.
            switch (new AlternativelyUnappliedScriptsDialog(project, allUnappliedUpdates).showAndGetExitCode()) {
                // dialog cancelled
                case 1:
                    return;
                // update the databases first, then collect the scripts
                case 2:
                    // Only stores in EXISTS_WITH_UNAPPLIED_SCRIPTS are updated; generation resumes
                    // on the UI thread once the task calls back.
                    runTaskWithInvokeLaterCallback(project,
                            onTaskSuccessCallback -> ProjectControl.getInstance(project).updateDatabases(onTaskSuccessCallback,
                                    dataStoreToDbState.filterDataStores(DbStateType.EXISTS_WITH_UNAPPLIED_SCRIPTS)),
                            () -> collectUpdateScriptsAndOpenManager(project, allInitScripts, existedDataStores, scriptInfos));
                    break;
                default:
                    collectUpdateScriptsAndOpenManager(project, allInitScripts, existedDataStores, scriptInfos);
            }
        } else {
            collectUpdateScriptsAndOpenManager(project, allInitScripts, existedDataStores, scriptInfos);
        }
    }

    /**
     * scriptInfos is the list that already holds the init entries and gets one update entry (flag
     * true) appended per store. existingScriptInfos is the caller's list, which is only read.
     * Failing on any store posts the exception and skips the dialog.
     */
    private static void collectUpdateScriptsAndOpenManager(Project project, List<DataStoreScriptInfo> scriptInfos, Collection<RdbmsStore> rdbmsStores, List<DataStoreScriptInfo> existingScriptInfos) {
        for (RdbmsStore store : rdbmsStores) {
            DdlGenerator ddlGenerator = DdlGeneratorFactory.getInstance(project).getDdlGenerator(store);
            try {
                // Picks the first caller-supplied entry with this store's name. For example, if
                // the caller passed scripts for store "main" but not "reports", "main" reuses its
                // map and "reports" gets an empty map, which makes generateUpdateScripts produce
                // fresh updates.
                Map<String, String> initScripts = StreamEx.of(existingScriptInfos).filter(o -> store.getName().equals(o.getDataStoreName()))
                        .map(DataStoreScriptInfo::getAllScripts)
                        .findFirst().orElse(Collections.emptyMap());
                scriptInfos.add(new DataStoreScriptInfo(store.getName(),
                        true,
                        generateUpdateScripts(project, ddlGenerator, initScripts)));
            } catch (Exception e) {
                new ExceptionEvent(GenerateDbScriptsAction.class, e).post(project);
                return;
            }
        }
        // The dialog gets init entries first, followed by update entries in store order.
        openScriptsManager(project, scriptInfos);
    }

    private static <E extends Exception> void runTaskWithInvokeLaterCallback(@NotNull Project project,
                                                                             @NotNull Consumer<TaskCallback> task,
                                                                             @NotNull ThrowableRunnable<E> runnable) {
        // The task receives a lambda typed as OnTaskSuccessCallback; when it is invoked, the
        // continuation is queued with invokeLater. Exceptions from the continuation are posted as
        // events rather than thrown into the task runner.
        task.accept((OnTaskSuccessCallback) () -> ApplicationManager.getApplication().invokeLater(() -> {
            try {
                runnable.run();
            } catch (Exception err) {
                new ExceptionEvent(GenerateDbScriptsAction.class, err).post(project);
            }
        }));
    }

    private static void openScriptsManager(@NotNull Project project, List<DataStoreScriptInfo> scriptInfos) {
        DbUtils dbUtils = DbUtils.getInstance(project);
        DbUpdateDialog dialog = DbUpdateDialog.createDbManager(project, scriptInfos);
        // Names are taken before the dialog opens, so later lookups act only on stores the dialog
        // was built for.
        List<String> dataStoreNames = StreamEx.of(scriptInfos).map(DataStoreScriptInfo::getDataStoreName).toList();
        // Exit codes other than the three handled ones leave scripts unsaved and databases
        // untouched. saveScripts gets true only for save-only and false when an update or creation
        // follows.
        switch (dialog.showAndGetExitCode()) {
            // save scripts only
            case DbUpdateDialog.SAVE_CLOSE_EXIT_CODE:
                if (checkToDropScripts(project, dialog.hasNewDropScripts())) {
                    dialog.saveScripts(true);
                }
                break;
            // save scripts and update databases
            case DbUpdateDialog.UPDATE_DB_EXIT_CODE:
                if (checkToDropScripts(project, dialog.hasNewDropScripts())) {
                    dialog.saveScripts(false);
                    // Stores are re-read from the project and kept only if their name was in the
                    // dialog, so a store that is no longer updatable is not passed to
                    // updateDatabases.
                    List<RdbmsStore> dataStores = StreamEx.of(RdbmsStore.getAllUpdatableRdbms(StudioProject.getInstance(project)))
                            .filter(store -> dataStoreNames.contains(store.getName()))
                            .toList();
                    dbUtils.updateDatabases(dataStores);
                }
                break;
            // save scripts and create databases
            case DbUpdateDialog.CREATE_DB_EXIT_CODE:
                if (checkToDropScripts(project, dialog.hasNewDropScripts())) {
                    dialog.saveScripts(false);
                    // Same filtering as above, but against the creatable stores, before creating
                    // databases.
                    List<RdbmsStore> dataStores = StreamEx.of(RdbmsStore.getAllCreatableRdbms(StudioProject.getInstance(project)))
                            .filter(store -> dataStoreNames.contains(store.getName()))
                            .toList();
                    dbUtils.createDatabases(dataStores);
                }
                break;
        }
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent event, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent event, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(event, DataModelSection.class, DataStoresSection.class);
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent event, @NotNull Project project) {
        return false;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update checks for this action run on the UI thread.
        return ActionUpdateThread.EDT;
    }

    /**
     * Returns true without asking when the setting is off or no new drop scripts exist; otherwise
     * true only when "Yes" (index 0) is chosen.
     */
    private static boolean checkToDropScripts(Project project, boolean hasDropScripts) {
        PluginApplicationConfigState config = PluginApplicationConfigState.getInstance();
        if (!config.askSaveDropScripts || !hasDropScripts) {
            return true;
        }
        String warningMessage = DbUpdatesBundle.message("DbUpdateScriptsPage.hasDropScripts");
        String warningTitle = MainResourceBundle.message("warning");
        String warningQuestionToShowCheckBox = MainResourceBundle.message("externalChanges.doNotShow");
        int choice = Messages.showCheckboxMessageDialog(warningMessage,
                warningTitle,
                new String[]{"&Yes", "&No"},
                warningQuestionToShowCheckBox, false,
                0, 0,
                Messages.getQuestionIcon(),
                (exitCode, checkBox) -> {
                    // Ticking the checkbox turns askSaveDropScripts off whichever button is
                    // pressed, so later calls return true without asking; the exit code passes
                    // through unchanged.
                    config.askSaveDropScripts = !checkBox.isSelected();
                    return exitCode;
                });
        return choice == 0;
    }

    public static Map<String, String> generateUpdateScripts(Project project, DdlGenerator ddlGenerator, Map<String, String> initScripts) throws Exception {
        // A non-empty map is returned as it is and nothing is regenerated; an empty one triggers
        // generateUpdates under a progress window.
        return initScripts.isEmpty() ? generateScripts(project, ddlGenerator::generateUpdates) : initScripts;
    }

    private static Map<String, String> generateInitScripts(Project project,
                                                           DdlGenerator ddlGenerator,
                                                           DdlLoader ddlLoader,
                                                           @NotNull RdbmsStore rdbmsStore) throws Exception {
        return generateScripts(project, () -> {
            StudioProject studioProject = StudioProject.getInstance(project);
            HashMap<String, String> scripts = new HashMap<>();
            // All generation runs in one read action that waits for smart mode, so the generator
            // does not run during indexing.
            DumbService.getInstance(project).runReadActionInSmartMode(() -> {
                // The 10, 20 and 30 prefixes fix the order of the three main init files; the third
                // is loaded through ddlLoader rather than generated.
                scripts.put("10.create-db.sql", ddlGenerator.generateInitDdl());
                scripts.put("20.create-db.sql", ddlGenerator.generateInitConstraints());
                scripts.put("30.create-db.sql", ddlLoader.getInitScript("30.create-db.sql", rdbmsStore));
                for (BaseProject baseProject : studioProject.allBaseProjectsNeededGenerateDbScripts()) {
                    BaseProjectLightWrapper baseProjectWrapper = BaseProjectLightWrapper.create(baseProject,
                            studioProject,
                            rdbmsStore.getName());
                    String baseInitDdl = ddlGenerator.generateBaseInitDdl(baseProjectWrapper);
                    // A base project contributes files only when its init DDL is non-empty; its
                    // constraints file is then added even if that DDL is empty.
                    if (StringUtil.isNotEmpty(baseInitDdl)) {
                        scripts.put(DdlLoader.getBaseInitFileName(baseProject.getName()), baseInitDdl);
                        scripts.put(DdlLoader.getBaseConstraintsFileName(baseProject.getName()), ddlGenerator.generateBaseInitConstraint(baseProjectWrapper));
                    }
                }
            });
            return scripts;
        });
    }

    public static Map<String, String> generateScripts(Project project, ThrowableComputable<Map<String, String>, Exception> computable) throws Exception {
        // Runs the computable under a modal, non-cancellable progress window, blocking until it
        // finishes; any exception it throws reaches the caller.
        return ProgressManager.getInstance().runProcessWithProgressSynchronously(computable,
                DbUpdatesBundle.message("progressWindow.Title"), false, project);
    }
}
