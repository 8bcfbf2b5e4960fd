/*
 * Builds and drives the database connection fields inside a caller's GridLayout: type, host and
 * database name, extra connection parameters, user and password, and an Oracle system user and
 * password. The caller must call buildLayout first, since it creates every field and
 * setProperties, validateFields, isModified, buildDbProperties and the database-name accessors all
 * dereference them. Values come in from a DatabaseConnection through setProperties and go back out
 * as a new DatabaseConnection from buildDbProperties. The type selector and test button hand this
 * form to DatabaseTypeChangeListener and TestConnectionClickListener, and the host validator
 * receives it too.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.datamodel.FieldChangeListener;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;

import javax.annotation.Nullable;

public class DbPropertiesForm {

    ComboBox dbTypeComboBox;
    Label urlPreviewLabel;
    TextField hostField;
    TextField databaseNameField;
    TextField userField;
    PasswordField passwordField;
    TextField connectionParamsField;
    HorizontalLayout userRowLayout;
    HorizontalLayout oracleRowLayout;
    TextField systemUserField;
    PasswordField systemPasswordField;

    Project project;
    App app;
    Messages messages;
    Notifier context;
    /**
     * Registered on the type selector and on every text and password field except connection
     * parameters, so the owner hears of those changes.
     */
    private Property.ValueChangeListener changeListener;
    /**
     * When true, HSQL is left out of the type choices.
     */
    private boolean mainDb;

    /**
     * Stays true except while setProperties runs with false; its finally block restores true.
     */
    boolean updating = true;

    public DbPropertiesForm(Project project, App app, Messages messages, com.telsaria.studio.common.Notifier context,
                            Property.ValueChangeListener changeListener, boolean mainDb) {
        this.project = project;
        this.app = app;
        this.messages = messages;
        this.context = context;
        this.changeListener = changeListener;
        this.mainDb = mainDb;
    }

    /**
     * Uses five consecutive rows starting at row: type with test button, URL, connection
     * parameters, user with password, and the Oracle system row. It returns the last row used, not
     * the next free one, so row 1 fills rows 1 to 5 and returns 5. The connection-parameter and
     * Oracle rows leave column 0 empty because their labels sit inside the row layout.
     */
    public int buildLayout(GridLayout gridLayout, int row) {
        Label dbTypeLabel = new Label(messages.getMessage("ProjectPropertiesPage.dbType"));
        dbTypeLabel.setWidthUndefined();
        gridLayout.addComponent(dbTypeLabel, 0, row);
        gridLayout.setComponentAlignment(dbTypeLabel, Alignment.MIDDLE_LEFT);

        dbTypeComboBox = new ComboBox();
        dbTypeComboBox.setWidth("100%");
        dbTypeComboBox.setImmediate(true);
        dbTypeComboBox.setRequired(true);
        dbTypeComboBox.setNullSelectionAllowed(false);
        dbTypeComboBox.setFilteringMode(FilteringMode.OFF);
        // Items are DbType values captioned by toString. Null selection is off, so once a type is
        // chosen it cannot be cleared back to none.
        dbTypeComboBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        if (!mainDb) {
            dbTypeComboBox.addItem(DbType.HSQL);
        }
        dbTypeComboBox.addItem(DbType.POSTGRES);
        dbTypeComboBox.addItem(DbType.MSSQL);
        dbTypeComboBox.addItem(DbType.ORACLE);
        dbTypeComboBox.addItem(DbType.MYSQL);
        dbTypeComboBox.addItem(DbType.MSSQL_2012);
        dbTypeComboBox.addValueChangeListener(changeListener);
        dbTypeComboBox.addValueChangeListener(new DatabaseTypeChangeListener(this));

        Button buttonTest = new StudioButton(messages.getMessage("ProjectPropertiesPage.connection"));

        // The connection test is disabled in dev mode.
        buttonTest.setEnabled(!app.isDevMode());
        buttonTest.addClickListener(new TestConnectionClickListener(this));

        HorizontalLayout dbTypeLayout = new HorizontalLayout();
        dbTypeLayout.setWidth(100, Unit.PERCENTAGE);
        dbTypeLayout.setSpacing(true);
        dbTypeLayout.addComponent(dbTypeComboBox);
        dbTypeLayout.setExpandRatio(dbTypeComboBox, 1);
        dbTypeLayout.addComponent(buttonTest);

        gridLayout.addComponent(dbTypeLayout, 1, row);
        row++;

        Label dbUrlLabel = new Label(messages.getMessage("ProjectPropertiesPage.dbUrl"));
        dbUrlLabel.setWidthUndefined();
        gridLayout.addComponent(dbUrlLabel, 0, row);
        gridLayout.setComponentAlignment(dbUrlLabel, Alignment.MIDDLE_LEFT);

        HorizontalLayout urlLayout = new HorizontalLayout();
        urlLayout.setSpacing(true);
        urlLayout.setWidth("100%");
        gridLayout.addComponent(urlLayout, 1, row);

        urlPreviewLabel = new Label("");
        urlPreviewLabel.setWidthUndefined();
        urlLayout.addComponent(urlPreviewLabel);
        urlLayout.setComponentAlignment(urlPreviewLabel, Alignment.MIDDLE_CENTER);

        hostField = new TextField();
        hostField.setImmediate(true);
        hostField.setRequired(true);
        hostField.setWidth(150, Unit.PIXELS);
        hostField.addValueChangeListener(changeListener);
        hostField.addValueChangeListener(new FieldChangeListener());
        // Host is the only field with its own validator, which receives this form and the
        // incorrectDbHost message.
        hostField.addValidator(new NotEmptyUnlessEmbeddedValidator(this, messages.getMessage("ProjectPropertiesPage.incorrectDbHost")));
        urlLayout.addComponent(hostField);

        Label databaseNameLabel = new Label("/");
        databaseNameLabel.setWidth("-1px");
        urlLayout.addComponent(databaseNameLabel);
        urlLayout.setComponentAlignment(databaseNameLabel, Alignment.MIDDLE_LEFT);

        databaseNameField = new TextField();
        databaseNameField.setImmediate(true);
        databaseNameField.setRequired(true);
        databaseNameField.setWidth("100%");
        databaseNameField.addValueChangeListener(changeListener);
        databaseNameField.addValueChangeListener(new FieldChangeListener());
        urlLayout.addComponent(databaseNameField);
        urlLayout.setExpandRatio(databaseNameField, 1);

        row++;

        HorizontalLayout dbConnectionParamsLayout = new HorizontalLayout();
        dbConnectionParamsLayout.setSpacing(true);
        dbConnectionParamsLayout.setWidth(100, Unit.PERCENTAGE);

        Label dbConnectionParamsLabel = new Label(messages.getMessage("ProjectPropertiesPage.dbConnectionParams"));
        dbConnectionParamsLabel.setWidthUndefined();
        dbConnectionParamsLayout.addComponent(dbConnectionParamsLabel);
        dbConnectionParamsLayout.setComponentAlignment(dbConnectionParamsLabel, Alignment.MIDDLE_LEFT);

        connectionParamsField = new TextField();
        connectionParamsField.setWidth("100%");
        dbConnectionParamsLayout.addComponent(connectionParamsField);
        dbConnectionParamsLayout.setComponentAlignment(connectionParamsField, Alignment.MIDDLE_LEFT);
        dbConnectionParamsLayout.setExpandRatio(connectionParamsField, 1);

        gridLayout.addComponent(dbConnectionParamsLayout, 1, row);

        row++;
        Label dbUserLabel = new Label(messages.getMessage("ProjectPropertiesPage.dbUser"));
        dbUserLabel.setWidthUndefined();
        gridLayout.addComponent(dbUserLabel, 0, row);
        gridLayout.setComponentAlignment(dbUserLabel, Alignment.MIDDLE_LEFT);

        userRowLayout = new HorizontalLayout();
        userRowLayout.setWidth("100%");
        userRowLayout.setSpacing(true);

        userField = new TextField();
        userField.setImmediate(true);
        userField.setRequired(true);
        userField.setWidth(150, Unit.PIXELS);
        userField.addValueChangeListener(changeListener);
        userField.addValueChangeListener(new FieldChangeListener());
        userRowLayout.addComponent(userField);

        Label dbPasswordLabel = new Label(messages.getMessage("ProjectPropertiesPage.dbPassword"));
        dbPasswordLabel.setWidthUndefined();
        userRowLayout.addComponent(dbPasswordLabel);
        userRowLayout.setComponentAlignment(dbPasswordLabel, Alignment.MIDDLE_LEFT);
        passwordField = new PasswordField();
        passwordField.setImmediate(true);
        passwordField.setWidth("100%");
        passwordField.addValueChangeListener(changeListener);

        userRowLayout.addComponent(passwordField);
        userRowLayout.setExpandRatio(passwordField, 1);

        gridLayout.addComponent(userRowLayout, 1, row);

        row++;
        oracleRowLayout = new HorizontalLayout();
        oracleRowLayout.setWidth("100%");
        oracleRowLayout.setSpacing(true);

        Label oracleSystemUserLabel = new Label(messages.getMessage("ProjectPropertiesPage.oracleSystemUser"));
        oracleSystemUserLabel.setWidth("-1px");
        oracleRowLayout.addComponent(oracleSystemUserLabel);
        oracleRowLayout.setComponentAlignment(oracleSystemUserLabel, Alignment.MIDDLE_LEFT);

        systemUserField = new TextField();
        systemUserField.setImmediate(true);
        systemUserField.setRequired(true);
        systemUserField.setWidth(150, Unit.PIXELS);
        systemUserField.addValueChangeListener(changeListener);
        oracleRowLayout.addComponent(systemUserField);

        Label systemPasswordLabel = new Label(messages.getMessage("ProjectPropertiesPage.oracleSystemPassword"));
        systemPasswordLabel.setWidthUndefined();
        oracleRowLayout.addComponent(systemPasswordLabel);
        oracleRowLayout.setComponentAlignment(systemPasswordLabel, Alignment.MIDDLE_LEFT);
        systemPasswordField = new PasswordField();
        systemPasswordField.setImmediate(true);
        systemPasswordField.setRequired(true);
        systemPasswordField.setWidth("100%");
        systemPasswordField.addValueChangeListener(changeListener);

        oracleRowLayout.addComponent(systemPasswordField);
        oracleRowLayout.setExpandRatio(systemPasswordField, 1);

        gridLayout.addComponent(oracleRowLayout, 1, row);

        return row;
    }

    public void setProperties(DatabaseConnection databaseConnection, boolean updating) {
        // The type is set first, so the later assignments overwrite whatever the type listeners
        // put in the other fields. Host, user and password go through setFieldValue so they are
        // written even when read-only; the other fields are set directly. The finally block
        // returns updating to true even if a setValue throws.
        this.updating = updating;
        try {
            dbTypeComboBox.setValue(databaseConnection.getType());
            setFieldValue(hostField, databaseConnection.getHost());
            databaseNameField.setValue(databaseConnection.getDatabaseName());
            connectionParamsField.setValue(databaseConnection.getConnectionParams());
            setFieldValue(userField, databaseConnection.getUser());
            setFieldValue(passwordField, databaseConnection.getPassword());
            systemUserField.setValue(databaseConnection.getSystemUser());
            systemPasswordField.setValue(databaseConnection.getSystemPassword());
        } finally {
            this.updating = true;
        }
    }

    /**
     * Can be called before buildLayout. Returns false when the selector does not exist yet or is
     * not editable, and true after focusing it.
     */
    public boolean focusDbType() {
        if (dbTypeComboBox != null && FormHelper.isEditable(dbTypeComboBox)) {
            dbTypeComboBox.focus();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lets the first Validator.InvalidValueException propagate, checking host, database name, user
     * and password in that order. Connection parameters and the Oracle system fields are not
     * checked here.
     */
    public void validateFields() {
        hostField.validate();
        databaseNameField.validate();
        userField.validate();
        passwordField.validate();
    }

    /**
     * Returns true as soon as any of eight values differs from the project's main database
     * settings. They are checked in the order host, database name, connection parameters, user,
     * password, type, system user and system password. The comparison is exact, so a case change
     * in the host counts as modified.
     */
    public boolean isModified() {
        return !project.getMainDbProperties().getHost().equals(hostField.getValue())
                || !((String) databaseNameField.getValue()).equals(project.getMainDbProperties().getDatabaseName())
                || !((String) connectionParamsField.getValue()).equals(project.getMainDbProperties().getConnectionParams())
                || !project.getMainDbProperties().getUser().equals(userField.getValue())
                || !project.getMainDbProperties().getPassword().equals(passwordField.getValue())
                || !project.getMainDbProperties().getType().equals(dbTypeComboBox.getValue())
                || !project.getMainDbProperties().getSystemUser().equals(systemUserField.getValue())
                || !project.getMainDbProperties().getSystemPassword().equals(systemPasswordField.getValue());
    }

    /**
     * Sets the field value even if the field is read-only, restoring its read-only state afterwards.
     *
     * @param field field to change
     * @param value value to set
     */
    private void setFieldValue(AbstractField field, Object value) {
        final boolean wasReadOnly = field.isReadOnly();
        field.setReadOnly(false);
        field.setValue(value);
        field.setReadOnly(wasReadOnly);
    }

    @Nullable
    public DatabaseConnection findDbPropertiesByType(DbType type) {
        // Returns the first additional database of the given type, so among duplicates only the
        // earliest is found, and null when none matches. Enum identity makes == sufficient.
        for (DatabaseConnection db : project.getAdditionalDb()) {
            if (type == db.getType()) {
                return db;
            }
        }
        return null;
    }

    protected void showError(String caption, String description) {
        // A dialog with the given caption and text and a single OK button; the last argument is
        // passed as null.
        app.showOptionsDialog(
                caption,
                description,
                new String[]{messages.getMessage(MessageKeys.OK)},
                null);
    }

    public DatabaseConnection buildDbProperties() {
        // Builds a new DatabaseConnection from the current field values on each call. The type is
        // cast from the selector, so before any type is chosen it is null.
        DbType type = (DbType) dbTypeComboBox.getValue();
        return DatabaseConnection.create(project, type)
                .withHost((String) hostField.getValue(),
                        (String) databaseNameField.getValue(),
                        (String) connectionParamsField.getValue())
                .withUser((String) userField.getValue())
                .withPassword((String) passwordField.getValue())
                .withSystemUser((String) systemUserField.getValue())
                .withSystemPassword((String) systemPasswordField.getValue());
    }

    public String getDatabaseName() {
        return (String) databaseNameField.getValue();
    }

    /**
     * The store editor calls this to make the database name follow the store name. Setting it
     * fires the field's listeners, including changeListener.
     */
    public void setDatabaseName(String name) {
        databaseNameField.setValue(name);
    }
}
