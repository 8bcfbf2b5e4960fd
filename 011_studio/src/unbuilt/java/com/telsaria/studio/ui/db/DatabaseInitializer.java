/*
 * Drives creating and updating the project's main database through dialogs. checkAndCreateDatabase
 * asks the creation checker and either shows a dialog wired to CheckAndCreateListener, goes
 * straight to confirmCreateDatabase, or stops the server. The confirm methods stop with a tray
 * notice while the server runs; otherwise they build a message from the main database properties
 * and open a dialog whose listener receives this object and the callback. A static helper drops
 * map entries whose text repeats a value of another map.
 */
package com.telsaria.studio.ui.db;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.database.check.DbChecker;
import com.telsaria.studio.backend.server.AppServerManager;
import com.telsaria.studio.backend.server.ServerStatusChecker;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DatabaseInitializer {

    private App app;
    private Project dataModel;
    private Messages messages;
    AppServerManager dbManager;
    private DbCreationChecker createChecker;
    private DbChecker dbChecker;
    private EventEngine errorHandler;
    private ServerStatusChecker serverStatus;

    public DatabaseInitializer(App app, Project dataModel, Messages messages, AppServerManager dbManager,
                               DbCreationChecker createChecker, DbChecker dbChecker,
                               EventEngine errorHandler, ServerStatusChecker serverStatus) {
        this.app = app;
        this.dataModel = dataModel;
        this.messages = messages;
        this.dbManager = dbManager;
        this.createChecker = createChecker;
        this.dbChecker = dbChecker;
        this.errorHandler = errorHandler;
        this.serverStatus = serverStatus;
    }

    /**
     * Same as checkAndCreateDatabase with no callback.
     */
    public void checkAndCreateDb(boolean start) {
        checkAndCreateDatabase(start, null);
    }

    public void checkAndCreateDatabase(boolean restartAfterCreating, DbCallback callback) {
        if (createChecker.isCreationNeeded()) {
            app.showDialog(messages.getMessage("DbUtils.checkAndCreateDatabase"),
                    messages.getMessage("DbUtils.checkAndCreateDatabase.continue"),
                    messages.getMessage(MessageKeys.CONTINUE),
                    new CheckAndCreateListener(this, restartAfterCreating, callback));
        } else {
            // When no creation is needed, a restart request leads to the create confirmation;
            // otherwise the server is stopped.
            if (restartAfterCreating) {
                confirmCreateDatabase(callback);
            } else {
                dbManager.stopServer();
            }
        }
    }

    public void confirmCreateDatabase(DbCallback callback) {
        if (CaptionFormatter.isServerRunning(serverStatus.getStatus())) {
            app.showTrayNotification(messages.getMessage("DbUtils.serverRunning"));
        } else {
            // The Oracle message carries the user as well as the URL, while other types carry only
            // the URL without parameters.
            String message = dataModel.getMainDbProperties().getType() == DbType.ORACLE ?
                    messages.getMessage("DbUtils.createOracleDbConfirm", new Object[]{dataModel.getMainDbProperties().getUser(),
                            dataModel.getMainDbProperties().getUrlWithoutParams()}) :
                    messages.getMessage("DbUtils.createDbConfirm", new Object[]{dataModel.getMainDbProperties().getUrlWithoutParams()});
            app.showConfirmDialog(message, new CreateDbConfirmListener(this, callback));
        }
    }

    /**
     * Same as confirmUpdateDatabase with no callback.
     */
    public void updateDatabase() {
        confirmUpdateDatabase(null);
    }

    /**
     * Keeps, in map's order, each entry whose value matches no value of newMap by isSameText. For
     * example map {a:"x\r\n", b:"y"} and newMap {c:"x"} give {b:"y"}. A null value never matches,
     * so it is kept.
     */
    public static Map<String, String> withoutDuplicateValues(Map<String, String> map, Map<String, String> newMap) {
        Map<String, String> mapWithoutDups = new LinkedHashMap<>();

        // The label lets the inner loop skip straight to the next entry of map.
        entries:
        for (Map.Entry<String, String> me : map.entrySet()) {
            for (Map.Entry<String, String> newMe : newMap.entrySet()) {
                if (isSameText(me.getValue(), newMe.getValue())) {
                    // Duplicate value
                    continue entries;
                }
            }
            mapWithoutDups.put(me.getKey(), me.getValue());
        }

        return mapWithoutDups;
    }

    /**
     * Compares after removing carriage returns and trimming, so "x\r\n" equals "x". Null never
     * matches, not even another null.
     */
    private static boolean isSameText(String t1, String t2) {
        if (t1 == null || t2 == null) {
            return false;
        } else {
            return Objects.equals(t1.replace("\r", "").trim(), t2.replace("\r", "").trim());
        }
    }

    public void confirmUpdateDatabase(DbCallback callback) {
        if (CaptionFormatter.isServerRunning(serverStatus.getStatus())) {
            app.showTrayNotification(messages.getMessage("DbUtils.serverRunning"));

        } else {
            boolean dbExists;
            // A failed existence check is posted as an ErrorEvent and no dialog is shown.
            try {
                dbExists = dbChecker.exists();
            } catch (SQLException e) {
                errorHandler.post(new ErrorEvent(this, e));
                return;
            }
            // An existing database gets a plain update confirmation, and a missing one gets a
            // yes/no dialog whose listener handles both answers.
            if (dbExists) {
                String message = messages.getMessage("DbUtils.updateDbConfirm", new Object[]{dataModel.getMainDbProperties().getUrlWithoutParams()});
                app.showConfirmDialog(message, new UpdateDbConfirmListener(this, callback));
            } else {
                String message1 = messages.getMessage("DbUtils.updateNotExistentDbConfirm", new Object[]{dataModel.getMainDbProperties().getUrlWithoutParams()});
                String yesCaption = messages.getMessage(MessageKeys.YES);
                String noCaption = messages.getMessage(MessageKeys.NO);
                app.showYesNoDialog(message1, yesCaption, noCaption, new NotExistentDbConfirmListener(this, callback));
            }
        }

    }

}
