/*
 * Refills the database form whenever its type combo box changes. Each field takes the value stored
 * for the chosen type through findDbPropertiesByType. When nothing is stored, it falls back to the
 * default connection built for that type, to the project's namespace as database name, or to
 * "localhost" as host. The listener also swaps the user validator, toggles read-only state and
 * shows or hides the Oracle row. Only while page.updating is set does it show an info dialog for
 * Oracle or MySQL.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;

import com.vaadin.data.Property;
import com.vaadin.data.validator.RegexpValidator;

import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.DbType;

import org.apache.commons.lang.StringUtils;

class DatabaseTypeChangeListener implements Property.ValueChangeListener {
    final DbPropertiesForm page;

    DatabaseTypeChangeListener(DbPropertiesForm page) {
        this.page = page;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        DbType dbType = (DbType) page.dbTypeComboBox.getValue();

        DatabaseConnection defaultConnection = DatabaseConnection.createDefault(page.project,
                (DbType) page.dbTypeComboBox.getValue());
        DatabaseConnection dbProperties = page.findDbPropertiesByType(dbType);

        // The URL preview always shows the default prefix of the new type, even when stored
        // properties exist.
        page.urlPreviewLabel.setValue(defaultConnection.getUrlPrefix());
        page.setFieldValue(page.hostField, dbProperties != null ? dbProperties.getHost() : "localhost");

        // User and password are made writable before they are filled, and for HSQL they are locked
        // again only after their values are set.
        page.userField.setReadOnly(false);
        // For Oracle the fallback user is the project name with hyphens turned into underscores,
        // so "sales-app" becomes "sales_app", and a null name becomes an empty string.
        String defaultUser = dbType == DbType.ORACLE ? StringUtils.defaultString(page.project.getName())
                .replace('-', '_') : defaultConnection.getUser();
        page.setFieldValue(page.userField, dbProperties != null ? dbProperties.getUser() : defaultUser);
        // Validators are cleared first, so switching away from Oracle drops the \w+ check and
        // switching back to Oracle adds it only once.
        page.userField.removeAllValidators();
        if (dbType == DbType.ORACLE) {
            page.userField.addValidator(new RegexpValidator("\\w+", page.messages.getMessage("ProjectPropertiesPage.incorrectUserValue")));
        }

        page.passwordField.setReadOnly(false);
        page.setFieldValue(page.passwordField, dbProperties != null ? dbProperties.getPassword() : defaultConnection.getPassword());

        // Connection params come from the stored properties when present, otherwise from the
        // type's default.
        page.setFieldValue(page.connectionParamsField, dbProperties != null ? dbProperties.getConnectionParams() : defaultConnection.getConnectionParams());
        if (dbType == DbType.HSQL) {
            page.userField.setReadOnly(true);
            page.passwordField.setReadOnly(true);
            page.userRowLayout.setWidth("100%");
        } else {
            page.hostField.setReadOnly(false);
            page.userRowLayout.setWidth("100%");
        }

        // Only the Oracle branch fills the system user and system password fields and shows the
        // row that holds them; the other branches hide that row.
        if (dbType == DbType.ORACLE) {
            page.setFieldValue(page.databaseNameField, dbProperties != null ? dbProperties.getDatabaseName() : defaultConnection.getDatabaseName());
            page.oracleRowLayout.setVisible(true);

            page.setFieldValue(page.systemUserField, dbProperties != null ? dbProperties.getSystemUser() : defaultConnection.getSystemUser());
            page.setFieldValue(page.systemPasswordField, dbProperties != null ? dbProperties.getSystemPassword() : defaultConnection.getSystemPassword());

            if (page.updating) {
                page.showError(page.messages.getMessage("ProjectPropertiesPage.oracleInfoDialog.title"), page.messages.getMessage("ProjectPropertiesPage.oracleInfoDialog.msg"));
            }
        } else if (dbType == DbType.MYSQL) {
            page.setFieldValue(page.databaseNameField, dbProperties != null ? dbProperties.getDatabaseName() : page.project.getNamespace());
            page.oracleRowLayout.setVisible(false);

            if (page.updating) {
                page.showError(page.messages.getMessage("ProjectPropertiesPage.mysqlInfoDialog.title"), page.messages.getMessage("ProjectPropertiesPage.mysqlInfoDialog.msg"));
            }
        } else {
            page.setFieldValue(page.databaseNameField, dbProperties != null ? dbProperties.getDatabaseName() : page.project.getNamespace());
            page.oracleRowLayout.setVisible(false);
        }
    }
}
