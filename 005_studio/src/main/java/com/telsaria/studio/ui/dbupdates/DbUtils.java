/*
 * Drives the create and update database flows and trims generated DDL against exclusion scripts.
 * Each create or update entry point that reaches a dialog first refuses to act while the project
 * server is running. It then asks the user to confirm and runs an optional Command, whose false
 * result cancels the action, before delegating to ProjectControl. An update on a database that is
 * not initialized is redirected into the create flow. The static helpers split scripts into
 * statements, drop every statement that also appears in an exclude script, and remove scripts left
 * blank.
 */
package com.telsaria.studio.ui.dbupdates;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.dbstatus.ConfirmCloseListener;
import com.telsaria.studio.ui.common.ConfirmListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DbUtils {
    // Statement boundary: whitespace up to the line end following ';', '^' or '|'
    private final static Pattern DB_SCRIPT_SPLIT_PATTERN = Pattern.compile("(?<=[\\^|;])\\s*((\\r?\\n)|$)");

    private App app;
    private Project project;
    private Messages msg;
    public ProjectControl projectControl;
    private DbState dbState;
    private DbManager dbManager;
    private EventEngine eventEngine;
    private RunningProjectWatcher runningProjectWatcher;

    public DbUtils(App app,
                   Project project,
                   Messages msg,
                   ProjectControl projectControl,
                   DbState dbState,
                   DbManager dbManager,
                   EventEngine eventEngine,
                   RunningProjectWatcher runningProjectWatcher) {
        this.app = app;
        this.project = project;
        this.msg = msg;
        this.projectControl = projectControl;
        this.dbState = dbState;
        this.dbManager = dbManager;
        this.eventEngine = eventEngine;
        this.runningProjectWatcher = runningProjectWatcher;
    }

    /**
     * Same flow with no pre-create command.
     */
    public void checkDbStateAndCreateDatabase(final boolean confirm) {
        this.checkDbStateAndCreateDatabase(confirm, null);
    }

    /**
     * When dbState is empty, the outcome is left to ConfirmCloseListener, which receives both
     * arguments. Otherwise confirm chooses between the dialog-driven createDatabase, which runs
     * preCreateCommand, and an immediate projectControl.createDatabase call that shows no dialog
     * and never runs preCreateCommand.
     */
    public void checkDbStateAndCreateDatabase(final boolean confirm, final Command preCreateCommand) {
        if (dbState.isEmpty()) {
            app.showConfirmDialog(msg.get("DbUtils.checkAndCreateDatabase"), msg.get("DbUtils.checkAndCreateDatabase.continue"), msg.get(Messages.Common.CANCEL),
                    new ConfirmCloseListener(this, confirm, preCreateCommand));
        } else {
            if (confirm) {
                createDatabase(preCreateCommand);
            } else {
                projectControl.createDatabase();
            }
        }
    }

    public void createDatabase(final Command preCreateCommand) {
        // While the server is running, the only effect is a notification.
        if (StudioUtils.isTrue(runningProjectWatcher.isRunning())) {
            app.showWrapNotification(msg.get("DbUtils.serverRunning"));
        } else {
            // For Oracle the confirmation names the database user as well as the URL; other
            // database types show the URL only.
            app.showConfirmDialog(
                    project.getMainDbProperties().getType() == DbType.ORACLE ?
                            msg.format("DbUtils.createOracleDbConfirm",
                                    project.getMainDbProperties().getUser(),
                                    project.getMainDbProperties().getUrlWithoutParams()) :
                            msg.format("DbUtils.createDbConfirm", project.getMainDbProperties().getUrlWithoutParams()),
                    new ConfirmListener() {
                        @Override
                        public void onClose(boolean confirmed) {
                            if (confirmed) {
                                boolean toCreateDb = true;
                                // A pre-create command returning false cancels creation even after
                                // the user confirmed; with no command, creation always proceeds.
                                if (preCreateCommand != null) {
                                    toCreateDb = preCreateCommand.execute();
                                }
                                if (toCreateDb) {
                                    projectControl.createDatabase();
                                }
                            }
                        }
                    });
        }
    }

    public void updateDatabase() {
        updateDatabase(null);
    }

    /**
     * Mutates scripts in place by reducing each script with every exclude script in turn. With the
     * script "create table A;\ncreate table B;" and the exclude value "create table B;", the
     * stored value becomes "create table A;". If the exclude value held both statements, the key
     * would be removed. A script that no exclusion touches keeps its exact original text.
     */
    public static void removeExcludeScriptsAndStatements(Map<String, String> scripts, Map<String, String> excludeScripts) {
        // Iterates over a copy of the keys because the loop removes entries from scripts.
        Set<String> keys = new LinkedHashSet<>(scripts.keySet());
        for (String key : keys) {
            String source = scripts.get(key);
            for (Map.Entry<String, String> excludeScript : excludeScripts.entrySet()) {
                String processedSource = getProcessedSource(source, excludeScript.getValue());
                if (StringUtils.isBlank(processedSource)) {
                    scripts.remove(key);
                    // Clearing source keeps the put below from re-adding the removed script.
                    source = null;
                    break;
                } else {
                    source = processedSource;
                }
            }
            if (StringUtils.isNotBlank(source)) {
                scripts.put(key, source);
            }
        }
    }

    private static String getProcessedSource(String source, String excludeScriptValue) {
        // Splits after a ';', '^' or '|' at the end of a line; the lookbehind keeps the delimiter
        // with its statement, and empty pieces are dropped.
        List<String> sourceParts = Splitter.on(DB_SCRIPT_SPLIT_PATTERN).omitEmptyStrings().splitToList(source);
        List<String> excludeParts = Splitter.on(DB_SCRIPT_SPLIT_PATTERN).omitEmptyStrings().splitToList(excludeScriptValue);
        List<String> resultParts = new ArrayList();

        for (String sourcePart : sourceParts) {
            if (excludeParts.stream().noneMatch(s -> equalsSource(sourcePart, s))) {
                resultParts.add(sourcePart);
            }
        }

        // Returning the unmodified source when nothing matched preserves its original spacing and
        // line endings; only a changed script is rejoined with '\n'.
        return sourceParts.equals(resultParts) ? source : Joiner.on('\n').join(resultParts);
    }

    // Numbered name suffix such as __U12345, ignored when comparing statements
    private final static Pattern UNUSED_NAME_PATTERN = Pattern.compile("__[Uu]\\d{5}");

    /**
     * Statements compare after removing carriage returns and trimming. When both contain the
     * numbered suffix, every such suffix on both sides becomes _UNUSED first, so "drop table
     * T__U12345;" equals "drop table T__U67890;". If only one side has a suffix, the texts are
     * compared literally, and null on either side is never equal.
     */
    private static boolean equalsSource(String newSource, String excludeSource) {
        if (newSource != null && excludeSource != null) {
            String processedNewSource = newSource.replace("\r", "").trim();
            String processedExcludedSource = excludeSource.replace("\r", "").trim();
            Matcher newSourceMatcher = UNUSED_NAME_PATTERN.matcher(processedNewSource);
            Matcher excludeSourceMatcher = UNUSED_NAME_PATTERN.matcher(processedExcludedSource);
            if (newSourceMatcher.find() && excludeSourceMatcher.find()) {
                processedNewSource = newSourceMatcher.replaceAll("_UNUSED");
                processedExcludedSource = excludeSourceMatcher.replaceAll("_UNUSED");
            }

            return Objects.equals(processedNewSource, processedExcludedSource) ? true : false;
        } else {
            return false;
        }
    }

    public void updateDatabase(final Command preUpdateCommand) {
        if (StudioUtils.isTrue(runningProjectWatcher.isRunning())) {
            app.showWrapNotification(msg.get("DbUtils.serverRunning"));
        } else {
            boolean dbInitialized;

            try {
                // A failure reading the initialization state is posted as an ExceptionEvent and
                // ends the flow without any dialog.
                dbInitialized = dbManager.dbInitialized();
            } catch (SQLException e) {
                eventEngine.post(new ExceptionEvent(this, e));
                return;
            }

            if (dbInitialized) {
                app.showConfirmDialog(msg.format("DbUtils.updateDbConfirm", project.getMainDbProperties().getUrlWithoutParams()),
                        new ConfirmListener() {
                            @Override
                            public void onClose(boolean confirmed) {
                                if (confirmed) {
                                    boolean toUpdateDb = true;
                                    if (preUpdateCommand != null) {
                                        toUpdateDb = preUpdateCommand.execute();
                                    }
                                    if (toUpdateDb) {
                                        projectControl.updateDatabase(true);
                                    }
                                }
                            }
                        });
            } else {
                // For a database that is not initialized, answering yes enters the create flow
                // with confirm false and passes preUpdateCommand as the pre-create command.
                app.showConfirmDialog(msg.format("DbUtils.updateNotExistentDbConfirm", project.getMainDbProperties().getUrlWithoutParams()),
                        msg.get(Messages.Common.YES), msg.get(Messages.Common.NO),
                        new ConfirmListener() {
                            @Override
                            public void onClose(boolean confirmed) {
                                if (confirmed) {
                                    checkDbStateAndCreateDatabase(false, preUpdateCommand);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Hook run after the user confirms and before the database call; returning false aborts the
     * create or update.
     */
    public interface Command {
        boolean execute();
    }
}
