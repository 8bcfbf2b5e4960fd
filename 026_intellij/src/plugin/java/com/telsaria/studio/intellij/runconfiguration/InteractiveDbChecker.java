/*
 * Decides, before a run starts, whether the project's databases are ready, asking the user in
 * modal dialogs and running database tasks where needed. canStart drives a chain of steps. The
 * first step collects the updatable RDBMS data stores whose type is known. It then handles stores
 * whose database does not exist by generating and saving init scripts and creating the databases.
 * Next come unapplied update scripts, and last an optional comparison of the data model with the
 * database. Each step returns a CheckResult that either ends the chain or hands on to the next
 * step, while the calling thread blocks on CompletableFutures filled by dialogs on the event
 * thread or by TaskCallbacks.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.ddl.BaseProjectLightWrapper;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.exceptions.IllegalConfigStateException;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.dbtype.UnknownType;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaDumbService;
import com.telsaria.studio.intellij.action.cubamenu.DataStoreScriptInfo;
import com.telsaria.studio.intellij.action.cubamenu.GenerateDbScriptsAction;
import com.telsaria.studio.intellij.ui.UnappliedScriptsDialog;
import com.telsaria.studio.intellij.ui.dbupdate.DataStoreToDbState;
import com.telsaria.studio.intellij.ui.dbupdate.DataStoreToDbState.DbStateType;
import com.telsaria.studio.intellij.ui.dbupdate.DataStoreToDbState.UnappliedType;
import com.telsaria.studio.intellij.ui.dbupdate.DbState;
import com.telsaria.studio.intellij.ui.dbupdate.DbState.OutdatedInfo;
import com.telsaria.studio.intellij.ui.dbupdate.DbUpdateDialog;
import com.telsaria.studio.intellij.ui.dbupdate.DbUtils;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Registered as a project service and obtained through getInstance, so one instance serves one
 * project and holds that project's collaborators for its lifetime.
 */
public class InteractiveDbChecker {

    /**
     * Public so other code can share this logger; it is used here only to trace the display of the
     * update dialog.
     */
    public static final Logger log = Logger.getInstance(InteractiveDbChecker.class);
    /**
     * A model-to-database comparison that takes longer than this, in milliseconds, may raise a
     * notification offering to turn the check or the notice off.
     */
    private static final long MODEL_DB_COMPARISON_TIME_LIMIT_MS = 10000L;
    /**
     * Captured once at construction; used to run dialogs and script saving on the event thread.
     */
    private Application application = ApplicationManager.getApplication();

    private Project project;
    private PluginProjectConfig pluginProjectConfig;
    private StudioProject studioProject;
    private ProjectControl projectControl;
    private DdlLoader ddlLoader;
    /**
     * Project-level DbState used for the model comparison; checkDatabaseState declares a local of
     * another type under the same name, which hides this field there.
     */
    private DbState dbState;

    private CubaDumbService cubaDumbService;

    /**
     * START lets the application run at once, CHECK_MODEL_START means the database checks passed
     * and the model comparison still has to run, and CANCEL stops the launch.
     */
    private enum CheckResult {
        START, CHECK_MODEL_START, CANCEL
    }

