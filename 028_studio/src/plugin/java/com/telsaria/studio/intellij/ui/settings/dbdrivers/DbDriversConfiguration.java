/*
 * Runs the settings page that adds or removes the Oracle and MySQL proprietary drivers. Button
 * clicks do not touch the drivers at once: each click queues a task for its database type in a
 * multimap and flips that type's add and remove buttons. Apply runs every queued task through the
 * drivers manager, while reset drops the queue and rebuilds the buttons from what the manager
 * reports as loaded. After apply, an IDE restart prompt is scheduled if the manager asks for one.
 */
package com.telsaria.studio.intellij.ui.settings.dbdrivers;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.dbdrivers.DriverInfo;
import com.telsaria.studio.backend.dbdrivers.ProprietaryDriverInfo;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.DbDriversBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.nio.file.Path;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class DbDriversConfiguration implements Configurable {
    private JPanel mainPanel;
    private JButton addOracleDriver;
    private JButton addMySqlDriver;
    private JButton removeOracleDriver;
    private JButton removeMySqlDriver;

    private DbDriversManager dbDriversManager;
    /**
     * Pending driver changes, run only by apply. A type can collect several tasks, such as add
     * then remove, and values() runs one type's tasks in the order they were queued.
     */
    private Multimap<DbType, Runnable> actions;
    private boolean isModified;

    public DbDriversConfiguration() {
        setupUI();
        dbDriversManager = DbDriversManager.getInstance();
        actions = ArrayListMultimap.create(2, 2);
        isModified = false;
    }

    @Nls(capitalization = Nls.Capitalization.Title)
    @Override
    public String getDisplayName() {
        return DbDriversBundle.message("DriversConfigurationDialog.title");
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        // The listeners are attached here and not in setupUI; the initial visibility then comes
        // from the drivers manager.
        addOracleDriver.addActionListener(event -> addDriver(DbType.ORACLE));
        addMySqlDriver.addActionListener(event -> addDriver(DbType.MYSQL));
        removeOracleDriver.addActionListener(event -> removeDriver(DbType.ORACLE));
        removeMySqlDriver.addActionListener(event -> removeDriver(DbType.MYSQL));
        updateButtonsVisibility();

        return mainPanel;
    }

    @Override
    public boolean isModified() {
        return isModified;
    }

    @Override
    public void reset() {
        // Dropping the queue is enough to undo the page, since no queued task has touched the
        // drivers yet.
        actions.clear();
        updateButtonsVisibility();
        isModified = false;
    }

    @Override
    public void apply() {
        actions.values().forEach(Runnable::run);
        // Clearing after the run keeps a second apply from loading or removing the same driver
        // again.
        actions.clear();
        isModified = false;

        if (dbDriversManager.isRestartRequired()) {
            // Looks up the first Disposable among the panel's parents; when none is found, no
            // restart dialog is offered.
            Disposable disposable = UIUtil.uiParents(mainPanel, false).filter(Disposable.class).first();
            if (disposable != null) {
                // offer the restart once the settings dialog is disposed
                Disposer.register(disposable, () ->
                        ApplicationManager.getApplication().invokeLater(DbDriversUiUtils::showIdeRestartRequiredDialog,
                                ApplicationManager.getApplication().getDisposed()));
            }
        }
    }

    private void addDriver(DbType dbType) {
        // The dialog is opened without a project. A null path means the user cancelled, and then
        // nothing is queued or flipped.
        Path driverFilePath = new AddDriverDialog(null, dbType).showAndGetDbDriverPath();
        if (driverFilePath == null) {
            return;
        }

        // The task captures the type and the chosen path, and loads the driver only when apply
        // runs.
        actions.put(dbType, () ->
                dbDriversManager.loadProprietaryDriver(null, (ProprietaryDriverInfo) DriverInfo.getByDbType(dbType), driverFilePath));

        switchButtonsVisibility(dbType);
        isModified = true;
    }

    private void removeDriver(DbType dbType) {
        // On Windows, a driver file that the manager still reports blocks removal: the user gets a
        // warning, no task is queued, and the buttons stay as they are.
        if (SystemInfo.isWindows) {
            File proprietaryDriver = dbDriversManager.getProprietaryDriver(dbType);
            if (proprietaryDriver != null) {
                Messages.showWarningDialog(
                        DbDriversBundle.message("Manager.errors.cannotDeleteFileWindows.text", proprietaryDriver.getAbsoluteFile()),
                        DbDriversBundle.message("Manager.errors.cannotDeleteFileWindows.title")
                );
                return;
            }
        }

        actions.put(dbType, () ->
                dbDriversManager.removeProprietaryDriver((ProprietaryDriverInfo) DriverInfo.getByDbType(dbType)));

        switchButtonsVisibility(dbType);
        isModified = true;
    }

    /**
     * Toggles one row. For Oracle with add shown and remove hidden, add takes remove's hidden
     * state and remove then shows; a second call reverses this. Any type other than Oracle toggles
     * the MySQL row.
     */
    private void switchButtonsVisibility(DbType type) {
        if (type == DbType.ORACLE) {
            addOracleDriver.setVisible(removeOracleDriver.isVisible());
            removeOracleDriver.setVisible(!addOracleDriver.isVisible());
        } else {
            addMySqlDriver.setVisible(removeMySqlDriver.isVisible());
            removeMySqlDriver.setVisible(!addMySqlDriver.isVisible());
        }
    }

    // The page's form: a row for each proprietary driver, with its add and its remove button.
    private void setupUI() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        addOracleDriver = new JButton(DbDriversBundle.message("DriversConfigurationDialog.addOracleDriver"));
        removeOracleDriver = new JButton(DbDriversBundle.message("DriversConfigurationDialog.removeOracleDriver"));
        addMySqlDriver = new JButton(DbDriversBundle.message("DriversConfigurationDialog.addMySqlDriver"));
        removeMySqlDriver = new JButton(DbDriversBundle.message("DriversConfigurationDialog.removeMySqlDriver"));
        for (JButton[] row : new JButton[][]{{addOracleDriver, removeOracleDriver}, {addMySqlDriver, removeMySqlDriver}}) {
            JPanel rowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            rowPanel.add(row[0]);
            rowPanel.add(row[1]);
            rowPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            mainPanel.add(rowPanel);
        }
    }

    private void updateButtonsVisibility() {
        // Each remove button is shown exactly when its add button is hidden, that is, when the
        // manager reports the driver as loaded.
        addOracleDriver.setVisible(!dbDriversManager.proprietaryDriverIsLoaded(ProprietaryDriverInfo.ORACLE));
        removeOracleDriver.setVisible(!addOracleDriver.isVisible());

        addMySqlDriver.setVisible(!dbDriversManager.proprietaryDriverIsLoaded(ProprietaryDriverInfo.MYSQL));
        removeMySqlDriver.setVisible(!addMySqlDriver.isVisible());
    }
}
