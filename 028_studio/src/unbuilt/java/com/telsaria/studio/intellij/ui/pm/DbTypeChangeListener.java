/*
 * Refills the database fields of a project form when a database type is picked in a selector.
 * Values saved for that type take priority over the defaults built by DbProperties.create. The
 * listener then sets which fields are editable and shows or removes the Oracle system-user block.
 * It may also ask for a missing proprietary driver, and it fills the custom URL last from the
 * values it has just set. All state is in the shared DbComponents object passed to the
 * constructor.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.intellij.ui.settings.dbdrivers.AddDriverDialog;
import com.telsaria.studio.intellij.ui.settings.dbdrivers.DbDriversUiUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;

class DbTypeChangeListener implements ItemListener {

    final DbComponents dbComponents;

    DbTypeChangeListener(DbComponents dbComponents) {
        this.dbComponents = dbComponents;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A selection change also fires DESELECTED for the old item, and returning here stops the
        // fields from being filled again for the type being left.
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }

        DbType selectedItem = (DbType) e.getItem();
        DbProperties prop = DbProperties.create(dbComponents.studioProject, selectedItem);
        // May be null; every use below checks for null and falls back to a default from prop or
        // the project.
        DbProperties additional = dbComponents.getAdditionalProp(selectedItem);

        dbComponents.urlPrefixLab.setText(prop.getUrlPrefix());
        dbComponents.hostField.setText(additional != null ? additional.getHost() : "localhost");

        String defaultUser;
        if (selectedItem == DbType.ORACLE) {
            // Oracle defaults the user to the project name with hyphens replaced by underscores,
            // so my-app becomes my_app; a null name gives an empty user.
            defaultUser = StringUtils.defaultString(dbComponents.studioProject.getName()).replace('-', '_');
        } else {
            defaultUser = prop.getUser();
        }

        dbComponents.userField.setText(additional != null ? additional.getUser() : defaultUser);
        // Both fields are unlocked first, so the HSQL branch below is the only place that leaves
        // them locked.
        dbComponents.userField.setEditable(true);
        dbComponents.passwField.setEditable(true);
        dbComponents.passwField.setText(additional != null ? additional.getPassword() : prop.getPassword());
        dbComponents.connectionParamsField.setText(prop.getConnectionParams());

        // For HSQL, user and password stay filled but are locked; every other type makes the host
        // editable.
        if (selectedItem == DbType.HSQL) {
            dbComponents.userField.setEditable(false);
            dbComponents.passwField.setEditable(false);
        } else {
            dbComponents.hostField.setEditable(true);
        }

        if (selectedItem == DbType.ORACLE) {
            dbComponents.nameField.setText(additional != null ? additional.getDatabaseName() : prop.getDatabaseName());

            // The Oracle system-user block is added only for Oracle and removed for every other
            // type.
            dbComponents.mainPanel.add(dbComponents.oracleSystemLayout, "skip, growx, width 100%");

            dbComponents.oracleSystemUserField.setText(additional != null ? additional.getSystemUser() : prop.getSystemUser());
            dbComponents.oracleSystemPasswordField.setText(additional != null ? additional.getSystemPassword() : prop.getSystemPassword());

        } else if (selectedItem == DbType.MYSQL) {
            // Types other than Oracle default the database name to the project namespace.
            dbComponents.nameField.setText(additional != null ? additional.getDatabaseName() : dbComponents.studioProject.getNamespace());
            dbComponents.mainPanel.remove(dbComponents.oracleSystemLayout);

        } else {
            dbComponents.nameField.setText(additional != null ? additional.getDatabaseName() : dbComponents.studioProject.getNamespace());
            dbComponents.mainPanel.remove(dbComponents.oracleSystemLayout);
        }

        // With warnings on, a type that needs a proprietary driver not found in the studio library
        // asks for a driver file. A null path, meaning the dialog gave no file, changes nothing,
        // and the restart notice appears only after a driver is added.
        if (dbComponents.showDbmsWarning) {
            if (dbComponents.dbDriversManager.driverIsProprietary(selectedItem)
                    && !dbComponents.dbDriversManager.proprietaryDriverInStudioLib(selectedItem)) {
                Path driverPath = new AddDriverDialog(dbComponents.project, selectedItem).showAndGetDbDriverPath();
                if (driverPath != null) {
                    dbComponents.dbDriversManager.addProprietaryDriver(dbComponents.project, selectedItem, driverPath);
                    DbDriversUiUtils.showIdeRestartNotificationIfRequired(dbComponents.project);
                }
            }
        }

        // Saved custom URLs come first. Otherwise, in custom mode, the URL is built from the host,
        // name and params fields written above, so this step has to stay after them. Otherwise it
        // is empty.
        String customUrl;
        if (additional != null && additional.isCustomUrl()) {
            customUrl = additional.getUrl();
        } else if (dbComponents.customModeField.isSelected()) {
            prop.setUrl(dbComponents.trimToEmptyText(dbComponents.hostField),
                    dbComponents.trimToEmptyText(dbComponents.nameField),
                    dbComponents.trimToEmptyText(dbComponents.connectionParamsField));
            customUrl = prop.getUrl();
        } else {
            customUrl = "";
        }

        dbComponents.customUrlField.setText(customUrl);
    }
}
