/*
 * Builds the database-connection part of a project settings form inside a Vaadin GridLayout and
 * moves values between those fields and DbProperties objects. create() must run first, because
 * every other method uses the components it builds. setValues() loads stored properties, and
 * createDbProperties() reads the fields back. Changing the DB type runs DbTypeChangeListener,
 * which refills host, user, password, name and URL from an additional data store of that type or
 * from the type's defaults. The custom-URL checkbox switches the form between editing host and
 * name around a fixed prefix and editing the whole URL. The test button opens a JDBC connection on
 * a background thread.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.ed.TrimListener;
import com.vaadin.data.Property;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

@SuppressWarnings("serial")
public class DbComponents {

    private Label dbTypeLab;
    private ComboBox typeCombo;
    private HorizontalLayout dbTypeLayout;

    private HorizontalLayout urlLabelBox;
    private Label urlPrefixLab;
    private TextField hostField;
    private VerticalLayout dbUrlLayout;
    private TextField nameField;

    private TextField userField;
    private PasswordField passwField;
    private TextField connectionParamsField; // jdbc connection params like ?serverTimezone=CET...
    private Label dbUserLab;
    private HorizontalLayout userLayout;

    /**
     * Holds the system user and password row; it is shown only while the selected type is
     * DbType.ORACLE.
     */
    private HorizontalLayout oracleSystemLayout;
    private TextField oracleSystemUserField;
    private PasswordField oracleSystemPasswordField;

    private Label hostLab;
    private Label separatorLab;
    /**
     * Holds the full JDBC URL typed by the user; it is shown only while customModeField is
     * checked.
     */
    private TextField customUrlField;
    private CheckBox customModeField;

    private Project project;
    private App app;
    private Messages msg;
    private Console console;
    /**
     * Listener supplied by the owner and attached to most inputs, so the owner is told of each
     * edit.
     */
    private Property.ValueChangeListener changeListener;
    /**
     * When true, HSQL is removed from the type list in create().
     */
    private boolean additionalDataStore;
    /**
     * Set to false only for the length of a setValues() call, so loading stored values does not
     * pop up the per-type info dialogs.
     */
    private boolean showDbmsWarning = true;
    /**
     * Folder text inserted into the per-type info dialogs. The constructor picks it by operating
     * system and, on macOS, by Config.isRunFromElectron().
     */
    private String jdbcLibPath;
    private HorizontalLayout dbConnectionParamsLayout;
    /**
     * Remembers whether the connection-params row may appear at all, so leaving custom URL mode
     * restores the row only when it is allowed.
     */
    private boolean connectionParamsAvailable;

    public DbComponents(Project project, App app, Messages msg, Console console,
                        Property.ValueChangeListener changeListener, boolean additionalDataStore) {
        this.project = project;
        this.app = app;
        this.msg = msg;
        this.console = console;
        this.changeListener = changeListener;
        this.additionalDataStore = additionalDataStore;

        // The Config bean is only consulted on macOS. On other systems the ${user.home} text stays
        // literal here and reaches the dialog message as written.
        Config config = app.getBean(Config.class);
        if (!SystemUtils.IS_OS_MAC) {
            jdbcLibPath = "${user.home}/.telsaria/studio/lib";
        } else if (config.isRunFromElectron()) {
            jdbcLibPath = "/Applications/Cuba Studio SE.app/Contents/Resources/app/studio/lib";
        } else {
            jdbcLibPath = "/Applications/CUBA Studio.app/Contents/Java";
        }
    }

    /**
     * Adds six rows, starting at row: type, URL, connection params, custom-URL checkbox,
     * user/password and the system user row. It returns the last row it filled, not the next free
     * one, so create(grid, 2) fills rows 2 to 7 and returns 7.
     */
    public int create(GridLayout grid, int row) {
        dbTypeLab = new Label(msg.get("ProjectPropertiesPage.dbType"));
        dbTypeLab.setWidthUndefined();
        grid.addComponent(dbTypeLab, 0, row);
        grid.setComponentAlignment(dbTypeLab, Alignment.MIDDLE_LEFT);

        typeCombo = new ComboBox();
        typeCombo.setWidth("100%");
        typeCombo.setImmediate(true);
        typeCombo.setRequired(true);
        typeCombo.setNullSelectionAllowed(false);
        typeCombo.setFilteringMode(FilteringMode.OFF);
        typeCombo.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        CustomDbLoader customDbLoader = app.getBean(CustomDbLoader.class);
        List<DbType> allDbTypes = customDbLoader.allTypes(true, true);
        // An additional data store cannot use HSQL, so that type is not offered.
        if (additionalDataStore) {
            //remove HSQL
            allDbTypes.remove(DbType.HSQL);
        }
        typeCombo.addItems(allDbTypes);
        typeCombo.addValueChangeListener(changeListener);
        // Also fires when setValues() sets the type programmatically, so loading values refills
        // the other fields first.
        typeCombo.addValueChangeListener(new DbTypeChangeListener());

        Button connectionBtn = new StudioButton(msg.get("ProjectPropertiesPage.connection"));
        // The connection test button stays disabled in read-only mode.
        connectionBtn.setEnabled(!app.isReadOnlyMode());
        connectionBtn.addClickListener(new TestConnectionListener());

        dbTypeLayout = new HorizontalLayout();
        dbTypeLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        dbTypeLayout.setSpacing(true);
        dbTypeLayout.addComponent(typeCombo);
        dbTypeLayout.setExpandRatio(typeCombo, 1.0f);
        dbTypeLayout.addComponent(connectionBtn);
        grid.addComponent(dbTypeLayout, 1, row);

        row++;

        urlLabelBox = new HorizontalLayout();
        urlLabelBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        urlLabelBox.setHeight(30, Sizeable.Unit.PIXELS);
        grid.addComponent(urlLabelBox, 0, row);
        grid.setComponentAlignment(urlLabelBox, Alignment.TOP_LEFT);

        Label dbUrlLab = new Label(msg.get("ProjectPropertiesPage.dbUrl"));
        dbUrlLab.setWidthUndefined();
        urlLabelBox.addComponent(dbUrlLab);
        urlLabelBox.setComponentAlignment(dbUrlLab, Alignment.MIDDLE_LEFT);

        dbUrlLayout = new VerticalLayout();
        dbUrlLayout.setSpacing(true);
        dbUrlLayout.setWidth("100%");
        grid.addComponent(dbUrlLayout, 1, row);

        // Starts hidden; onCustomUrlModeChange shows it when custom mode is turned on.
        customUrlField = new TextField();
        customUrlField.setVisible(false);
        customUrlField.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        dbUrlLayout.addComponent(customUrlField);

        HorizontalLayout dbHostDbNameLayout = new HorizontalLayout();
        dbHostDbNameLayout.setSpacing(true);
        dbHostDbNameLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        dbUrlLayout.addComponent(dbHostDbNameLayout);

        // Empty until a type is chosen; DbTypeChangeListener fills it with that type's URL prefix,
        // so prefix, host, "/" and name read as the pieces of the URL.
        urlPrefixLab = new Label("");
        urlPrefixLab.setWidthUndefined();
        dbHostDbNameLayout.addComponent(urlPrefixLab);
        dbHostDbNameLayout.setComponentAlignment(urlPrefixLab, Alignment.MIDDLE_CENTER);

        // Shown only in custom mode, where it replaces the URL prefix as a caption for the host
        // field.
        hostLab = new Label(msg.get("ProjectPropertiesPage.host"));
        hostLab.setVisible(false);
        hostLab.setWidthUndefined();
        dbHostDbNameLayout.addComponent(hostLab);
        dbHostDbNameLayout.setComponentAlignment(hostLab, Alignment.MIDDLE_CENTER);

        hostField = new TextField();
        hostField.setImmediate(true);
        hostField.setRequired(true);
        hostField.setWidth(150, Sizeable.Unit.PIXELS);
        hostField.addValueChangeListener(changeListener);
        hostField.addValueChangeListener(new TrimListener());
        // HostValidator restricts the host only while HSQL is selected.
        hostField.addValidator(new HostValidator(msg.get("ProjectPropertiesPage.incorrectDbHost")));
        dbHostDbNameLayout.addComponent(hostField);

        // Its text becomes the database-name caption in custom mode and returns to "/" otherwise.
        separatorLab = new Label("/");
        separatorLab.setWidth("-1px");
        dbHostDbNameLayout.addComponent(separatorLab);
        dbHostDbNameLayout.setComponentAlignment(separatorLab, Alignment.MIDDLE_LEFT);

        nameField = new TextField();
        nameField.setImmediate(true);
        nameField.setRequired(true);
        nameField.setWidth("100%");
        nameField.addValueChangeListener(changeListener);
        nameField.addValueChangeListener(new TrimListener());
        dbHostDbNameLayout.addComponent(nameField);
        dbHostDbNameLayout.setExpandRatio(nameField, 1.0f);

        row = row + 1;

        dbConnectionParamsLayout = new HorizontalLayout();
        dbConnectionParamsLayout.setSpacing(true);
        dbConnectionParamsLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        Label dbConnectionParamsLabel = new Label(msg.get("ProjectPropertiesPage.dbConnectionParams"));
        dbConnectionParamsLabel.setWidthUndefined();
        dbConnectionParamsLayout.addComponent(dbConnectionParamsLabel);
        dbConnectionParamsLayout.setComponentAlignment(dbConnectionParamsLabel, Alignment.MIDDLE_LEFT);
        connectionParamsField = new TextField();
        connectionParamsField.setWidth("100%");
        // A null params value from setValues() shows as an empty field rather than as Vaadin's
        // default "null" text.
        connectionParamsField.setNullRepresentation("");
        dbConnectionParamsLayout.addComponent(connectionParamsField);
        dbConnectionParamsLayout.setComponentAlignment(connectionParamsField, Alignment.MIDDLE_LEFT);
        dbConnectionParamsLayout.setExpandRatio(connectionParamsField, 1.0f);

        grid.addComponent(dbConnectionParamsLayout, 1, row);

        // The params row appears only when BaseProjectVersions.platform_6_1_plus accepts the
        // project's base projects group; setConnectionParamsVisible can override this later.
        connectionParamsAvailable = BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup());
        dbConnectionParamsLayout.setVisible(connectionParamsAvailable);

        row++;
        customModeField = new CheckBox(msg.get("ProjectPropertiesPage.customDbUrlMode"));
        // The intersection cast makes the lambda Serializable, so it can be serialized with the
        // Vaadin component tree.
        customModeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> onCustomUrlModeChange((Boolean) event.getProperty().getValue()));
        grid.addComponent(customModeField, 1, row);
        grid.setComponentAlignment(customModeField, Alignment.TOP_LEFT);

        row++;
        dbUserLab = new Label(msg.get("ProjectPropertiesPage.dbUser"));
        dbUserLab.setWidthUndefined();
        grid.addComponent(dbUserLab, 0, row);
        grid.setComponentAlignment(dbUserLab, Alignment.MIDDLE_LEFT);

        userLayout = new HorizontalLayout();
        userLayout.setWidth("100%");
        userLayout.setSpacing(true);

        userField = new TextField();
        userField.setImmediate(true);
        userField.setRequired(true);
        userField.setWidth(150, Sizeable.Unit.PIXELS);
        userField.addValueChangeListener(changeListener);
        userField.addValueChangeListener(new TrimListener());
        userLayout.addComponent(userField);

        Label dbPasswLab = new Label(msg.get("ProjectPropertiesPage.dbPassword"));
        dbPasswLab.setWidthUndefined();
        userLayout.addComponent(dbPasswLab);
        userLayout.setComponentAlignment(dbPasswLab, Alignment.MIDDLE_LEFT);

        passwField = new PasswordField();
        passwField.setImmediate(true);
        passwField.setWidth("100%");
        passwField.addValueChangeListener(changeListener);
        userLayout.addComponent(passwField);
        userLayout.setExpandRatio(passwField, 1.0f);
        grid.addComponent(userLayout, 1, row);

        row++;
        // Always built; DbTypeChangeListener and setVisible decide whether it is shown.
        oracleSystemLayout = new HorizontalLayout();
        oracleSystemLayout.setWidth("100%");
        oracleSystemLayout.setSpacing(true);

        Label oracleSystemUserLab = new Label(msg.get("ProjectPropertiesPage.oracleSystemUser"));
        oracleSystemUserLab.setWidth("-1px");
        oracleSystemLayout.addComponent(oracleSystemUserLab);
        oracleSystemLayout.setComponentAlignment(oracleSystemUserLab, Alignment.MIDDLE_LEFT);

        oracleSystemUserField = new TextField();
        oracleSystemUserField.setImmediate(true);
        oracleSystemUserField.setRequired(true);
        oracleSystemUserField.setWidth(150, Sizeable.Unit.PIXELS);
        oracleSystemUserField.addValueChangeListener(changeListener);
        oracleSystemLayout.addComponent(oracleSystemUserField);

        Label oracleSystemPasswordLab = new Label(msg.get("ProjectPropertiesPage.oracleSystemPassword"));
        oracleSystemPasswordLab.setWidthUndefined();
        oracleSystemLayout.addComponent(oracleSystemPasswordLab);
        oracleSystemLayout.setComponentAlignment(oracleSystemPasswordLab, Alignment.MIDDLE_LEFT);

        oracleSystemPasswordField = new PasswordField();
        oracleSystemPasswordField.setImmediate(true);
        oracleSystemPasswordField.setRequired(true);
        oracleSystemPasswordField.setWidth("100%");
        oracleSystemPasswordField.addValueChangeListener(changeListener);
        oracleSystemLayout.addComponent(oracleSystemPasswordField);
        oracleSystemLayout.setExpandRatio(oracleSystemPasswordField, 1.0f);
        grid.addComponent(oracleSystemLayout, 1, row);

        return row;
    }

    /**
     * Updates the flag along with the layout, so a later switch out of custom URL mode respects
     * the new setting.
     */
    public void setConnectionParamsVisible(boolean visible) {
        connectionParamsAvailable = visible;
        dbConnectionParamsLayout.setVisible(visible);
    }

    /**
     * The type is set first so DbTypeChangeListener fills in defaults; the later setters then
     * overwrite them with the stored values, and reversing this order would lose those values. The
     * finally block turns dialogs back on even if a setter throws.
     */
    public void setValues(DbProperties dbProperties, boolean showDbmsWarning) {
        this.showDbmsWarning = showDbmsWarning;
        try {
            typeCombo.setValue(dbProperties.getType());
            // setValueSafe is used because the type listener may have left user and password
            // read-only, as it does for HSQL.
            setValueSafe(hostField, dbProperties.getHost());
            nameField.setValue(dbProperties.getDatabaseName());
            connectionParamsField.setValue(dbProperties.getConnectionParams());
            setValueSafe(userField, dbProperties.getUser());
            setValueSafe(passwField, dbProperties.getPassword());
            oracleSystemUserField.setValue(dbProperties.getSystemUser());
            oracleSystemPasswordField.setValue(dbProperties.getSystemPassword());
            // Checking the box runs onCustomUrlModeChange, which may fill in a URL built from host
            // and name; the stored URL set next replaces it.
            customModeField.setValue(dbProperties.isCustomUrl());
            if (dbProperties.isCustomUrl()) {
                customUrlField.setValue(dbProperties.getUrl());
            }
        } finally {
            this.showDbmsWarning = true;
        }
    }

    /**
     * Returns false before create() has run, or when the combo cannot be edited.
     */
    public boolean focus() {
        if (typeCombo != null && FormHelper.isEditable(typeCombo)) {
            typeCombo.focus();
            return true;
        }
        return false;
    }

    /**
     * Only these four fields are checked. Vaadin's validate() throws on the first failure,
     * including an empty required field.
     */
    public void validate() {
        hostField.validate();
        nameField.validate();
        userField.validate();
        passwField.validate();
    }

    /**
     * Compares the form with the project's main DB properties. Connection params count only while
     * their row is visible, and are compared with Objects.equals because either side may be null.
     * The other checks call equals on the stored project values directly, so those getters are
     * expected to return non-null.
     */
    public boolean areDatabaseSettingsChanged() {
        return !project.getMainDbProperties().getHost().equals(hostField.getValue())
                || !nameField.getValue().equals(project.getMainDbProperties().getDatabaseName())
                || dbConnectionParamsLayout.isVisible() && !Objects.equals(project.getMainDbProperties().getConnectionParams(), connectionParamsField.getValue())
                || !project.getMainDbProperties().getUser().equals(userField.getValue())
                || !project.getMainDbProperties().getPassword().equals(passwField.getValue())
                || !project.getMainDbProperties().getType().equals(typeCombo.getValue())
                || !project.getMainDbProperties().getSystemUser().equals(oracleSystemUserField.getValue())
                || !project.getMainDbProperties().getSystemPassword().equals(oracleSystemPasswordField.getValue());
    }

    /**
     * Clears read-only so that setValue does not throw Vaadin's read-only exception, then restores
     * the field's previous read-only state.
     */
    private void setValueSafe(AbstractField field, Object value) {
        boolean readonly = field.isReadOnly();
        field.setReadOnly(false);
        field.setValue(value);
        field.setReadOnly(readonly);
    }

    /**
     * Returns the first additional data store whose type is the same instance as dbType, or null
     * if there is none.
     */
    @Nullable
    public DbProperties getAdditionalProp(DbType dbType) {
        for (DbProperties dbProperties : project.getAdditionalDb()) {
            if (dbType == dbProperties.getType()) {
                return dbProperties;
            }
        }
        return null;
    }

    /**
     * Shows a dialog with a single OK button and no handler for the choice.
     */
    protected void showDbInfoDialog(String title, String message) {
        app.showOptionsDialog(
                title,
                message,
                new String[]{msg.get(Messages.Common.OK)}, null
        );
    }

    /**
     * In custom mode the typed URL is stored as is, and host and name are kept alongside it.
     * Otherwise the URL is built from the fields; for example, host "localhost", name "demo" and a
     * hidden params row give setUrl("localhost", "demo", "").
     */
    public DbProperties createDbProperties() {
        DbType dbType = (DbType) typeCombo.getValue();
        // Unboxes the checkbox value, which is false until the user or setValues changes it.
        boolean customDbUrl = (boolean) customModeField.getValue();
        DbProperties dbProperties = DbProperties.create(project, dbType)
                .setUser(userField.getValue())
                .setPassword(passwField.getValue())
                .setSystemUser(oracleSystemUserField.getValue())
                .setSystemPassword(oracleSystemPasswordField.getValue());

        if (customDbUrl) {
            dbProperties.setUrl(customUrlField.getValue());
            dbProperties.setHost(hostField.getValue());
            dbProperties.setDatabaseName(nameField.getValue());
        } else {
            dbProperties.setUrl(hostField.getValue(), nameField.getValue(),
                    dbConnectionParamsLayout.isVisible() ? connectionParamsField.getValue() : "");
        }

        return dbProperties;
    }

    public String getDbName() {
        return nameField.getValue();
    }

    public void setDbName(String dbName) {
        nameField.setValue(dbName);
    }

    public void setVisible(boolean visible) {
        dbTypeLab.setVisible(visible);
        dbTypeLayout.setVisible(visible);

        urlLabelBox.setVisible(visible);
        dbUrlLayout.setVisible(visible);

        dbUserLab.setVisible(visible);
        userLayout.setVisible(visible);

        dbConnectionParamsLayout.setVisible(visible);

        // The system row reappears only when the block is shown and the type is DbType.ORACLE.
        oracleSystemLayout.setVisible(visible && typeCombo.getValue() == DbType.ORACLE);

        customModeField.setVisible(visible);
    }

    /**
     * Does nothing for a project where isCore() is false. When custom mode is turned on with a
     * blank URL, the field is pre-filled from the current host, name and params through a
     * temporary DbProperties, so the user edits a working URL instead of typing one from scratch.
     * Turning the mode off only hides the typed URL and does not clear it.
     */
    private void onCustomUrlModeChange(boolean customDbUrl) {
        if (!project.isCore()) return;

        if (customDbUrl && StringUtils.isBlank(customUrlField.getValue())) {

            DbProperties tmpProps = DbProperties.create(project, (DbType) typeCombo.getValue());
            tmpProps.setUrl(hostField.getValue(), nameField.getValue(),
                    Strings.nullToEmpty(connectionParamsField.getValue()));
            customUrlField.setValue(tmpProps.getUrl());
        }

        customUrlField.setVisible(customDbUrl);
        // The params row returns only when leaving custom mode and connectionParamsAvailable
        // allows it.
        dbConnectionParamsLayout.setVisible(!customDbUrl && connectionParamsAvailable);
        hostLab.setVisible(customDbUrl);
        urlPrefixLab.setVisible(!customDbUrl);
        separatorLab.setValue(customDbUrl ? msg.get("ProjectPropertiesPage.dbName") : "/");
    }

    /**
     * Refills every connection field when the DB type changes. If the project already has an
     * additional data store of the same type, its values are used. Otherwise the defaults for the
     * type are used.
     */
    private class DbTypeChangeListener implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            DbType dbType = (DbType) typeCombo.getValue();
            // Carries the defaults for the new type; it supplies the URL prefix, default
            // credentials and, later, the rebuilt custom URL.
            DbProperties tmpProps = DbProperties.create(project, (DbType)  typeCombo.getValue());
            DbProperties additionalProp = getAdditionalProp(dbType);

            urlPrefixLab.setValue(tmpProps.getUrlPrefix());
            // Uses the additional store's host when one of this type exists, otherwise
            // "localhost".
            setValueSafe(hostField, additionalProp != null ? additionalProp.getHost() : "localhost");

            // setValueSafe restores the previous read-only state, so without this line a user
            // field locked by an earlier HSQL choice would stay locked after switching away.
            userField.setReadOnly(false);
            // For DbType.ORACLE the default user is the project name with '-' changed to '_', so
            // "my-app" becomes "my_app"; a null name becomes "". The result suits the \w+
            // validator added below.
            String defaultUserValue = dbType == DbType.ORACLE ?
                    StringUtils.defaultString(project.getName()).replace('-', '_') :
                    tmpProps.getUser();
            setValueSafe(userField, additionalProp != null ? additionalProp.getUser() : defaultUserValue);
            // Clearing every validator first drops the ORACLE pattern when switching to another
            // type. With that pattern the whole value must match, so "my_app" passes and "my-app"
            // fails.
            userField.removeAllValidators();
            if (dbType == DbType.ORACLE) {
                userField.addValidator(new RegexpValidator("\\w+", msg.get("ProjectPropertiesPage.incorrectUserValue")));
            }

            // Same reason as for the user field: clears any lock left by an earlier HSQL
            // selection.
            passwField.setReadOnly(false);
            setValueSafe(passwField, additionalProp != null ? additionalProp.getPassword() : tmpProps.getPassword());

            setValueSafe(connectionParamsField, additionalProp != null ? additionalProp.getConnectionParams() : tmpProps.getConnectionParams());

            // HSQL locks user and password only after their values have been filled above.
            if (dbType == DbType.HSQL) {
                userField.setReadOnly(true);
                passwField.setReadOnly(true);

                userLayout.setWidth("100%");
            } else {
                hostField.setReadOnly(false);

                userLayout.setWidth("100%");
            }

            // The default database name for DbType.ORACLE comes from the type's defaults; the
            // other types default to the project namespace.
            if (dbType == DbType.ORACLE) {
                setValueSafe(nameField, additionalProp != null ? additionalProp.getDatabaseName() : tmpProps.getDatabaseName());

                oracleSystemLayout.setVisible(true);
                setValueSafe(oracleSystemUserField, additionalProp != null ? additionalProp.getSystemUser() : tmpProps.getSystemUser());
                setValueSafe(oracleSystemPasswordField, additionalProp != null ? additionalProp.getSystemPassword() : tmpProps.getSystemPassword());

                // The dialog is skipped while setValues() is loading stored values.
                if (showDbmsWarning) {
                    showDbInfoDialog(msg.get("ProjectPropertiesPage.oracleInfoDialog.title"),
                            msg.format("ProjectPropertiesPage.oracleInfoDialog.msg", jdbcLibPath));
                }
            } else if (dbType == DbType.MYSQL) {
                setValueSafe(nameField, additionalProp != null ? additionalProp.getDatabaseName() : project.getNamespace());

                oracleSystemLayout.setVisible(false);

                if (showDbmsWarning) {
                    showDbInfoDialog(msg.get("ProjectPropertiesPage.mysqlInfoDialog.title"),
                            msg.format("ProjectPropertiesPage.mysqlInfoDialog.msg", jdbcLibPath));
                }
            } else {
                // Only custom DB types get this dialog, which names the type by its caption.
                if (dbType instanceof CustomDbType && showDbmsWarning) {
                    showDbInfoDialog(msg.get("ProjectPropertiesPage.customInfoDialog.title"),
                            msg.format("ProjectPropertiesPage.customInfoDialog.msg", dbType.getCaption(), jdbcLibPath));
                }
                setValueSafe(nameField, additionalProp != null ? additionalProp.getDatabaseName() : project.getNamespace());
                oracleSystemLayout.setVisible(false);
            }

            // A custom URL saved with the additional store takes priority. Otherwise, if custom
            // mode is on, the URL is rebuilt from the host, name and params just refilled above,
            // so it must run after them. In every other case the field is cleared.
            String customUrl;
            if (additionalProp != null && additionalProp.isCustomUrl()) {
                customUrl = additionalProp.getUrl();
            } else if (customModeField.getValue()) {
                tmpProps.setUrl(hostField.getValue(), nameField.getValue(),
                        Strings.nullToEmpty(connectionParamsField.getValue()));

                customUrl = tmpProps.getUrl();
            } else {
                customUrl = "";
            }
            customUrlField.setValue(customUrl);
        }

    }

    private class TestConnectionListener implements Button.ClickListener {

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // Built from the current fields, so unsaved edits are what gets tested.
            DbProperties dbProperties = createDbProperties();

            DbType dbType = dbProperties.getType();
            // HSQL is not tested; the user is only notified.
            if (dbType == DbType.HSQL) {
                app.showWrapNotification(msg.get("ProjectPropertiesPage.studioCreatesHSQLitself"));
                return;
            }

            Properties props = new Properties();
            props.setProperty("user", dbProperties.getUser());
            props.setProperty("password", dbProperties.getPassword());

            // The loginTimeout property is sent only when the type defines a positive timeout.
            int loginTimeout = dbType.getLoginTimeout();
            if (loginTimeout > 0) {
                props.setProperty("loginTimeout", String.valueOf(loginTimeout));
            }

            console.println("Trying to connect to " + dbProperties.getUrl());

            // Each click creates its own single-thread executor. The task shuts it down in
            // finally, so the thread ends after one attempt whether it succeeds or fails.
            ExecutorService executor = StudioExecutors.newSingleThreadExecutor("TestConnectionListenerExecutor");
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // The connection is opened only to prove it can be reached and is closed at
                    // once by try-with-resources; SQLException text is passed to the notification.
                    try (Connection ignored = DriverManager.getConnection(dbProperties.getUrl(), props)) {
                        app.showWrapNotification("Connection successful");
                    } catch (SQLException e) {
                        app.showWrapNotification("Connection failed", e.getMessage());
                    }finally {
                        executor.shutdown();
                    }
                }
            });

        }
    }

    /**
     * Reads the selected type at validation time. Any non-empty host passes unless the type is
     * HSQL, in which case the trimmed value must match StudioRegex.HSQL_DB_HOST in full, since
     * matches() rejects partial matches.
     */
    private class HostValidator extends AbstractStringValidatorExt {

        public HostValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            DbType dbType = (DbType) typeCombo.getValue();
            return dbType != DbType.HSQL || StudioRegex.HSQL_DB_HOST.matcher(value.trim()).matches();
        }
    }
}
