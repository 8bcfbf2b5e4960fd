/*
 * Runs the creation and update prompts for the project's main database. The instance actions
 * either refuse while a server runs or check whether the database exists, then open a confirm
 * dialog. That dialog's listener receives this helper and the optional callback and carries out
 * the step. The only direct controller call is continueWithoutDatabase. excludeDuplicateValues is
 * a standalone static helper that compares script contents.
 */
package com.telsaria.studio.ui.dbstatus;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.database.schema.DatabaseInspector;
import com.telsaria.studio.backend.server.DatabaseController;
import com.telsaria.studio.backend.server.ServerStatusMonitor;
import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.DbErrorEvent;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DbSetupHelper {

	private App app;
	private Project dbSettings;
	private Messages m;
	DatabaseController dbController;
	private DbExistenceCheck dbExistenceCheck;
	private DatabaseInspector dbInspector;
	private EventEngine errorHandler;
	private ServerStatusMonitor serverMonitor;

	public DbSetupHelper(App app, Project dbSettings, Messages m, DatabaseController dbController,
	                     DbExistenceCheck dbExistenceCheck, DatabaseInspector dbInspector,
	                     EventEngine errorHandler, ServerStatusMonitor serverMonitor) {
		this.app = app;
		this.dbSettings = dbSettings;
		this.m = m;
		this.dbController = dbController;
		this.dbExistenceCheck = dbExistenceCheck;
		this.dbInspector = dbInspector;
		this.errorHandler = errorHandler;
		this.serverMonitor = serverMonitor;
	}

	/**
	 * Same as createDatabaseIfConfirmed with no callback.
	 */
	public void createDatabase(boolean notifyController) {
		createDatabaseIfConfirmed(notifyController, null);
	}

	/**
	 * If the existence check finds a database, the decision moves to a confirm dialog and nothing
	 * else runs here. Otherwise notifyController chooses between the create confirmation and
	 * continuing without a database.
	 */
	public void createDatabaseIfConfirmed(boolean notifyController, OperationCallback callback) {
		if (dbExistenceCheck.exists()) {
			app.showConfirmDialogWithButtons(m.getMessage("DbUtils.checkAndCreateDatabase"),
					m.getMessage("DbUtils.checkAndCreateDatabase.continue"),
					m.getMessage(MessageKeys.OK),
					new ConfirmCloseListener(this, notifyController, callback));
			return;
		}
		if (notifyController)
			confirmCreateDatabase(callback);
		else
			dbController.continueWithoutDatabase();
	}

	public void confirmCreateDatabase(OperationCallback callback) {
		// While any server is running, creation is refused with only a tray message and no dialog.
		if (CommonUtils.isNotEmpty(serverMonitor.getRunningServers())) {
			app.showTrayMessage(m.getMessage("DbUtils.serverRunning"));
			return;
		}

		// ORACLE prompts name the database user and the URL; other types show only the URL without
		// parameters.
		String message = dbSettings.getMainDbProperties().getType() == DbType.ORACLE ?
				m.getMessage("DbUtils.createOracleDbConfirm",
						dbSettings.getMainDbProperties().getUser(),
						dbSettings.getMainDbProperties().getUrlWithoutParams())
				: m.getMessage("DbUtils.createDbConfirm", dbSettings.getMainDbProperties().getUrlWithoutParams());

		app.showConfirmDialog(message, new ConfirmCreateDatabaseListener(this, callback));
	}

	public void updateDatabase() {
		confirmUpdateDatabase(null);
	}

	/**
	 * Keeps only those pairs from excluded Map whose values differ from every value in applied Map
	 */
	public static Map<String, String> excludeDuplicateValues(Map<String, String> excludedScripts, Map<String, String> appliedScriptsNames) {
		// Example: excluded {a→"x\r\n", b→"y"} and applied {c→"x"} give {b→"y"}, because "x\r\n"
		// loses its carriage return, trims to "x" and matches. Keys are ignored, insertion order
		// is kept, and an empty applied map keeps every entry.
		Map<String, String> result = new LinkedHashMap<>();

		for (Map.Entry<String, String> excludedEntry : excludedScripts.entrySet()) {
			boolean equality = false;
			for (Map.Entry<String, String> applied : appliedScriptsNames.entrySet()) {
				equality = valuesEqual(excludedEntry.getValue(), applied.getValue());
				if (equality) {
					break;
				}
			}
			if (!equality) {
				result.put(excludedEntry.getKey(), excludedEntry.getValue());
			}
		}

		return result;
	}

	/**
	 * Null never matches, not even null against null, so null-valued excluded entries always
	 * survive. Otherwise both values are compared after dropping carriage returns and outer
	 * whitespace.
	 */
	private static boolean valuesEqual(String a, String b) {
		if (a == null || b == null) {
			return false;
		}

		String aPart = a.replace("\r", "").trim();
		String bPart = b.replace("\r", "").trim();
		return Objects.equals(aPart, bPart);
	}

	public void confirmUpdateDatabase(OperationCallback callback) {
		// As with creation, an update is refused with a tray message while any server is running.
		if (CommonUtils.isNotEmpty(serverMonitor.getRunningServers())) {
			app.showTrayMessage(m.getMessage("DbUtils.serverRunning"));
			return;
		}

		boolean existed;
		// A failed existence check is posted as a DbErrorEvent, and no dialog is shown.
		try {
			existed = dbInspector.checkDbExists();
		} catch (SQLException e) {
			errorHandler.post(new DbErrorEvent(this, e));
			return;
		}
		// An existing database gets the update confirmation; a missing one gets a Yes/No prompt
		// handled by ConfirmCreateMissingDatabaseListener.
		if (existed) {
			app.showConfirmDialog(m.getMessage("DbUtils.updateDbConfirm", dbSettings.getMainDbProperties().getUrlWithoutParams()),
					new ConfirmUpdateDatabaseListener(this, callback));
		} else {
			app.showConfirmDialogWithButtons(m.getMessage("DbUtils.updateNotExistentDbConfirm", dbSettings.getMainDbProperties().getUrlWithoutParams()),
					m.getMessage(MessageKeys.YES), m.getMessage(MessageKeys.NO),
					new ConfirmCreateMissingDatabaseListener(this, callback));
		}
	}
}
