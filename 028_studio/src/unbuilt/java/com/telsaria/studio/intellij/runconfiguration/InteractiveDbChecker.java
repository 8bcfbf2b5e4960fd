/*
 * Decides interactively whether an application run may start, by checking the project database
 * before launch and asking the user what to do when it is missing, lacks required tables, has
 * unapplied update scripts or differs from the model. canStart walks a chain of private checks
 * that each return a CheckResult: CHECK_MODEL_START hands control on to the model comparison,
 * START allows the run and CANCEL stops it. Dialogs are shown on the UI thread while the calling
 * thread blocks on a CompletableFuture, and database tasks are awaited the same way through a
 * TaskCallback. The caller must therefore be a background thread. Two flags in the shared
 * ProjectState turn the model comparison and its slow-run notification on or off.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.exceptions.IllegalConfigStateException;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaDumbService;
import com.telsaria.studio.intellij.action.cubamenu.GenerateDbScriptsAction;
import com.telsaria.studio.intellij.ui.UnappliedScriptsDialog;
import com.telsaria.studio.intellij.ui.dbupdate.DbState;
import com.telsaria.studio.intellij.ui.dbupdate.DbState.OutdatedInfo;
import com.telsaria.studio.intellij.ui.dbupdate.DbUpdateDialog;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InteractiveDbChecker {

    /**
     * Threshold for the slow-comparison notice: a comparison measured at 12,500 ms exceeds it,
     * while one at exactly 10,000 ms does not.
     */
    private static final long MODEL_DB_COMPARISON_TIME_LIMIT_MS = 10_000;

    /**
     * Captured once at construction and used to post dialogs and script saving to the UI thread.
     */
    private Application application = ApplicationManager.getApplication();
    private Project project;
    private PluginProjectConfig pluginProjectConfig;
    private StudioProject studioProject;
    private DbManager dbManager;
    private ProjectControl projectControl;
    private DdlLoader ddlLoader;
    private DbState dbState;
    private CubaDumbService cubaDumbService;

    public InteractiveDbChecker(Project project,
                                PluginProjectConfig pluginProjectConfig,
                                StudioProject studioProject,
                                DbManager dbManager,
                                ProjectControl projectControl,
                                DdlLoader ddlLoader,
                                DbState dbState,
                                CubaDumbService cubaDumbService) {
        this.cubaDumbService = cubaDumbService;
        this.project = project;
        this.pluginProjectConfig = pluginProjectConfig;
        this.studioProject = studioProject;
        this.dbManager = dbManager;
        this.projectControl = projectControl;
        this.ddlLoader = ddlLoader;
        this.dbState = dbState;
    }

    /**
     * Returns the project-level service registered for this class rather than building a new
     * checker.
     */
    public static InteractiveDbChecker getInstance(Project project) {
        return ServiceManager.getService(project, InteractiveDbChecker.class);
    }

    public boolean canStart() {
        CheckResult result;
        try {
            result = checkDatabaseState();
            if (result == CheckResult.CHECK_MODEL_START) {
                result = checkDbConformsModel();
            }
        } catch (InterruptedException e) {
            result = CheckResult.CANCEL;
        } catch (SQLException | ExecutionException e) {
            new ExceptionEvent(this, e, true, false).post(project);
            result = CheckResult.CANCEL;
        } catch (IllegalConfigStateException e) {
            CubaNotificationsManager.error(e.getMessage(), e, project);
            result = CheckResult.CANCEL;
        }

        return result == CheckResult.START;
    }

    private CheckResult checkDatabaseState() throws InterruptedException, SQLException, ExecutionException, IllegalConfigStateException {
        // A missing database skips the table and update checks and goes straight to the
        // init-script path, with dbExists false so that the database will be created rather than
        // updated.
        return dbManager.dbExists() ? checkExistingDb() : checkInitScripts(false);
    }

    private CheckResult checkExistingDb() throws InterruptedException, ExecutionException, IllegalConfigStateException {
        // If the database exists but lacks the required tables, it is handled like a fresh
        // database, except that the chosen task updates it instead of creating it.
        return cubaDumbService.smartRead(() -> dbManager.requiredTablesExist()) ?
                checkUnappliedScripts() :
                checkInitScripts(true);
    }

    private CheckResult checkUnappliedScripts() throws InterruptedException, ExecutionException {
        // An empty list means the database is current with the saved scripts, so the model
        // comparison runs next.
        List<String> unappliedUpdates = cubaDumbService.smartRead(() -> DdlLoader.getInstance(project).getUnappliedUpdates());
        return unappliedUpdates.isEmpty() ? CheckResult.CHECK_MODEL_START : showUnappliedUpdatesDialog(unappliedUpdates);
    }

    private CheckResult showUnappliedUpdatesDialog(List<String> unappliedUpdates) {
        // The case labels must match the exit codes UnappliedScriptsDialog returns; any other
        // code, including a closed dialog, cancels.
        switch (getDialogResult(() -> new UnappliedScriptsDialog(project, unappliedUpdates))) {
            case 2: // update the database, then compare it with the model
                // After a successful update, control goes back to the model comparison, because
                // the database may still differ from the model.
                return waitTaskExecution(projectControl::updateDatabase) ?
                        CheckResult.CHECK_MODEL_START :
                        CheckResult.CANCEL;
            case 3: // start without applying the updates
                return CheckResult.START;
            default:
                return CheckResult.CANCEL;
        }
    }

    private CheckResult checkInitScripts(boolean dbExists) throws InterruptedException, ExecutionException {
        // Existing init scripts are offered for applying as they are; otherwise new ones are
        // generated from the model first.
        return cubaDumbService.smartRead(() -> ddlLoader.initScriptsExist()) ?
                applyExistsInitScripts(dbExists) :
                generateAndApplyInitScripts(dbExists);
    }

    private CheckResult applyExistsInitScripts(boolean dbExists) {
        String message = AppResourceBundle.message("ToolsPanel.initScriptsExists");
        // The same boolean picks the task: updateDatabase for an existing database without
        // required tables, createDatabase for a missing one.
        Consumer<TaskCallback> consumer = dbExists ? projectControl::updateDatabase : projectControl::createDatabase;

        // The task runs only after the user confirms with OK, because && short-circuits; a failed
        // task also cancels.
        if (getDialogResult(
                StudioDialogManager.buildConfirmDialog(project)
                        .setCustomTitle(AppResourceBundle.message("ToolsPanel.warning.title"))
                        .setText(message)
                        .setCustomOkButtonText(AppResourceBundle.message("ToolsPanel.initScriptsExists.actions.apply"))::build) == Messages.OK
                && waitTaskExecution(consumer)) {
            return CheckResult.CHECK_MODEL_START;
        }

        return CheckResult.CANCEL;
    }

    @SneakyThrows
    private CheckResult generateAndApplyInitScripts(boolean dbExists) {
        String message = dbExists
                ? AppResourceBundle.message("AppStart.dbChecker.dbExists.noCubaTables")
                : AppResourceBundle.message("AppStart.dbChecker.dbNotExists.noInitScripts");

        String buttonText = dbExists
                ? AppResourceBundle.message("ToolsPanel.updateDb")
                : AppResourceBundle.message("ToolsPanel.createDb");

        // Local constants used as exit codes for the two added actions and as case labels in the
        // switch below.
        final int applyAction = 2;
        final int openManager = 3;
        Consumer<TaskCallback> consumer = dbExists ? projectControl::updateDatabase : projectControl::createDatabase;

        switch (getDialogResult(
                StudioDialogManager.buildMultipleActionsDialog(project)
                        .setTitle(AppResourceBundle.message("ToolsPanel.warning.title"))
                        .setText(message)
                        .addAction(buttonText, applyAction)
                        .addAction(AppResourceBundle.message("ToolsPanel.dbOutdated.openDbManager"), openManager)
                        ::build)) {

            // Scripts are generated under smartRead before the task starts, then written to disk
            // inside the task so the files exist before create or update runs. Success returns
            // START directly and skips the model comparison.
            case applyAction:
                InitDbInfo info = cubaDumbService.smartRead(() -> generateInitScript(project));
                return waitTaskExecution(callback -> {
                    saveInitScripts(project, info);
                    consumer.accept(callback);
                })
                        ? CheckResult.START
                        : CheckResult.CANCEL;

            case openManager:
                // Opens the scripts manager asynchronously and cancels this run; the user has to
                // start again afterwards.
                openScriptsManager(null);
                return CheckResult.CANCEL;

            default:
                return CheckResult.CANCEL;
        }
    }

    /**
     * Builds the main init DDL and constraints, then adds DDL for each base project that needs
     * scripts. A base project whose DDL is blank gets no entry in either map, so both maps always
     * hold the same keys.
     */
    private InitDbInfo generateInitScript(Project project) {
        InitDbInfo info = new InitDbInfo();
        DdlGenerator ddlGenerator = DdlGeneratorFactory.getInstance(project).getDdlGenerator();
        info.initScript = ddlGenerator.generateInitDdl();
        info.constraintScript = ddlGenerator.generateInitConstraints();
        List<BaseProject> baseProjects = studioProject.allBaseProjectsNeededGenerateDbScripts();
        for (BaseProject baseProject : baseProjects) {
            String baseInitDdl = ddlGenerator.generateBaseInitDdl(baseProject);
            if (StringUtils.isNotBlank(baseInitDdl)) {
                info.baseInitScripts.put(baseProject.getName(), baseInitDdl);
                info.baseConstraintScripts.put(baseProject.getName(), ddlGenerator.generateBaseInitConstraint(baseProject));
            }
        }
        return info;
    }

    /**
     * Writes the scripts under fixed file names, so each call overwrites the scripts from a
     * previous generation.
     */
    private void saveInitScripts(Project project, InitDbInfo info) {
        String initScript = info.initScript;
        DdlLoader ddlLoader = DdlLoader.getInstance(project);
        ddlLoader.saveInitScript("10.create-db.sql", initScript);
        ddlLoader.saveInitScript("20.create-db.sql", info.constraintScript);

        // The path can be null, in which case the emptying of the third init script is skipped.
        VirtualFile dbInitScriptsPath = ddlLoader.getDbInitScriptsPath();

        // an existing third init script is emptied
        if (dbInitScriptsPath != null && dbInitScriptsPath.findChild("30.create-db.sql") != null) {
            ddlLoader.saveInitScript("30.create-db.sql", "");
        }

        // The list of base projects is fetched again here, and a project is skipped when it has no
        // entry in the maps, which get returns as null and isNotBlank rejects.
        List<BaseProject> baseProjects = studioProject.allBaseProjectsNeededGenerateDbScripts();
        for (BaseProject baseProject : baseProjects) {
            String projectName = baseProject.getName();
            String baseInitScript = info.baseInitScripts.get(projectName);
            if (StringUtils.isNotBlank(baseInitScript)) {
                ddlLoader.saveInitScript(DdlLoader.getBaseInitFileName(projectName), baseInitScript);
                ddlLoader.saveInitScript(DdlLoader.getBaseConstraintsFileName(projectName), info.baseConstraintScripts.get(projectName));
            }
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private CheckResult checkDbConformsModel() {
        // With the comparison disabled, by default or through the notification action below, the
        // run starts without comparing.
        ProjectState state = pluginProjectConfig.getState();
        if (!state.checkModelDbComp) {
            return CheckResult.START;
        }

        long start = System.currentTimeMillis();
        // Runs the comparison in a read action once indexing is done; the timing therefore
        // includes any wait for smart mode.
        OutdatedInfo outdatedInfo = DumbService.getInstance(project).runReadActionInSmartMode(dbState::getOutdatedInfo);
        long elapsed = System.currentTimeMillis() - start;

        if (state.notifyLongModelDbComp && elapsed > MODEL_DB_COMPARISON_TIME_LIMIT_MS) {
            // The notice shows whole seconds, because elapsed / 1000 uses integer division: 12,500
            // ms is shown as 12.
            showModelDbComparisonTooLongNotification(elapsed);
        }

        if (outdatedInfo.isOutdated) {
            return showDbDialogBeforeStart(outdatedInfo);
        } else {
            return CheckResult.START;
        }
    }

    private CheckResult showDbDialogBeforeStart(OutdatedInfo outdatedInfo) {
        // Unapplied scripts left on disk are deleted first, so that only the freshly computed set
        // is offered.
        ddlLoader.deleteUnappliedScripts();
        DdlGenerator ddlGenerator = DdlGeneratorFactory.getInstance(project).getDdlGenerator();
        Map<String, String> actualUpdateScripts;

        try {
            Map<String, String> outdatedScripts = outdatedInfo.actualUpdateScripts;
            // Scripts already found by the comparison are reused; an empty map triggers a new
            // generation. A generation failure is reported and cancels the run.
            actualUpdateScripts = outdatedScripts.isEmpty() ? ddlGenerator.generateUpdates() : outdatedScripts;
        } catch (Exception e) {
            CubaNotificationsManager.error(DbUpdatesBundle.message("DbScriptsErrorGenerating"), e.getMessage(), e, project);
            return CheckResult.CANCEL;
        }

        List<BaseProject> baseProjects = studioProject.allBaseProjectsNeededGenerateDbScripts();
        for (BaseProject baseProject : baseProjects) {
            String projectName = baseProject.getName();
            String baseUpdateScriptName = DdlLoader.getBaseInitFileName(projectName);

            // Base-project init and constraint entries are taken out of the map and saved as init
            // scripts, so the dialog below only sees the remaining update scripts. A blank init
            // entry leaves its constraint entry in the map.
            String baseUpdateScript = actualUpdateScripts.remove(baseUpdateScriptName);
            if (StringUtils.isNotBlank(baseUpdateScript)) {
                ddlLoader.saveInitScript(baseUpdateScriptName, baseUpdateScript);

                String baseConstraintsName = DdlLoader.getBaseConstraintsFileName(projectName);
                ddlLoader.saveInitScript(baseConstraintsName, actualUpdateScripts.remove(baseConstraintsName));
            }
        }

        // Holds the dialog built on the UI thread so that case 6 can call saveScripts on that same
        // instance after it has closed.
        AtomicReference<DbUpdateDialog> reference = new AtomicReference<>();
        switch (getDialogResult(() -> {
            reference.set(DbUpdateDialog.createBeforeStartDbManager(project, actualUpdateScripts));
            return reference.get();
        })) {
            // Exit codes other than the three listed fall through to default and start the run.
            case 1: // cancel
                return CheckResult.CANCEL;
            case 5: // start without updating
                return CheckResult.START;
            case 6: // save the scripts, update the database and start
                // invokeAndWait makes sure the scripts are saved on the UI thread before the
                // update task begins.
                application.invokeAndWait(() -> reference.get().saveScripts(false));
                return waitTaskExecution(projectControl::updateDatabase) ?
                        CheckResult.START :
                        CheckResult.CANCEL;
            default:
                return CheckResult.START;
        }
    }

    @SneakyThrows
    private boolean waitTaskExecution(@NotNull Consumer<TaskCallback> task) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        task.accept(new TaskCallback() {
            @Override
            public void onSuccess() {
                result.complete(true);
            }

            @Override
            public void onFailure() {
                result.complete(false);
            }
        });

        return result.get();
    }

    @SneakyThrows
    private int getDialogResult(Supplier<CubaDialogWrapper> wrapper) {
        CompletableFuture<Integer> result = new CompletableFuture<>();
        // The dialog is both built and shown on the UI thread, and its exit code completes the
        // future. The calling thread waits in get, so calling this on the UI thread would block
        // the queued runnable forever.
        application.invokeLater(() -> result.complete(wrapper.get().showAndGetExitCode()));

        return result.get();
    }

    private void openScriptsManager(@Nullable OutdatedInfo info) {
        // The only call passes null, so an empty map is handed to the script generator.
        Map<String, String> actualUpdates = info == null ? Collections.emptyMap() : info.actualUpdateScripts;
        // Posted to the UI thread and run inside a submitted transaction, so that generation
        // happens after this check has returned.
        application.invokeLater(() -> TransactionGuard.submitTransaction(ApplicationManager.getApplication(), () -> {
            GenerateDbScriptsAction.saveAllAndGenerateDbScripts(project, actualUpdates);
        }));
    }

    private void showModelDbComparisonTooLongNotification(long elapsed) {
        CubaNotificationsManager.showNotification(
                AppResourceBundle.message("ModelCheckingTooLong.title"),
                AppResourceBundle.message("ModelCheckingTooLong.text", elapsed / 1000),
                NotificationType.INFORMATION,
                project,
                null,
                true,
                NotificationAction.create(AppResourceBundle.message("ModelCheckingTooLong.disableCheck"), (event, notification) -> {
                    // Disables the comparison for later runs, so checkDbConformsModel returns
                    // START straight away.
                    pluginProjectConfig.getState().checkModelDbComp = false;
                    notification.expire();
                }),
                NotificationAction.create(AppResourceBundle.message("ModelCheckingTooLong.ignore"), (event, notification) -> {
                    // Keeps the comparison running but turns off this notice for later slow runs.
                    pluginProjectConfig.getState().notifyLongModelDbComp = false;
                    notification.expire();
                })
        );
    }

    /**
     * CHECK_MODEL_START is an intermediate result: canStart turns it into a model comparison and
     * never returns it as the final answer.
     */
    enum CheckResult {
        START, CHECK_MODEL_START, CANCEL
    }

    /**
     * Carries the scripts generated under a read action into the later save step; both maps are
     * keyed by base project name and hold the same keys.
     */
    class InitDbInfo {
        String initScript;
        String constraintScript;
        Map<String, String> baseInitScripts;
        Map<String, String> baseConstraintScripts;

        InitDbInfo() {
            baseInitScripts = new HashMap<>();
            baseConstraintScripts = new HashMap<>();
        }

    }

}