    public InteractiveDbChecker(Project project) {
        // Every collaborator is fetched for the given project, so the instance must not be reused
        // across projects.
        this.cubaDumbService = CubaDumbService.getInstance(project);
        this.project = project;
        this.pluginProjectConfig = PluginProjectConfig.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);
        this.projectControl = ProjectControl.getInstance(project);
        this.ddlLoader = DdlLoader.getInstance(project);
        this.dbState = DbState.getInstance(project);
    }

    public static InteractiveDbChecker getInstance(Project project) {
        return ServiceManager.getService(project, InteractiveDbChecker.class);
    }

    /**
     *
     * @param withUnapplied whether unapplied update scripts should be checked as well.
     * @return true if the application can be started.
     */
    public boolean canStart(boolean withUnapplied) {
        // Blocks the calling thread until the user has answered every dialog and every started
        // database task has finished.
        CheckResult result;
        try {
            result = checkDatabaseState(withUnapplied);
            // The model comparison runs only when the database steps neither started the run
            // directly nor cancelled it.
            if (result == CheckResult.CHECK_MODEL_START) {
                result = checkDbConformsModel();
            }
        } catch (InterruptedException e) {
            result = CheckResult.CANCEL;
        } catch (SQLException | ExecutionException e) {
            // SQL and execution failures are posted as an ExceptionEvent for the project and the
            // launch is cancelled.
            new ExceptionEvent(this, e, true, false).post(project);
            result = CheckResult.CANCEL;
        } catch (IllegalConfigStateException e) {
            CubaNotificationsManager.errorReport(e.getMessage(), e, project);
            result = CheckResult.CANCEL;
        }

        // Only START allows launching; after the model step, CHECK_MODEL_START can no longer
        // occur.
        return result == CheckResult.START;
    }

    private CheckResult checkDatabaseState(boolean withUnapplied) throws InterruptedException, SQLException, ExecutionException {
        // Stores whose database type is UnknownType are dropped, so they are never created,
        // updated or reported here.
        List<RdbmsStore> rdbmsStores = StreamEx.of(DataStore.getAllUpdatableRdbms(studioProject))
                .filter(dataStore -> !(dataStore.getDbProperties().getType() instanceof UnknownType))
                .toList();

        // With withUnapplied false, UnappliedType.NO_CHECK is passed, so only the existence of the
        // databases is examined.
        DataStoreToDbState dbState = DataStoreToDbState.get(project, rdbmsStores,
                withUnapplied ?
                        UnappliedType.PROJECT_AND_ADDON_IN_BUILD_CATALOG :
                        UnappliedType.NO_CHECK);
        if (dbState.hasNotExistsDb()) {
            return processNotExistDataStores(dbState, withUnapplied);
        } else {
            return processUnappliedScripts(dbState, withUnapplied);
        }
    }

    /**
     * A store with no database and no init scripts is handled before one that has init scripts;
     * both branches can lead into the unapplied-scripts step later.
     */
    private CheckResult processNotExistDataStores(DataStoreToDbState state, boolean withUnapplied) {
        List<RdbmsStore> notExistDataStores = state.filterDataStores(DbStateType.NOT_EXIST);
        List<RdbmsStore> notExistDataStoreWithInitScript = state.filterDataStores(DbStateType.NOT_EXIST_WITH_INIT_SCRIPTS);
        // When both kinds exist, only the stores without scripts get a dialog now; the others are
        // picked up again after scripts are generated.
        if (!notExistDataStores.isEmpty()) {
            return processNotExistDataStoreWithoutInitScripts(state, notExistDataStores, withUnapplied);
        } else if (!notExistDataStoreWithInitScript.isEmpty()) {
            return processNotExistDataStoreWithInitScripts(state, notExistDataStoreWithInitScript, withUnapplied);
        } else {
            return processUnappliedScripts(state, withUnapplied);
        }
    }

    private CheckResult processNotExistDataStoreWithoutInitScripts(DataStoreToDbState state, List<RdbmsStore> stores, boolean withUnapplied) {
        String messagePattern = AppResourceBundle.message("AppStart.dbChecker.dbNotExists.noInitScripts", DbUtils.convertStoresToHtmlLi(stores));
        String createBtn = AppResourceBundle.message("ToolsPanel.generateInitAndCreateDb");
        // Built before the dialog but run only if the user picks the first button.
        Consumer<TaskCallback> taskCallbackConsumer = callback -> projectControl.createDatabases(callback, stores);

        // showDialog returns the index of the chosen button: 0 generates scripts and creates
        // databases, 1 opens the scripts manager, and 2 or any other value cancels.
        int selectedAction = getStandardDialogResult(() -> Messages.showDialog(
                project,
                messagePattern,
                AppResourceBundle.message("ToolsPanel.warning.title"),
                new String[]{
                        createBtn,
                        AppResourceBundle.message("ToolsPanel.dbOutdated.openDbManager"),
                        "Cancel"
                },
                0,
                Messages.getWarningIcon()
        ));

        switch (selectedAction) {
            case 0: // generate init scripts and create the databases
                // Init DDL is generated through cubaDumbService.smartRead before the task starts,
                // so the task itself only writes files and creates databases.
                List<InitDbInfo> initStuff = cubaDumbService.smartRead(() -> generateInitScript(project, stores));
                // Saving the scripts runs inside the task lambda, right before createDatabases, so
                // both happen only after the user has chosen this action.
                return waitTaskExecution(callback -> {
                    saveInitScripts(project, initStuff);
                    taskCallbackConsumer.accept(callback);
                }) ?
                        processNotExistDataStoreWithInitScripts(state, state.filterDataStores(DbStateType.NOT_EXIST_WITH_INIT_SCRIPTS), withUnapplied) :
                        CheckResult.CANCEL;
            case 1: // open the scripts manager
                openScriptsManager();
                return CheckResult.CANCEL;
            case 2:
            default:
                return CheckResult.CANCEL;
        }
    }

    private CheckResult processNotExistDataStoreWithInitScripts(DataStoreToDbState state, List<RdbmsStore> stores, boolean withUnapplied) {
        // An empty list skips the dialog, which lets the without-scripts branch call this method
        // unconditionally.
        if (stores.isEmpty()) {
            return processUnappliedScripts(state, withUnapplied);
        }
        String messagePattern = AppResourceBundle.message("ToolsPanel.initScriptsExists", DbUtils.convertStoresToHtmlLi(stores));
        Consumer<TaskCallback> taskCallbackConsumer = callback -> projectControl.createDatabases(callback, stores);
        int selectedAction = getStandardDialogResult(() -> Messages.showOkCancelDialog(
                project,
                messagePattern,
                AppResourceBundle.message("ToolsPanel.warning.title"),
                AppResourceBundle.message("ToolsPanel.initScriptsExists.actions.apply"),
                "Cancel",
                Messages.getWarningIcon()
        ));
        // Any answer other than the apply button, including closing the dialog, cancels the
        // launch.
        if (selectedAction != Messages.OK) {
            return CheckResult.CANCEL;
        }
        return waitTaskExecution(taskCallbackConsumer) ?
                processUnappliedScripts(state, withUnapplied) :
                CheckResult.CANCEL;
    }

    /**
     * Returns CHECK_MODEL_START whenever unapplied scripts are not being checked or none were
     * found.
     */
    private CheckResult processUnappliedScripts(DataStoreToDbState state, boolean withUnapplied) {
        if (!withUnapplied) {
            return CheckResult.CHECK_MODEL_START;
        }
        Map<String, List<String>> existsWithUnapplied = state.getAllUnappliedUpdates();
        if (!existsWithUnapplied.isEmpty()) {
            // getAllUnappliedUpdates maps names to lists of pending scripts; the dialog is shown
            // only when that map has at least one entry.
            int result = getDialogResult(() -> new UnappliedScriptsDialog(project, existsWithUnapplied));
            switch (result) {
                case DialogWrapper.CANCEL_EXIT_CODE:
                    return CheckResult.CANCEL;
                // Applies the updates only to stores in EXISTS_WITH_UNAPPLIED_SCRIPTS; after
                // success the model comparison still runs.
                case DialogWrapper.NEXT_USER_EXIT_CODE:
                    return waitTaskExecution(callback -> {
                        projectControl.updateDatabases(callback, state.filterDataStores(DbStateType.EXISTS_WITH_UNAPPLIED_SCRIPTS));
                    }) ?
                            CheckResult.CHECK_MODEL_START :
                            CheckResult.CANCEL;
                // The button after NEXT_USER_EXIT_CODE starts the application at once, skipping
                // both the update and the model comparison.
                case DialogWrapper.NEXT_USER_EXIT_CODE + 1:
                    return CheckResult.START;
                default:
                    return CheckResult.CANCEL;
            }
        }
        return CheckResult.CHECK_MODEL_START;
    }

    /**
     * Builds one InitDbInfo per store, holding its main init and constraint DDL and, for each base
     * project named by the studio project, the base DDL keyed by the base project's name.
     */
    private List<InitDbInfo> generateInitScript(Project project, List<RdbmsStore> rdbmsStores) {
        List<InitDbInfo> initInfoList = new ArrayList<>();
        for (RdbmsStore dataStore : rdbmsStores) {
            InitDbInfo initInfo = new InitDbInfo();
            DdlGenerator ddlGenerator = DdlGeneratorFactory.getInstance(project).getDdlGenerator(dataStore);
            initInfo.dataStore = dataStore;
            initInfo.initScript = ddlGenerator.generateInitDdl();
            initInfo.constraintScript = ddlGenerator.generateInitConstraints();

            List<? extends BaseProject> baseProjects = studioProject.allBaseProjectsNeededGenerateDbScripts(dataStore.getName());
            for (BaseProject baseProject : baseProjects) {
                BaseProjectLightWrapper baseProjectLightWrapper = BaseProjectLightWrapper.create(baseProject, studioProject, dataStore.getName());
                String baseInitScript = ddlGenerator.generateBaseInitDdl(baseProjectLightWrapper);
                // A base project that yields blank init DDL gets no entries in either map, so
                // saveInitScripts writes no files for it.
                if (StringUtils.isNotBlank(baseInitScript)) {
                    String name = baseProject.getName();
                    initInfo.baseInitScripts.put(name, baseInitScript);
                    initInfo.baseConstraintScripts.put(
                            name, ddlGenerator.generateBaseInitConstraint(baseProjectLightWrapper)
                    );
                }
            }
            initInfoList.add(initInfo);
        }
        return initInfoList;
    }

    /**
     * Writes each store's main init DDL as 10.create-db.sql and its constraint DDL as
     * 20.create-db.sql, so the constraints sort after the tables they refer to.
     */
    private void saveInitScripts(Project project, List<InitDbInfo> initStuff) {
        for (InitDbInfo init : initStuff) {
            String initScript = init.initScript;
            DdlLoader ddlLoader = DdlLoader.getInstance(project);
            ddlLoader.saveInitScript(init.dataStore, "10.create-db.sql", initScript);

            String constraintScript = init.constraintScript;
            ddlLoader.saveInitScript(init.dataStore, "20.create-db.sql", constraintScript);

            // an already existing additional script is cleared
            VirtualFile dbInitScriptsPath = ddlLoader.getDbInitScriptsPath(init.dataStore);
            // An existing 30.create-db.sql is overwritten with an empty string rather than
            // deleted; if the file or the init scripts folder is absent, nothing is written.
            if (dbInitScriptsPath != null && dbInitScriptsPath.findChild("30.create-db.sql") != null) {
                ddlLoader.saveInitScript(init.dataStore, "30.create-db.sql", "");
            }

            // The list of base projects is fetched again here; a name with no generated entry
            // returns null from the map and is skipped by the blank check.
            List<? extends BaseProject> baseProjects = studioProject.allBaseProjectsNeededGenerateDbScripts(init.dataStore.getName());
            for (BaseProject baseProject : baseProjects) {
                String name = baseProject.getName();
                String baseInitScript = init.baseInitScripts.get(name);
                if (StringUtils.isNotBlank(baseInitScript)) {
                    ddlLoader.saveInitScript(init.dataStore, DdlLoader.getBaseInitFileName(name), baseInitScript);
                    ddlLoader.saveInitScript(init.dataStore, DdlLoader.getBaseConstraintsFileName(name), init.baseConstraintScripts.get(name));
                }
            }
        }
    }

    private CheckResult checkDbConformsModel() {
        ProjectState state = pluginProjectConfig.getState();
        // With the comparison turned off in the project settings, the run starts without checking
        // the model.
        if (!state.checkModelDbComp) {
            return CheckResult.START;
        }

        long start = System.currentTimeMillis();
        // The comparison runs through cubaDumbService.smartRead and is timed. For example, 12500
        // ms exceeds the 10000 ms limit and, if notifyLongModelDbComp is set, reports 12500 / 1000
        // = 12 seconds.
        OutdatedInfo outdatedInfo = cubaDumbService.smartRead(dbState::getOutdatedInfo);
        long delta = System.currentTimeMillis() - start;
        if (state.notifyLongModelDbComp && delta > MODEL_DB_COMPARISON_TIME_LIMIT_MS) {
            showModelDbComparisonTooLongNotification(delta);
        }

        return outdatedInfo.isOutdated
                ? showDbDialogBeforeStart(outdatedInfo.actualUpdateScripts)
                : CheckResult.START;
    }

    /**
     * Pending unapplied scripts of each affected store are deleted before the dialog opens,
     * whatever the user then chooses, and the affected stores are collected for a possible update.
     */
    private CheckResult showDbDialogBeforeStart(List<DataStoreScriptInfo> actualUpdateScripts) {
        List<RdbmsStore> dataStoresWithUnapplied = new ArrayList<>();
        for (DataStoreScriptInfo scriptInfo : actualUpdateScripts) {
            RdbmsStore dataStore = scriptInfo.getDataStore(studioProject);
            ddlLoader.deleteUnappliedScripts(dataStore);

            dataStoresWithUnapplied.add(dataStore);
        }

        log.debug("Show DbUpdateDialog");
        // Holds the dialog built on the event thread so that after it closes its saveScripts can
        // be called from here.
        AtomicReference<DbUpdateDialog> dialogInitializer = new AtomicReference<>();
        int exitCode = getDialogResult(() -> {
            dialogInitializer.set(DbUpdateDialog.createBeforeStartDbManager(project, actualUpdateScripts));
            return dialogInitializer.get();
        });
        switch (exitCode) {
            case DbUpdateDialog.UPDATE_AND_RUN_EXIT_CODE: // update the databases, then start
                // saveScripts runs on the event thread and has to finish before updateDatabases
                // starts, because invokeAndWait blocks until then.
                application.invokeAndWait(() ->
                        dialogInitializer.get().saveScripts(false), ModalityState.defaultModalityState()
                );
                return waitTaskExecution(callback -> projectControl.updateDatabases(callback, dataStoresWithUnapplied)) ?
                        CheckResult.START :
                        CheckResult.CANCEL;
            case DbUpdateDialog.RUN_NO_UPDATE_EXIT_CODE: // start without updating
                return CheckResult.START;
            case DialogWrapper.CANCEL_EXIT_CODE: // cancel
                return CheckResult.CANCEL;
            // Exit codes not listed, such as a plain OK, start the application without updating.
            default:
                return CheckResult.START;
        }
    }

    /**
     * Hands the task a callback whose success or failure completes a future, then blocks until
     * either one is called; a task that calls neither keeps the caller waiting.
     */
    private boolean waitTaskExecution(@NotNull Consumer<TaskCallback> task) {
        CompletableFuture<Boolean> resultF = new CompletableFuture<>();
        task.accept(new TaskCallback() {
            @Override
            public void onSuccess() {
                resultF.complete(true);
            }

            @Override
            public void onFailure() {
                resultF.complete(false);
            }
        });
        try {
            // An interrupt or execution failure from get is rethrown unwrapped and reaches
            // canStart's catch blocks.
            return resultF.get();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Runs a Messages dialog on the event thread through invokeLater and blocks the calling thread
     * until it returns its button index.
     */
    private int getStandardDialogResult(Supplier<Integer> operation) {
        CompletableFuture<Integer> resultF = new CompletableFuture<>();
        application.invokeLater(() -> {
            resultF.complete(operation.get());
        });
        try {
            return resultF.get();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Creates the dialog inside the event-thread runnable, so construction and showAndGetExitCode
     * both run on that thread, and returns the exit code to the waiting caller.
     */
    private int getDialogResult(Supplier<CubaDialogWrapper> operation) {
        CompletableFuture<Integer> resultF = new CompletableFuture<>();
        application.invokeLater(() -> {
            resultF.complete(operation.get().showAndGetExitCode());
        });
        try {
            return resultF.get();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Queued on the event thread without waiting; the caller then returns CANCEL, so the launch
     * stops while the manager opens.
     */
    private void openScriptsManager() {
        application.invokeLater(() -> {
            // 1.4.32's TransactionGuard has no submitTransaction: the event thread runs it the same way.
            GenerateDbScriptsAction.saveAllAndGenerateDbScripts(project, Collections.emptyList());
        });
    }

    /**
     * delta / 1000L is integer division, so the message shows whole seconds; an 11999 ms
     * comparison is reported as 11.
     */
    private void showModelDbComparisonTooLongNotification(long delta) {
        CubaNotificationsManager.showNotification(
                AppResourceBundle.message("ModelCheckingTooLong.title"),
                AppResourceBundle.message("ModelCheckingTooLong.text", delta / 1000L),
                NotificationType.INFORMATION,
                project,
                null,
                new NotificationAction[]{NotificationAction.create(AppResourceBundle.message("ModelCheckingTooLong.disableCheck"),
                        (event, notification) -> {
                            // Turns the model comparison off for the project, so
                            // checkDbConformsModel returns START at once from then on.
                            pluginProjectConfig.getState().checkModelDbComp = false;
                            notification.expire();
                        }), NotificationAction.create(AppResourceBundle.message("ModelCheckingTooLong.ignore"),
                (event, notification) -> {
                    // Keeps the comparison but stops later slow runs from showing this
                    // notification.
                    pluginProjectConfig.getState().notifyLongModelDbComp = false;
                    notification.expire();
                })
                },
                true);
    }

    // rethrows any throwable without wrapping it, checked exceptions included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Carries generated DDL from generateInitScript to saveInitScripts; both maps use base project
     * names as keys and get entries only for non-blank base init DDL.
     */
    private static class InitDbInfo {
        private RdbmsStore dataStore;
        private String initScript;
        private String constraintScript;
        private Map<String, String> baseInitScripts = new HashMap<>();
        private Map<String, String> baseConstraintScripts = new HashMap<>();
    }
}
