/*
 * Tests the form's database settings by opening a JDBC connection when an action fires. It builds
 * properties from the shared DbComponents and skips HSQL with an info message. For proprietary
 * drivers it first makes sure one is loaded and that no IDE restart is pending, and it reports the
 * outcome in a message dialog.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.dbdrivers.DriverInfo;
import com.telsaria.studio.backend.dbdrivers.ProprietaryDriverInfo;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.ui.settings.dbdrivers.AddDriverDialog;
import com.telsaria.studio.intellij.ui.settings.dbdrivers.DbDriversUiUtils;
import com.intellij.openapi.ui.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

class TestConnectionListener implements ActionListener {

    final DbComponents dbComponents;

    TestConnectionListener(DbComponents dbComponents) {
        this.dbComponents = dbComponents;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DbProperties dbProperties = dbComponents.createDbProperties();
        DbType dbType = dbProperties.getType();

        // HSQL is not tested, and the message tells the user that Studio creates that database
        // itself.
        if (dbType == DbType.HSQL) {
            Messages.showInfoMessage(dbComponents.project,
                    PmResourceBundle.message("ProjectPropertiesPage.studioCreatesHSQLitself"),
                    PmResourceBundle.message("ProjectPropertiesPage.connectionTestCaption"));
            return;
        }

        final DbDriversManager dbDriversManager = dbComponents.dbDriversManager;

        // Only proprietary drivers go through the checks below; any other driver info goes
        // straight to the connection attempt.
        DriverInfo driverInfo = DriverInfo.getByDbType(dbType);
        if (driverInfo instanceof ProprietaryDriverInfo) {
            if (!dbDriversManager.proprietaryDriverIsLoaded((ProprietaryDriverInfo) driverInfo)) {
                // When no driver is loaded, the user may pick a file. The method returns whether
                // or not one was chosen, so the test has to be started again after loading.
                Path driverPath = new AddDriverDialog(dbComponents.project, dbType).showAndGetDbDriverPath();
                if (driverPath != null) {
                    dbDriversManager.loadProprietaryDriver(dbComponents.project, (ProprietaryDriverInfo) driverInfo, driverPath);
                    DbDriversUiUtils.showIdeRestartNotificationIfRequired(dbComponents.project);
                }
                return;
            } else if (dbDriversManager.isRestartRequired()) {
                DbDriversUiUtils.showIdeRestartRequiredDialog(dbComponents.project);
                return;
            }
        }

        Properties connectionProps = new Properties();
        // Properties rejects null values, so a null user or password would throw here before any
        // connection is tried.
        connectionProps.setProperty("user", dbProperties.getUser());
        connectionProps.setProperty("password", dbProperties.getPassword());

        // Zero or a negative value adds no loginTimeout, leaving the driver's default; a value
        // such as 10 is passed as the string "10".
        int loginTimeout = dbType.getLoginTimeout();
        if (loginTimeout > 0) {
            connectionProps.setProperty("loginTimeout", String.valueOf(loginTimeout));
        }

        // The connection is closed at once; opening it is the whole test. Only SQLException is
        // reported as failure, with the driver's message, and other exceptions propagate.
        try (Connection ignored = DriverManager.getConnection(dbProperties.getUrl(), connectionProps)) {
            Messages.showInfoMessage(dbComponents.project,
                    PmResourceBundle.message("ProjectPropertiesPage.connectionSuccessful"),
                    PmResourceBundle.message("ProjectPropertiesPage.connectionTestCaption"));
        } catch (SQLException ex) {
            // The driver's message goes on its own line under the failure text.
            Messages.showErrorDialog(dbComponents.project,
                    PmResourceBundle.message("ProjectPropertiesPage.connectionFailed") + "\n" + ex.getMessage(),
                    PmResourceBundle.message("ProjectPropertiesPage.connectionTestCaption"));
        }
    }
}
