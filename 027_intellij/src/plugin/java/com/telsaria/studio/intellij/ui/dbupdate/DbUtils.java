/*
 * Project-level service that puts confirmation dialogs in front of creating and updating the
 * project's databases, plus a static helper that removes excluded statements from generated
 * scripts. createDatabase, updateDatabase and confirmAndRun refuse with an error notification
 * while the project's server is running, and otherwise ask the user to confirm the target URLs
 * before starting a task on ProjectControl. createDatabase and updateDatabase also run an optional
 * Command after confirmation, and a false result cancels the task. updateDatabase falls back to
 * the creation path when the database is missing. The constructor looks up the service references
 * once, and every method uses them.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.telsaria.studio.backend.GradleRunner.OnTaskSuccessCallback;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.CommonBundle;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class DbUtils {

    Project project;
    private StudioProject studioProject;
    private ProjectControl projectControl;
    private DbState dbState;
    private DbManager dbManager;

    /**
     * The per-project services are resolved once here. getInstance returns the project-level
     * instance, so its callers share these references.
     */
    public DbUtils(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.projectControl = ProjectControl.getInstance(project);
        this.dbState = DbState.getInstance(project);
        this.dbManager = DbManager.getInstance(project);
    }

    public static DbUtils getInstance(Project project) {
        return ServiceManager.getService(project, DbUtils.class);
    }

    /**
     * Passes no command, so when the flag is true, createDatabase runs its confirmation with no
     * extra step.
     */
    public void checkDbStateAndCreateDatabase(boolean runUpdateAfterCreationDb) {
        checkDbStateAndCreateDatabase(runUpdateAfterCreationDb, null);
    }

    /**
     * If no database state is stored yet, asks the user to confirm before continuing; cancelling the dialog
     * stops the operation. Otherwise, or after confirmation, the database is created.
     *
     * @param createDb - true to create the database through {@link #createDatabase(Command)},
     *                 false to start the creation task directly.
     * @param command - the command passed to {@link #createDatabase(Command)}.
     */
    public void checkDbStateAndCreateDatabase(boolean createDb, Command command) {
        // Starts as true, so the dialog is only a gate when the stored state is empty. A non-empty
        // state goes ahead without asking.
        boolean runUpdateTask = true;
        if (dbState.isEmpty(studioProject.getMainDataStore())) {
            DialogWrapper dialog = StudioDialogManager
                    .buildConfirmDialog(project)
                    .setText(DbUpdatesBundle.message("DbUtils.checkAndCreateDatabase"))
                    .setCustomOkButtonText(DbUpdatesBundle.message("DbUtils.checkAndCreateDatabase.continue"))
                    .build();
            runUpdateTask = dialog.showAndGet();
        }
        if (!runUpdateTask) {
            return;
        }
        // With true, creation goes through createDatabase's running-server check and confirmation.
        // With false, the creation task starts at once with neither.
        if (createDb)
            createDatabase(command);
        else
            projectControl.createDatabase();
    }

    public void createDatabase() {
        createDatabase(null);
    }

    public void createDatabase(@Nullable Command command) {
        // Looks up ProjectControl again into a local that shadows the field. The rest of this
        // method uses the local.
        ProjectControl projectControl = ProjectControl.getInstance(project);
        // don't allow to create db if a server is running
        if (projectControl.isRunning()) {
            CubaNotificationsManager.showNotification(null,
                    DbUpdatesBundle.message("DbUtils.serverRunning"),
                    NotificationType.ERROR, project);
            return;
        }
        DbProperties dbProperties = studioProject.getMainDbProperties();
        // The confirmation text shows the URL without its parameters.
        String url = dbProperties.getUrlWithoutParams();
        // For Oracle the message also receives the user name. Every other database type gets only
        // the URL.
        String message = dbProperties.getType() == DbType.ORACLE ?
                DbUpdatesBundle.message("DbUtils.createOracleDbConfirm",
                        dbProperties.getUser(), url) :
                DbUpdatesBundle.message("DbUtils.createDbConfirm", url);

        DialogWrapper dialog = StudioDialogManager
                .buildConfirmDialog(project)
                .setText(message)
                .build();
        if (dialog.showAndGet()) {
            // The command runs only after the user confirms, and a false result stops before the
            // creation task starts. A null command goes straight to the task.
            if (command == null || command.execute())
                projectControl.createDatabase(new OnTaskSuccessCallback() {
                    @Override
                    public void onSuccess() {

                    }
                });
        }
    }

    public void updateDatabase() {
        updateDatabase(null);
    }

    /**
     * Removes from the given scripts any statement present in the exclude list. Scripts left empty are removed.
     *
     * @param scripts        modifiable map of scripts
     * @param excludeScripts map of script names and bodies to remove
     */
    public static void removeExcludeScriptsAndStatements(Map<String, String> scripts, Map<String, String> excludeScripts) {
        // Iterates over a copy of the keys because the loop removes and re-puts entries of the
        // same map. Removing while iterating the live key set would throw
        // ConcurrentModificationException. The LinkedHashSet keeps the map's iteration order.
        for (String scriptName : new LinkedHashSet<>(scripts.keySet())) {
            String source = scripts.get(scriptName);
            // Each exclude script is applied to the result of the previous one, so statements are
            // stripped cumulatively. Example: source "a;" newline "b;" with excludes "a;" and then
            // "b;" becomes "b;", then empty, and the script is removed.
            for (Map.Entry<String, String> exclude : excludeScripts.entrySet()) {
                String processedSrc = getProcessedSource(source, exclude.getValue());
                if (StringUtil.isEmpty(processedSrc)) {
                    scripts.remove(scriptName);
                    // Setting source to null keeps the put below from restoring the removed
                    // script.
                    source = null;
                    break;
                } else {
                    source = processedSrc;
                }
            }
            // Writes back the stripped text. When excludeScripts is empty the inner loop never
            // runs, and the original value stays in the map, even an empty one.
            if (StringUtil.isNotEmpty(source)) {
                scripts.put(scriptName, source);
            }
        }
    }

    /**
     * @param sourceScriptContent  - script body from which we need to remove statements matched by excludeScriptContent
     * @param excludeScriptContent - script body
     * @return the source without the statements that occur in excludeScriptContent
     */
    private static String getProcessedSource(String sourceScriptContent, String excludeScriptContent) {
        // Both bodies are split into statements after a ';', '^' or '|' that is followed by
        // optional whitespace and then a line break or the end of the text. The lookbehind keeps
        // the terminator inside each statement, and empty pieces are dropped.
        List<String> excludeStatements = Splitter.on(DB_SCRIPT_SPLIT_PATTERN).omitEmptyStrings().splitToList(excludeScriptContent);
        List<String> splitStatements = Splitter.on(DB_SCRIPT_SPLIT_PATTERN).omitEmptyStrings().splitToList(sourceScriptContent);
        // A source statement survives only if it matches none of the exclude statements under
        // equalsSource's normalisation.
        List<String> processedSplitStatements = splitStatements.stream().filter(splitStatement ->
                excludeStatements.stream().noneMatch(statement -> equalsSource(splitStatement, statement)))
                .collect(Collectors.toList());
        // When nothing was removed, the original text comes back unchanged with its formatting.
        // Otherwise the surviving statements are rejoined with single line feeds, which drops the
        // whitespace and carriage returns that followed each terminator. An empty result makes the
        // caller drop the script.
        return splitStatements.equals(processedSplitStatements) ?
                sourceScriptContent :
                Joiner.on('\n').join(processedSplitStatements);
    }

    private static final Pattern DB_SCRIPT_SPLIT_PATTERN = Pattern.compile("(?<=[\\^|;])\\s*((\\r?\\n)|$)");
    /**
     * Matches a double underscore, a U in either case, and exactly five digits.
     */
    private static final Pattern UNUSED_NAME_PATTERN = Pattern.compile("__[Uu]\\d{5}");

    /**
     * Compares two statements while ignoring carriage returns and surrounding whitespace. A null
     * on either side counts as unequal.
     */
    private static boolean equalsSource(String left, String right) {
        if (left != null && right != null) {
            left = left.replace("\r", "").trim();
            right = right.replace("\r", "").trim();
            Matcher leftMatcher = UNUSED_NAME_PATTERN.matcher(left);
            Matcher rightMatcher = UNUSED_NAME_PATTERN.matcher(right);
            // The tokens are replaced only when both sides contain one. So "drop table T__u12345;"
            // and "drop table T__U67890;" both become "drop table T_UNUSED;" and match, while a
            // side without a token is compared literally.
            if (leftMatcher.find() && rightMatcher.find()) {
                left = leftMatcher.replaceAll("_UNUSED");
                right = rightMatcher.replaceAll("_UNUSED");
            }

            return Objects.equals(left, right);
        } else {
            return false;
        }
    }

    /**
     * Unlike createDatabase, this first checks whether the database exists. If that check fails,
     * it is reported as an exception event and the method stops.
     */
    public void updateDatabase(Command command) {
// don't allow to update db if a server is running
        if (projectControl.isRunning()) {
            CubaNotificationsManager.showNotification(null,
                    DbUpdatesBundle.message("DbUtils.serverRunning"),
                    NotificationType.ERROR, project);
            return;
        }
        boolean dbExists;
        try {
            dbExists = dbManager.dbExists(studioProject.getMainDataStore());
        } catch (SQLException e) {
            new ExceptionEvent(this, e).post(project);
            return;
        }
        if (dbExists) {
            String url = studioProject.getMainDbProperties().getUrlWithoutParams();
            DialogWrapper dialog = StudioDialogManager.buildConfirmDialog(project)
                    .setText(DbUpdatesBundle.message("DbUtils.updateDbConfirm", url))
                    .build();
            if (dialog.showAndGet()) {
                // A null command goes straight to the update task. A command returning false
                // cancels even though the user has already confirmed.
                if (command == null || command.execute()) {
                    // The success notification is passed as the update task's callback, not shown
                    // here directly.
                    projectControl.updateDatabase(() ->
                            CubaNotificationsManager.showSuccessfulOperationNotification(MainResourceBundle.message("SuccessfulMsg.databaseUpdated"), project));
                }
            }
        } else {
            // the database doesn't exist, we cannot run the 'update' task
            DialogWrapper dialog = StudioDialogManager.buildConfirmDialog(project)
                    .setText(DbUpdatesBundle.message("DbUtils.updateNotExistentDbConfirm",
                            studioProject.getMainDbProperties().getUrlWithoutParams()))
                    .setCustomOkButtonText(CommonBundle.getYesButtonText())
                    .setCustomCancelButtonText(CommonBundle.getNoButtonText())
                    .build();
            if (dialog.showAndGet()) {
                // Passing false skips createDatabase's second confirmation. The creation task
                // starts once the empty-state check in checkDbStateAndCreateDatabase passes.
                checkDbStateAndCreateDatabase(false, command);
            }
        }
    }

    /**
     * Step run after the user confirms. Returning false cancels the create or update task.
     */
    public interface Command {
        boolean execute();
    }

    /**
     * The stores' names as HTML list items, for a message that lists the stores.
     */
    public static String convertStoresToHtmlLi(List<RdbmsStore> dataStores) {
        // Concatenates one li element per store, in list order, with no separator. An empty list
        // gives an empty string.
        return StreamEx.of(dataStores).map(store -> "<li>" + store.getName() + "</li>").joining();
    }

    public void createDatabases(List<RdbmsStore> dataStores) {
        // The task is wrapped in a lambda so it runs only after confirmAndRun's server check and
        // confirmation.
        confirmAndRun(dataStores, "DbUtils.createDbConfirm", () -> projectControl.createDatabases(null, dataStores));
    }

    public void updateAllDatabase() {
        // Targets every store that DataStore.getAllUpdatableRdbms returns, with the same
        // confirmation as updateDatabases.
        updateDatabases(DataStore.getAllUpdatableRdbms(studioProject));
    }

    public void updateDatabases(List<RdbmsStore> dataStores) {
        confirmAndRun(dataStores, "DbUtils.updateDbConfirm", () -> projectControl.updateDatabases(null, dataStores));
    }

    /**
     * Runs the task on the stores once the user confirms their URLs (the message of the key); refuses
     * while a server is running.
     */
    private void confirmAndRun(List<RdbmsStore> dataStores, String confirmKey, Runnable task) {
        // don't allow to create or update databases if a server is running
        if (projectControl.isRunning()) {
            CubaNotificationsManager.showNotification(null,
                    DbUpdatesBundle.message("DbUtils.serverRunning"),
                    NotificationType.ERROR, project);
            return;
        }
        // All store URLs go into one comma-separated message, so a single confirmation covers the
        // whole list.
        String urls = StreamEx.of(dataStores).map(store -> store.getDbProperties().getUrlWithoutParams()).joining(", ");
        DialogWrapper dialog = StudioDialogManager.buildConfirmDialog(project)
                .setText(DbUpdatesBundle.message(confirmKey, urls))
                .build();
        if (dialog.showAndGet()) {
            task.run();
        }
    }
}
