/*
 * Tests the editor's current database settings when the button fires. HSQL types get an info
 * message instead. A proprietary driver that is missing is requested through AddDriverDialog, and
 * no connection is tried. Otherwise the test connects through DriverManager with user, password
 * and an optional login timeout, then shows success or the SQLException text.
 */
package com.telsaria.studio.intellij.ui.pm.datastore;

import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.dbdrivers.DriverInfo;
import com.telsaria.studio.backend.dbdrivers.ProprietaryDriverInfo;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.HsqlType;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.ui.settings.dbdrivers.AddDriverDialog;
import com.intellij.openapi.ui.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;

/**
 * Opens a JDBC connection with the editor's current values and reports the outcome in a dialog.
 */
class TestConnectionListener implements ActionListener {

    /**
     * Owning editor; it supplies the current values, the project that parents each dialog and the
     * driver manager.
     */
    final DbPropertiesEditor editor;

    TestConnectionListener(DbPropertiesEditor editor) {
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Built anew on each click from the editor, so every test uses the values shown at that
        // moment.
        DbProperties dbProperties = editor.createDbProperties();
        DbType dbType = dbProperties.getType();

        // HSQL is not tested; the studio creates it itself.
        if (dbType instanceof HsqlType) {
            Messages.showInfoMessage(editor.project,
                    PmResourceBundle.message("ProjectPropertiesPage.studioCreatesHSQLitself"),
                    PmResourceBundle.message("ProjectPropertiesPage.connectionTestCaption"));
            return;
        }

        // A proprietary driver that is not installed yet is asked for first, and the test stops.
        DbDriversManager dbDriversManager = editor.dbDriversManager;
        if (dbDriversManager.isNeedToInstallProprietaryDriver(dbType, editor.connectionParamsField.getText())) {
            // The cast assumes this type's driver is proprietary; requireNonNull throws if the
            // type has no driver info.
            ProprietaryDriverInfo driverInfo = (ProprietaryDriverInfo) Objects.requireNonNull(DriverInfo.getByDbType(dbType));
            Path driverPath = new AddDriverDialog(editor.project, dbType).showAndGetDbDriverPath();
            if (driverPath != null) {
                dbDriversManager.loadProprietaryDriver(editor.project, driverInfo, driverPath);
            }
            // Returns even after a driver is loaded, so the user must click again to run the
            // actual test.
            return;
        }

        Properties connectionProps = new Properties();
        connectionProps.setProperty("user", dbProperties.getUser());
        connectionProps.setProperty("password", dbProperties.getPassword());

        int loginTimeout = dbType.getLoginTimeout();
        // Zero or a negative timeout leaves the property out; for example, 30 is sent as
        // loginTimeout "30".
        if (loginTimeout > 0) {
            connectionProps.setProperty("loginTimeout", String.valueOf(loginTimeout));
        }

        // Opening the connection is the whole test; it is closed at once.
        try (Connection ignored = DriverManager.getConnection(dbProperties.getUrl(), connectionProps)) {
            Messages.showInfoMessage(editor.project,
                    PmResourceBundle.message("ProjectPropertiesPage.connectionSuccessful"),
                    PmResourceBundle.message("ProjectPropertiesPage.connectionTestCaption"));
        } catch (SQLException ex) {
            // The driver's exception message follows on a new line under the localized failure
            // text.
            Messages.showErrorDialog(editor.project,
                    PmResourceBundle.message("ProjectPropertiesPage.connectionFailed") + "\n" + ex.getMessage(),
                    PmResourceBundle.message("ProjectPropertiesPage.connectionTestCaption"));
        }
    }
}
