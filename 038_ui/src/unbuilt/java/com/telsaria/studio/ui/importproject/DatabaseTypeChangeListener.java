/*
 * Refills the owning page's connection fields whenever the database type selection changes. Saved
 * settings for the chosen type, found through findSettings, take priority, and defaults built by
 * DbConnectionSettings.create for the project and type fill the gaps. The listener also switches
 * read-only flags, swaps the user validator and shows or hides the system-credentials section.
 * When the page's showInfo flag is set, it opens an info dialog for Oracle, MySQL and custom
 * types. It keeps no state of its own beyond the page, and it makes every write through
 * ProjectPropertiesPage.setFieldValue or the page's fields.
 */
package com.telsaria.studio.ui.importproject;

import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.common.model.DbConnectionSettings;
import com.telsaria.studio.common.model.DbType;
import com.vaadin.data.Property;
import com.vaadin.data.validator.RegexpValidator;

import org.apache.commons.lang.StringUtils;

class DatabaseTypeChangeListener implements Property.ValueChangeListener {
    final ProjectPropertiesPage page;

    DatabaseTypeChangeListener(ProjectPropertiesPage page) {
        this.page = page;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        DbType type = (com.telsaria.studio.common.model.DbType)this.page.typeSelect.getValue();
        // The defaults are built even when saved settings exist, because the URL prefix is always
        // taken from them.
        DbConnectionSettings settings = DbConnectionSettings.create(this.page.project, (DbType) this.page.typeSelect.getValue());
        DbConnectionSettings existing = this.page.findSettings(type);
        this.page.urlPrefixField.setValue(settings.getUrlPrefix());
        ProjectPropertiesPage.setFieldValue(this.page, this.page.hostField, existing != null ? existing.getHost() : "localhost");
        // The field is made writable before it is filled, because the HSQL branch below locks it
        // and a previous HSQL choice would otherwise leave it locked.
        this.page.userField.setReadOnly(false);
        // The Oracle default user is the project name with hyphens turned into underscores, so
        // "my-app" becomes "my_app". A null name gives an empty string through defaultString.
        String defaultUser = type == com.telsaria.studio.common.model.DbType.ORACLE ? StringUtils.defaultString(this.page.project.getName()).replace('-', '_') : settings.getUser();
        ProjectPropertiesPage.setFieldValue(this.page, this.page.userField, existing != null ? existing.getUser() : defaultUser);
        // Validators are cleared on every change so that the Oracle rule does not stick after a
        // switch to another type. The \w+ pattern accepts letters, digits and underscores, which
        // matches the hyphen replacement above.
        this.page.userField.removeAllValidators();
        if (type == com.telsaria.studio.common.model.DbType.ORACLE) {
            this.page.userField.addValidator(new RegexpValidator("\\w+", this.page.messages.get("ProjectPropertiesPage.incorrectUserValue")));
        }

        this.page.passwordField.setReadOnly(false);
        ProjectPropertiesPage.setFieldValue(this.page, this.page.passwordField, existing != null ? existing.getPassword() : settings.getPassword());
        // Connection parameters are filled only while their section is visible. Otherwise the
        // field is set to null.
        ProjectPropertiesPage.setFieldValue(this.page, this.page.connectionParamsField, this.page.connectionParamsSection.isVisible() ? (existing != null ? existing.getConnectionParams() : settings.getConnectionParams()) : null);
        // HSQL locks user and password. The host field is only unlocked, in the other branch, and
        // never locked here.
        if (type == com.telsaria.studio.common.model.DbType.HSQL) {
            this.page.userField.setReadOnly(true);
            this.page.passwordField.setReadOnly(true);
            this.page.contentLayout.setWidth("100%");
        } else {
            this.page.hostField.setReadOnly(false);
            this.page.contentLayout.setWidth("100%");
        }

        // Only Oracle takes the database name from the type defaults and shows the system user
        // section. The other types default the database name to the project namespace and hide
        // that section.
        if (type == com.telsaria.studio.common.model.DbType.ORACLE) {
            ProjectPropertiesPage.setFieldValue(this.page, this.page.databaseNameField, existing != null ? existing.getDatabaseName() : settings.getDatabaseName());
            this.page.systemSection.setVisible(true);
            ProjectPropertiesPage.setFieldValue(this.page, this.page.systemUserField, existing != null ? existing.getSystemUser() : settings.getSystemUser());
            ProjectPropertiesPage.setFieldValue(this.page, this.page.systemPasswordField, existing != null ? existing.getSystemPassword() : settings.getSystemPassword());
            if (this.page.showInfo) {
                this.page.showInfoDialog(this.page.messages.get("ProjectPropertiesPage.oracleInfoDialog.title"), this.page.messages.get("ProjectPropertiesPage.oracleInfoDialog.msg", new Object[]{this.page.infoArg}));
            }
        } else if (type == com.telsaria.studio.common.model.DbType.MYSQL) {
            ProjectPropertiesPage.setFieldValue(this.page, this.page.databaseNameField, existing != null ? existing.getDatabaseName() : this.page.project.getNamespace());
            this.page.systemSection.setVisible(false);
            if (this.page.showInfo) {
                this.page.showInfoDialog(this.page.messages.get("ProjectPropertiesPage.mysqlInfoDialog.title"), this.page.messages.get("ProjectPropertiesPage.mysqlInfoDialog.msg", new Object[]{this.page.infoArg}));
            }
        } else {
            // The custom-type dialog message gets the type caption before infoArg.
            if (type instanceof CustomDbType && this.page.showInfo) {
                this.page.showInfoDialog(this.page.messages.get("ProjectPropertiesPage.customInfoDialog.title"), this.page.messages.get("ProjectPropertiesPage.customInfoDialog.msg", new Object[]{type.getCaption(), this.page.infoArg}));
            }

            ProjectPropertiesPage.setFieldValue(this.page, this.page.databaseNameField, existing != null ? existing.getDatabaseName() : this.page.project.getNamespace());
            this.page.systemSection.setVisible(false);
        }

    }
}
