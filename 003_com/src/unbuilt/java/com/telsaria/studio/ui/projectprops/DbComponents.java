/*
 * Builds and drives the database section of a project properties form inside a Vaadin grid.
 * buildLayout creates the type combo, URL, connection parameter, custom URL, user and system user
 * rows and wires their listeners, so it must run before any other method here that touches those
 * widgets. loadDbProperties fills the widgets from a DbProperties, buildDbProperties reads them
 * back into a new one, and hasChanges compares them with the project's main database settings. The
 * package-visible fields are shared with the host validator, the type change listener and the test
 * connection listener, which read them and rewrite them when the type changes or a connection is
 * tested.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.DbTypeRegistry;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.explorer.TrimValueChangeListener;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class DbComponents {

    private Label dbTypeLabel;

    private Label hostLabel;

    /**
     * Holds DbType items. Its value decides the URL prefix, the default credentials, the host
     * validation rule and whether the system user row is shown.
     */
    ComboBox dbTypeCombo;

    private HorizontalLayout dbTypeRow;

    private HorizontalLayout dbUrlRow;

    /**
     * Shows the selected type's URL prefix in front of the host field; it is hidden in custom URL
     * mode.
     */
    Label urlPrefixLabel;

    TextField hostField;

    private VerticalLayout urlLayout;

    TextField databaseNameField;

    TextField userField;

    PasswordField passwordField;

    TextField connectionParamsField;

    private Label dbUserLabel;

    HorizontalLayout userRow;

    /**
     * Holds the system user and password, with their captions inside the row; only the ORACLE type
     * keeps it visible.
     */
    HorizontalLayout systemUserRow;

    TextField systemUserField;

    PasswordField systemPasswordField;

    /**
     * Sits between the host and database name fields. updateUrlMode makes it a slash in normal
     * mode and the database name caption in custom URL mode.
     */
    private Label slashLabel;

    /**
     * Free-form URL that is visible only in custom URL mode; buildDbProperties stores its text as
     * the URL while the check is on.
     */
    TextField customUrlField;

    CheckBox customUrlModeCheck;

    Project project;

    App app;

    Messages messages;

    ConfigurationStore log;

    /**
     * Supplied by the owner and attached to the type combo and to the host, database name, user,
     * password and system user fields. The connection parameter field, the custom URL field and
     * the custom URL check do not report to it.
     */
    private Property.ValueChangeListener valueChangeListener;

    /**
     * The type change listener reads this flag to decide whether to open its info dialogs;
     * loadDbProperties turns it off only while it sets values.
     */
    boolean showInfoDialogs = true;

    /**
     * Text passed as a format argument into the per-type info dialog messages.
     */
    String studioLibPath;

    private HorizontalLayout connectionParamsRow;
    /**
     * Records whether connection parameters are supported. updateUrlMode shows the parameters row
     * only when this is true, and setConnectionParamsVisible can override it.
     */
    private boolean connectionParamsAvailable;

    /**
     * When true, buildLayout drops HSQL from the type list, so it can't be selected.
     */
    private boolean hideEmbedded;

    /**
     * Only stores collaborators; no widget exists until buildLayout runs. The library path depends
     * on the operating system and, on macOS, on whether the Config bean reports the SE edition. On
     * other systems the ${user.home} placeholder is kept as literal text and not resolved here.
     */
    public DbComponents(Project project, App app, Messages messages, ConfigurationStore log, Property.ValueChangeListener valueChangeListener, boolean hideEmbedded) {
        this.project = project;
        this.app = app;
        this.messages = messages;
        this.log = log;
        this.valueChangeListener = valueChangeListener;
        this.hideEmbedded = hideEmbedded;
        Config environment = app.getBean(Config.class);
        if (SystemUtils.IS_OS_MAC) {
            if (environment.isStudioSe()) {
                studioLibPath = "/Applications/Cuba Studio SE.app/Contents/Resources/app/studio/lib";
            } else {
                studioLibPath = "/Applications/CUBA Studio.app/Contents/Java";
            }
        } else {
            studioLibPath = "${user.home}/.vendor/studio/lib";
        }
    }

    /**
     * Fills a two-column grid from the given row, with captions in column 0 and controls in column
     * 1, and returns the index of the last row it used, not the next free one. It uses six rows:
     * type, URL, parameters, custom URL check, user and system user. For a start row of 3 it fills
     * rows 3 to 8 and returns 8.
     */
    public int buildLayout(GridLayout layout, int row) {
        dbTypeLabel = new Label(messages.getMessage("ProjectPropertiesPage.dbType"));
        dbTypeLabel.setWidthUndefined();
        layout.addComponent(dbTypeLabel, 0, row);
        layout.setComponentAlignment(dbTypeLabel, Alignment.MIDDLE_LEFT);

        dbTypeCombo = new ComboBox();
        dbTypeCombo.setWidth("100%");
        dbTypeCombo.setImmediate(true);
        dbTypeCombo.setRequired(true);
        dbTypeCombo.setNullSelectionAllowed(false);
        dbTypeCombo.setFilteringMode(FilteringMode.OFF);
        dbTypeCombo.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);

        DbTypeRegistry dbDescriptors = app.getBean(DbTypeRegistry.class);
        List<DbType> dbTypes = dbDescriptors.getDbTypes(true, true);
        // HSQL is removed from the fetched list before it reaches the combo.
        if (hideEmbedded) {
            dbTypes.remove(DbType.HSQL);
        }
        dbTypeCombo.addItems(dbTypes);

        // Both listeners are attached. The type listener then rewrites host, user, password and
        // other fields, and each of those fields that carries the owner's listener reports its own
        // change too.
        dbTypeCombo.addValueChangeListener(valueChangeListener);
        dbTypeCombo.addValueChangeListener(new DbTypeChangeListener(this));

        Button testDbConnectionBtn = new StudioButton(messages.getMessage("ProjectPropertiesPage.connection"));
        // Disabled while the app is read-only, so no connection test can start then.
        testDbConnectionBtn.setEnabled(!app.isReadOnly());
        testDbConnectionBtn.addClickListener(new TestConnectionClickListener(this));

        dbTypeRow = new HorizontalLayout();
        dbTypeRow.setWidth(100, Sizeable.Unit.PERCENTAGE);
        dbTypeRow.setSpacing(true);
        dbTypeRow.addComponent(dbTypeCombo);
        dbTypeRow.setExpandRatio(dbTypeCombo, 1);
        dbTypeRow.addComponent(testDbConnectionBtn);

        layout.addComponent(dbTypeRow, 1, row);

        row++;

        // The URL caption row is fixed at 30 pixels high and aligned top-left, so the caption
        // stays at the top of its cell even when the URL block beside it is taller.
        dbUrlRow = new HorizontalLayout();
        dbUrlRow.setWidth(100, Sizeable.Unit.PERCENTAGE);
        dbUrlRow.setHeight(30, Sizeable.Unit.PIXELS);

        layout.addComponent(dbUrlRow, 0, row);
        layout.setComponentAlignment(dbUrlRow, Alignment.TOP_LEFT);

        Label dbUrlLabel = new Label(messages.getMessage("ProjectPropertiesPage.dbUrl"));
        dbUrlLabel.setWidthUndefined();
        dbUrlRow.addComponent(dbUrlLabel);
        dbUrlRow.setComponentAlignment(dbUrlLabel, Alignment.MIDDLE_LEFT);

        urlLayout = new VerticalLayout();
        urlLayout.setSpacing(true);
        urlLayout.setWidth("100%");
        layout.addComponent(urlLayout, 1, row);

        // Hidden until custom URL mode is turned on; being first in urlLayout, it appears above
        // the host row.
        customUrlField = new TextField();
        customUrlField.setVisible(false);
        customUrlField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        urlLayout.addComponent(customUrlField);

        HorizontalLayout hostLayout = new HorizontalLayout();
        hostLayout.setSpacing(true);
        hostLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        urlLayout.addComponent(hostLayout);

        urlPrefixLabel = new Label("");
        urlPrefixLabel.setWidthUndefined();
        hostLayout.addComponent(urlPrefixLabel);
        hostLayout.setComponentAlignment(urlPrefixLabel, Alignment.MIDDLE_CENTER);

        // Shown only in custom URL mode, in place of the URL prefix label.
        hostLabel = new Label(messages.getMessage("ProjectPropertiesPage.host"));
        hostLabel.setVisible(false);
        hostLabel.setWidthUndefined();
        hostLayout.addComponent(hostLabel);
        hostLayout.setComponentAlignment(hostLabel, Alignment.MIDDLE_CENTER);

        hostField = new TextField();
        hostField.setImmediate(true);
        hostField.setRequired(true);
        hostField.setWidth(150, Sizeable.Unit.PIXELS);
        hostField.addValueChangeListener(valueChangeListener);
        hostField.addValueChangeListener(new TrimValueChangeListener());
        // The validator reads the type combo when it runs, so the host pattern is enforced only
        // while HSQL is selected.
        hostField.addValidator(new DbHostValidator(this, messages.getMessage("ProjectPropertiesPage.incorrectDbHost")));
        hostLayout.addComponent(hostField);

        slashLabel = new Label("/");
        slashLabel.setWidth("-1px");
        hostLayout.addComponent(slashLabel);
        hostLayout.setComponentAlignment(slashLabel, Alignment.MIDDLE_LEFT);

        databaseNameField = new TextField();
        databaseNameField.setImmediate(true);
        databaseNameField.setRequired(true);
        databaseNameField.setWidth("100%");
        databaseNameField.addValueChangeListener(valueChangeListener);
        databaseNameField.addValueChangeListener(new TrimValueChangeListener());
        hostLayout.addComponent(databaseNameField);
        hostLayout.setExpandRatio(databaseNameField, 1);

        row++;

        connectionParamsRow = new HorizontalLayout();
        connectionParamsRow.setSpacing(true);
        connectionParamsRow.setWidth(100, Sizeable.Unit.PERCENTAGE);

        Label connectionParamsLabel = new Label(messages.getMessage("ProjectPropertiesPage.dbConnectionParams"));
        connectionParamsLabel.setWidthUndefined();
        connectionParamsRow.addComponent(connectionParamsLabel);
        connectionParamsRow.setComponentAlignment(connectionParamsLabel, Alignment.MIDDLE_LEFT);

        connectionParamsField = new TextField();
        connectionParamsField.setWidth("100%");
        // Displays a null value as an empty field, so settings without parameters load as a blank
        // field.
        connectionParamsField.setNullRepresentation("");
        connectionParamsRow.addComponent(connectionParamsField);
        connectionParamsRow.setComponentAlignment(connectionParamsField, Alignment.MIDDLE_LEFT);
        connectionParamsRow.setExpandRatio(connectionParamsField, 1);

        layout.addComponent(connectionParamsRow, 1, row);

        // The group check is kept in connectionParamsAvailable, which updateUrlMode applies too;
        // setFieldsVisible changes the visibility later without it.
        connectionParamsAvailable = BaseProjectVersions.isConnectionParamsSupported(project.getBaseProjectsGroup());
        connectionParamsRow.setVisible(connectionParamsAvailable);

        row++;

        // Toggling the check calls updateUrlMode with the new state. The check is not wired to the
        // owner's listener, so toggling it alone does not report to the owner.
        customUrlModeCheck = new CheckBox(messages.getMessage("ProjectPropertiesPage.customDbUrlMode"));
        customUrlModeCheck.addValueChangeListener(event ->
                updateUrlMode((Boolean) event.getProperty().getValue()));
        layout.addComponent(customUrlModeCheck, 1, row);
        layout.setComponentAlignment(customUrlModeCheck, Alignment.TOP_LEFT);

        row++;

        dbUserLabel = new Label(messages.getMessage("ProjectPropertiesPage.dbUser"));
        dbUserLabel.setWidthUndefined();
        layout.addComponent(dbUserLabel, 0, row);
        layout.setComponentAlignment(dbUserLabel, Alignment.MIDDLE_LEFT);

        // The user field and the password share one row, with the password caption inside the row
        // rather than in column 0.
        userRow = new HorizontalLayout();
        userRow.setWidth("100%");
        userRow.setSpacing(true);

        userField = new TextField();
        userField.setImmediate(true);
        userField.setRequired(true);
        userField.setWidth(150, Sizeable.Unit.PIXELS);
        userField.addValueChangeListener(valueChangeListener);
        userField.addValueChangeListener(new TrimValueChangeListener());
        userRow.addComponent(userField);

        Label passLabel = new Label(messages.getMessage("ProjectPropertiesPage.dbPassword"));
        passLabel.setWidthUndefined();
        userRow.addComponent(passLabel);
        userRow.setComponentAlignment(passLabel, Alignment.MIDDLE_LEFT);

        // Unlike the host, database name and user fields, the password is not required and gets no
        // trimming listener.
        passwordField = new PasswordField();
        passwordField.setImmediate(true);
        passwordField.setWidth("100%");
        passwordField.addValueChangeListener(valueChangeListener);
        userRow.addComponent(passwordField);
        userRow.setExpandRatio(passwordField, 1);

        layout.addComponent(userRow, 1, row);

        row++;

        // Visible when built. The type change listener and setFieldsVisible show it only while
        // ORACLE is selected.
        systemUserRow = new HorizontalLayout();
        systemUserRow.setWidth("100%");
        systemUserRow.setSpacing(true);

        Label systemUserLabel = new Label(messages.getMessage("ProjectPropertiesPage.oracleSystemUser"));
        systemUserLabel.setWidth("-1px");
        systemUserRow.addComponent(systemUserLabel);
        systemUserRow.setComponentAlignment(systemUserLabel, Alignment.MIDDLE_LEFT);

        systemUserField = new TextField();
        systemUserField.setImmediate(true);
        systemUserField.setRequired(true);
        systemUserField.setWidth(150, Sizeable.Unit.PIXELS);
        systemUserField.addValueChangeListener(valueChangeListener);
        systemUserRow.addComponent(systemUserField);

        Label systemPassLabel = new Label(messages.getMessage("ProjectPropertiesPage.oracleSystemPassword"));
        systemPassLabel.setWidthUndefined();
        systemUserRow.addComponent(systemPassLabel);
        systemUserRow.setComponentAlignment(systemPassLabel, Alignment.MIDDLE_LEFT);

        systemPasswordField = new PasswordField();
        systemPasswordField.setImmediate(true);
        systemPasswordField.setRequired(true);
        systemPasswordField.setWidth("100%");
        systemPasswordField.addValueChangeListener(valueChangeListener);
        systemUserRow.addComponent(systemPasswordField);
        systemUserRow.setExpandRatio(systemPasswordField, 1);

        layout.addComponent(systemUserRow, 1, row);

        return row;
    }

    /**
     * Replaces the group-based availability, so later custom URL toggles and hidden-row checks in
     * buildDbProperties and hasChanges follow the new value.
     */
    public void setConnectionParamsVisible(boolean visible) {
        connectionParamsAvailable = visible;
        connectionParamsRow.setVisible(visible);
    }

    /**
     * Setting the combo first lets the type listener fill host, user, credentials, parameters and
     * database name from defaults or a matching additional database. The lines after it then
     * overwrite those values with the given properties. Host, user and password go through
     * setFieldValue because the HSQL branch of the listener may have made user and password
     * read-only. The finally block resets showInfoDialogs to true even if a setter throws, so
     * later manual type changes show dialogs again.
     */
    public void loadDbProperties(DbProperties properties, boolean showInfoDialogs) {
        this.showInfoDialogs = showInfoDialogs;
        try {
            dbTypeCombo.setValue(properties.getType());
            setFieldValue(hostField, properties.getHost());
            databaseNameField.setValue(properties.getDatabaseName());
            connectionParamsField.setValue(properties.getConnectionParams());
            setFieldValue(userField, properties.getUser());
            setFieldValue(passwordField, properties.getPassword());
            systemUserField.setValue(properties.getSystemUser());
            systemPasswordField.setValue(properties.getSystemPassword());

            // Setting the check runs updateUrlMode. For a core project with an empty custom field,
            // that derives a URL, which the stored URL then replaces when the properties use
            // custom mode.
            customUrlModeCheck.setValue(properties.isCustomUrl());
            if (properties.isCustomUrl()) {
                customUrlField.setValue(properties.getUrl());
            }
        } finally {
            this.showInfoDialogs = true;
        }
    }

    /**
     * Focuses the db type combo if it is editable.
     * @return true if the db type combo got the focus
     */
    public boolean focusDbType() {
        // Returns false before buildLayout has run, while the combo is still null.
        if (dbTypeCombo != null && FormHelper.isEditable(dbTypeCombo)) {
            dbTypeCombo.focus();
            return true;
        }

        return false;
    }

    /**
     * Vaadin's validate throws on the first field that fails, so callers only learn of the first
     * bad value, in the order host, database name, user, password. The system user fields are not
     * checked here.
     */
    public void validateFields() {
        hostField.validate();
        databaseNameField.validate();
        userField.validate();
        passwordField.validate();
    }

    /**
     * Reports true if the host, database name, user, password, type, system user or system
     * password differs from the project's main database settings. Connection parameters count only
     * while their row is visible and are compared with Objects.equals. The custom URL mode and the
     * URL text are not compared at all.
     */
    public boolean hasChanges() {
        return (!project.getMainDbProperties().getHost().equals(hostField.getValue()) ||
                (!(databaseNameField.getValue()).equals(project.getMainDbProperties().getDatabaseName())) ||
                (connectionParamsRow.isVisible() && !Objects.equals(
                                project.getMainDbProperties().getConnectionParams(), connectionParamsField.getValue()))
                || (!project.getMainDbProperties().getUser().equals(userField.getValue()) ||
                !project.getMainDbProperties().getPassword().equals(passwordField.getValue()) ||
                !project.getMainDbProperties().getType().equals(dbTypeCombo.getValue())) ||
                !project.getMainDbProperties().getSystemUser().equals(systemUserField.getValue()) ||
                !project.getMainDbProperties().getSystemPassword().equals(systemPasswordField.getValue()));
    }

    // Sets the value even if the field is read-only, keeping its read-only state
    void setFieldValue(AbstractField field, Object value) {
        boolean readOnly = field.isReadOnly();
        // Clearing read-only first lets setValue go through on a field that would otherwise reject
        // it; the saved state is restored afterwards. The value change still fires the field's
        // listeners.
        field.setReadOnly(false);
        field.setValue(value);
        field.setReadOnly(readOnly);
    }

    /**
     * Walks the project's additional databases and returns the first whose type is the same
     * reference as the given one, or null if there is none. The double cast only views the raw
     * list as DbProperties.
     */
    @Nullable
    public DbProperties findAdditionalDb(DbType dbType) {
        for (DbProperties additionalDb : (List<DbProperties>) (List) project.getAdditionalDb()) {
            if (dbType == additionalDb.getType()) {
                return additionalDb;
            }
        }

        return null;
    }

    /**
     * Shows a dialog with a single OK button; the type change listener uses it for its per-type
     * info messages.
     */
    protected void showMessage(String title, String message) {
        app.showOptionDialog(title,
                message,
                new String[] { messages.get(Messages.Common.OK) },
                null);
    }

    /**
     * Creates properties for the selected type with the entered user, password and system
     * credentials. In custom URL mode the free-form URL is stored as typed, with host and database
     * name kept alongside it. Otherwise the URL is composed from host, database name and
     * parameters, and an empty string replaces the parameters while their row is hidden.
     */
    public DbProperties buildDbProperties() {
        DbType type = (DbType) dbTypeCombo.getValue();
        boolean customUrl = customUrlModeCheck.getValue();

        DbProperties properties = DbProperties.create(project, type)
                .setUser(userField.getValue())
                .setPassword(passwordField.getValue())
                .setSystemUser(systemUserField.getValue())
                .setSystemPassword(systemPasswordField.getValue());

        if (customUrl) {
            properties.setUrl(customUrlField.getValue());
            properties.setHost(hostField.getValue());
            properties.setDatabaseName(databaseNameField.getValue());
        } else {
            properties.setUrl(hostField.getValue(),
                    databaseNameField.getValue(),
                    connectionParamsRow.isVisible() ? connectionParamsField.getValue() : "");
        }

        return properties;
    }

    public String getDatabaseName() {
        return databaseNameField.getValue();
    }

    public void setDatabaseName(String databaseName) {
        databaseNameField.setValue(databaseName);
    }

    /**
     * Shows or hides the whole section. The system user row appears only when visible is true and
     * ORACLE is the selected type.
     */
    public void setFieldsVisible(boolean visible) {
        dbTypeLabel.setVisible(visible);
        dbTypeRow.setVisible(visible);
        dbUrlRow.setVisible(visible);
        urlLayout.setVisible(visible);
        dbUserLabel.setVisible(visible);
        userRow.setVisible(visible);
        connectionParamsRow.setVisible(visible);
        systemUserRow.setVisible(visible && (dbTypeCombo.getValue() == DbType.ORACLE));
        customUrlModeCheck.setVisible(visible);
    }

    /**
     * Does nothing for non-core projects, so the check has no effect on them. When custom mode is
     * switched on with an empty or whitespace-only URL field, the field is seeded with the URL
     * that the current type, host, database name and parameters would compose, so the user starts
     * from the current values.
     */
    private void updateUrlMode(boolean customUrl) {
        if (!project.isCore())
            return;

        if (customUrl && StringUtils.isBlank(customUrlField.getValue())) {
            DbProperties properties = DbProperties.create(project, (DbType) dbTypeCombo.getValue());
            properties.setUrl(hostField.getValue(), databaseNameField.getValue(),
                            Strings.nullToEmpty(connectionParamsField.getValue()));
            customUrlField.setValue(properties.getUrl());
        }

        // Custom mode shows the URL field and the host caption and hides the prefix and parameters
        // row. Normal mode reverses this, showing the parameters row only when it is available.
        customUrlField.setVisible(customUrl);
        connectionParamsRow.setVisible(!customUrl && connectionParamsAvailable);
        hostLabel.setVisible(customUrl);
        urlPrefixLabel.setVisible(!customUrl);
        slashLabel.setValue(customUrl ?
                            messages.getMessage("ProjectPropertiesPage.dbName") :
                            "/");
    }
}
