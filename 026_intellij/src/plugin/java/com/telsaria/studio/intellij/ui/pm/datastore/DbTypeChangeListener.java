/*
 * Refills the shared DbPropertiesEditor's connection controls whenever a database type is selected
 * in a chooser. On a selection it takes the main data store's stored properties for that type, or
 * builds defaults, and copies host, user, password, parameters and name into the editor's fields.
 * It then switches controls on or off per type, may ask for a proprietary driver, rebuilds the
 * custom URL text, and finally calls the editor's type listeners. All state lives in the editor,
 * and the listener only holds a reference to it.
 */
package com.telsaria.studio.intellij.ui.pm.datastore;

import com.telsaria.studio.backend.dbdrivers.DriverInfo;
import com.telsaria.studio.backend.dbdrivers.ProprietaryDriverInfo;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.HsqlInMemoryType;
import com.telsaria.studio.backend.model.dbtype.HsqlType;
import com.telsaria.studio.backend.model.dbtype.Mssql2012Type;
import com.telsaria.studio.backend.model.dbtype.OracleType;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.settings.dbdrivers.AddDriverDialog;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

class DbTypeChangeListener implements ItemListener {
    final DbPropertiesEditor editor;

    DbTypeChangeListener(DbPropertiesEditor editor) {
        this.editor = editor;
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // Changing the selection also fires DESELECTED for the old item, so returning here makes
        // the refill run once, for the new type.
        if (event.getStateChange() == ItemEvent.DESELECTED) return;

        editor.updateDbLayout();
        DbType dbType = (DbType) event.getItem();
        DbProperties dbProperties = null;
        // Stored properties are looked up only for the main data store; additional data stores
        // always start from defaults.
        if (editor.dataStoreManager != null && !editor.additionalDataStore)
            dbProperties = editor.dataStoreManager.getMainDbProperties(dbType);
        if (dbProperties == null) {
            // The fallback URL points at localhost and uses the name field's current text as the
            // database name.
            dbProperties = DbProperties.create(dbType, editor.projectInfo.getNamespace());
            dbProperties.setUrl("localhost", editor.nameField.getText(), dbProperties.getConnectionParams());
        }

        editor.urlPrefixLab.setText(dbProperties.getUrlPrefix());
        editor.hostField.setText(StringUtil.defaultIfEmpty(dbProperties.getHost(), "localhost"));
        // For Oracle with a blank stored user, the project name with hyphens replaced is used,
        // e.g. "my-app" becomes "my_app"; a null name gives "".
        editor.userField.setText(dbType instanceof OracleType && StringUtil.isEmptyOrSpaces(dbProperties.getUser()) ?
                StringUtil.notNullize(editor.projectInfo.getName()).replace('-', '_') : dbProperties.getUser());
        // Credentials are switched back on first, because an earlier HSQL selection may have
        // disabled them in the branch below.
        editor.userField.setEnabled(true);
        editor.dbUserLab.setEnabled(true);
        editor.passwField.setEnabled(true);
        editor.dbPasswLab.setEnabled(true);
        editor.passwField.setText(dbProperties.getPassword());
        editor.connectionParamsField.setText(dbProperties.getConnectionParams());
        editor.connectionParamsField.setDbType(dbType);
        // Connection parameters can be edited only when the type defines a start separator.
        editor.connectionParamsField.setEditable(dbType.getStartSeparator() != null);
        editor.connectionParamsField.setEnabled(dbType.getStartSeparator() != null);
        editor.showPasswordField.setEnabled(true);
        editor.customModeField.setVisible(!(dbType instanceof HsqlInMemoryType) && !(dbType instanceof CustomDbType));
        if ((dbType instanceof HsqlType || dbType instanceof HsqlInMemoryType) && !editor.deploymentDialog) {
            editor.userField.setEnabled(false);
            editor.dbUserLab.setEnabled(false);
            editor.passwField.setEnabled(false);
            editor.dbPasswLab.setEnabled(false);
            editor.showPasswordField.setEnabled(false);
        } else {
            editor.hostField.setEditable(true);
        }

        DbProperties finalDbProperties = dbProperties;
        // With Oracle and database creation, the stored name is shown as is and the system layout
        // is added; otherwise an empty name falls back to the namespace.
        if (dbType instanceof OracleType && editor.needToCreateDb) {
            editor.doSystemDbNameChange(() -> editor.nameField.setText(finalDbProperties.getDatabaseName()));
            editor.addOracleSystemLayout(dbProperties);
        } else {
            editor.doSystemDbNameChange(() -> editor.nameField.setText(StringUtil.defaultIfEmpty(finalDbProperties.getDatabaseName(), editor.projectInfo.getNamespace())));
            editor.removeOracleSystemLayout();
        }
        // requireNonNull runs only for Mssql2012 types because of the short-circuit, and it throws
        // if the project has no base projects group.
        editor.integratedSecurityField.setVisible(dbType instanceof Mssql2012Type
                && PlatformVersion.platform_7_1_plus(Objects.requireNonNull(editor.projectInfo.getBaseProjectsGroup())));
        editor.integratedSecurityField.setSelected(dbProperties instanceof MssqlDbProperties &&
                ((MssqlDbProperties) dbProperties).isIntegratedSecurity());
        editor.updateUserLayout();

        // If the user cancels the driver dialog, the returned path is null and no driver is
        // loaded; requireNonNull throws when the type has no driver info.
        if (editor.showDbmsWarning && editor.dbDriversManager.isNeedToInstallProprietaryDriver(dbType, editor.connectionParamsField.getText())) {
            ProprietaryDriverInfo driverInfo = (ProprietaryDriverInfo) Objects.requireNonNull(DriverInfo.getByDbType(dbType));
            Path dbDriverPath = new AddDriverDialog(editor.project, dbType).showAndGetDbDriverPath();
            if (dbDriverPath != null) {
                editor.dbDriversManager.loadProprietaryDriver(editor.project, driverInfo, dbDriverPath);
            }
        }

        if (dbProperties instanceof CustomDbProperties) {
            editor.customDbUrlField.setText(dbProperties.getUrl());
        } else {
            // A stored custom URL is kept verbatim; in custom mode the URL is rebuilt from the
            // trimmed host, name and parameters; otherwise the field is cleared.
            String url;
            if (dbProperties.isCustomUrl()) {
                url = dbProperties.getUrl();
            } else if (editor.customModeField.isSelected()) {
                dbProperties.setUrl(editor.hostField.getText().trim(),
                        editor.nameField.getText().trim(),
                        editor.connectionParamsField.getText().trim());
                url = dbProperties.getUrl();
            } else {
                url = "";
            }
            editor.customUrlField.setText(url);
        }

        // Listeners run last, so they see every field already updated for the new type.
        for (Consumer<DbType> dbTypeConsumer : editor.dbTypeListeners) {
            dbTypeConsumer.accept(dbType);
        }
    }
}
