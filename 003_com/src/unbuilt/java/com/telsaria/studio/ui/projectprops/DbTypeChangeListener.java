/*
 * Refills the shared connection fields whenever the database type changes. Values come from an
 * additional database of the same type when the project has one; otherwise they come from the
 * type's defaults or from the project's name and namespace. The listener also resets read-only
 * state, the user validator and the system user row, may open a per-type info dialog, and finally
 * recomputes the custom URL text.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.DbComponents;
import com.google.common.base.Strings;
import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.vaadin.data.Property;
import com.vaadin.data.validator.RegexpValidator;

import org.apache.commons.lang.StringUtils;

class DbTypeChangeListener implements Property.ValueChangeListener {
    final DbComponents dbComponents;

    DbTypeChangeListener(DbComponents dbComponents) {
        this.dbComponents = dbComponents;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The type's default properties supply the URL prefix and fallback values; when an
        // existing entry of the same type is found, it takes precedence field by field.
        DbType dbType = (DbType) dbComponents.dbTypeCombo.getValue();
        DbProperties defaultProperties = DbProperties.create(dbComponents.project, (DbType) dbComponents.dbTypeCombo.getValue());
        DbProperties existingProperties = dbComponents.findAdditionalDb(dbType);

        dbComponents.urlPrefixLabel.setValue(defaultProperties.getUrlPrefix());

        // The host falls back to localhost when the project has no additional database of this
        // type.
        dbComponents.setFieldValue(dbComponents.hostField, existingProperties != null ? existingProperties.getHost() : "localhost");

        // The user field is made writable before it is filled, since an earlier HSQL selection may
        // have left it read-only. For ORACLE the default user is the project name with hyphens
        // turned into underscores, so my-app becomes my_app, and a null name gives an empty user.
        dbComponents.userField.setReadOnly(false);
        String defaultUser = dbType == DbType.ORACLE ?
                StringUtils.defaultString(dbComponents.project.getName()).replace('-', '_') :
                defaultProperties.getUser();
        dbComponents.setFieldValue(dbComponents.userField, existingProperties != null ? existingProperties.getUser() : defaultUser);

        // Validators are cleared on every change, so the word-character rule applies only to
        // ORACLE; app_user passes and app-user fails.
        dbComponents.userField.removeAllValidators();
        if (dbType == DbType.ORACLE) {
            dbComponents.userField.addValidator(new RegexpValidator("\\w+", dbComponents.messages.getMessage("ProjectPropertiesPage.incorrectUserValue")));
        }

        dbComponents.passwordField.setReadOnly(false);
        dbComponents.setFieldValue(dbComponents.passwordField, existingProperties != null ? existingProperties.getPassword()
                : defaultProperties.getPassword());

        dbComponents.setFieldValue(dbComponents.connectionParamsField, existingProperties != null ? existingProperties.getConnectionParams()
                : defaultProperties.getConnectionParams());

        // HSQL locks user and password only after they have been filled. Other types just clear
        // the host's read-only flag. Both branches set the same user row width.
        if (dbType == DbType.HSQL) {
            dbComponents.userField.setReadOnly(true);
            dbComponents.passwordField.setReadOnly(true);
            dbComponents.userRow.setWidth("100%");
        } else {
            dbComponents.hostField.setReadOnly(false);
            dbComponents.userRow.setWidth("100%");
        }

        // ORACLE takes the database name from the type defaults and shows the system user row with
        // its credentials. MYSQL and every other type default the database name to the project
        // namespace and hide that row.
        if (dbType == DbType.ORACLE) {
            dbComponents.setFieldValue(dbComponents.databaseNameField, existingProperties != null ? existingProperties.getDatabaseName()
                    : defaultProperties.getDatabaseName());

            dbComponents.systemUserRow.setVisible(true);
            dbComponents.setFieldValue(dbComponents.systemUserField, existingProperties != null ? existingProperties.getSystemUser() : defaultProperties.getSystemUser());
            dbComponents.setFieldValue(dbComponents.systemPasswordField, existingProperties != null ? existingProperties.getSystemPassword() : defaultProperties.getSystemPassword());

            // Skipped while loadDbProperties fills the form, because it turns showInfoDialogs off.
            if (dbComponents.showInfoDialogs)
                dbComponents.showMessage(dbComponents.messages.getMessage("ProjectPropertiesPage.oracleInfoDialog.title"),
                        dbComponents.messages.format("ProjectPropertiesPage.oracleInfoDialog.msg", new Object[]{dbComponents.studioLibPath}));

        } else if (dbType == DbType.MYSQL) {
            dbComponents.setFieldValue(dbComponents.databaseNameField, existingProperties != null ? existingProperties.getDatabaseName()
                    : dbComponents.project.getNamespace());

            dbComponents.systemUserRow.setVisible(false);

            if (dbComponents.showInfoDialogs)
                dbComponents.showMessage(dbComponents.messages.getMessage("ProjectPropertiesPage.mysqlInfoDialog.title"),
                        dbComponents.messages.format("ProjectPropertiesPage.mysqlInfoDialog.msg", new Object[]{dbComponents.studioLibPath}));

        } else {
            // Only custom database types get the generic dialog, with the type caption as the
            // first format argument and the library path as the second.
            if (dbType instanceof CustomDbType && dbComponents.showInfoDialogs)
                dbComponents.showMessage(dbComponents.messages.getMessage("ProjectPropertiesPage.customInfoDialog.title"),
                        dbComponents.messages.format("ProjectPropertiesPage.customInfoDialog.msg", new Object[]{dbType.getCaption(), dbComponents.studioLibPath}));

            dbComponents.setFieldValue(dbComponents.databaseNameField, existingProperties != null ? existingProperties.getDatabaseName()
                    : dbComponents.project.getNamespace());

            dbComponents.systemUserRow.setVisible(false);
        }

        // The custom URL is set last, after host, database name and parameters hold their new
        // values. A stored custom URL wins. Otherwise, if custom mode is on, the URL is composed
        // from the current fields with the new type's defaults. In any other case the field is
        // cleared.
        String customUrl;
        if (existingProperties != null && existingProperties.isCustomUrl()) {
            customUrl = existingProperties.getUrl();
        } else if ((Boolean) dbComponents.customUrlModeCheck.getValue()) {
            defaultProperties.setUrl((String) dbComponents.hostField.getValue(),
                    (String) dbComponents.databaseNameField.getValue(),
                    Strings.nullToEmpty((String) dbComponents.connectionParamsField.getValue()));
            customUrl = defaultProperties.getUrl();
        } else {
            customUrl = "";
        }
        dbComponents.customUrlField.setValue(customUrl);
    }

}
