/*
 * Dialog that collects database user, password, host, database name and connection parameters,
 * prefilled from a DbProperties instance, for writing a context or Jetty environment file. The
 * caption depends on whether the type is UBER_JAR. commit validates the required fields and closes
 * the window. Callers check isCommitted from a close listener and then read getUser, getPassword
 * and getUrl, which build their results from the fields and the settings' URL prefix.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.dbprop.MsSqlDbProperties;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.explorer.TrimValueChangeListener;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import javax.annotation.Nullable;

public class ContextXmlSettingsDialog extends AbstractEditorWindow {

    protected TextField userField;
    protected PasswordField passwordField;
    protected TextField hostField;
    protected TextField databaseField;
    protected TextField connectionParamsField;

    private FormGridLayout formLayout;

    private DbProperties settings;
    /**
     * True only while close() runs from a successful commit, so a close listener sees true after
     * OK and false for every other close.
     */
    private boolean committed = false;

    public ContextXmlSettingsDialog(App app, DbProperties settings, CoreContextLayout.Type type) {
        super(app, null);
        this.settings = settings;

        String captionKey = type == CoreContextLayout.Type.UBER_JAR ? "ContextXmlSettingsDialog.jettyCaption"
                : "ContextXmlSettingsDialog.contextCaption";
        setCaption(msg.getMessage(captionKey));
        setWidth("600px");
        setHeight("270px");
        setResizable(false);

        // initFields adds fields to formLayout, so formLayout must already have been created by
        // initContentLayout when this call runs.
        initFields();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttons) {
        formLayout = new FormGridLayout();
        formLayout.setWidth("100%");
        formLayout.setSpacing(true);
        contentLayout.addComponent(formLayout);
        contentLayout.setExpandRatio(formLayout, 1);

        super.initContentLayout(contentLayout, buttons);
    }

    private void initFields() {
        userField = new TextField(msg.getMessage("ProjectPropertiesPage.dbUser"));
        userField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        userField.setImmediate(true);
        userField.addValueChangeListener(new TrimValueChangeListener());
        // Passing null makes markRequired use the caption in the required message; host and
        // database have no caption, so they pass their names explicitly.
        markRequired(userField, null);
        formLayout.addField(userField);

        passwordField = new PasswordField(msg.getMessage("ContextXmlSettingsDialog.dbPassword"));
        passwordField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        passwordField.setImmediate(true);
        passwordField.setWidth("100%");
        // The password is required unless the database type is PASSWORD_OPTIONAL.
        if (settings.getType() != DbType.PASSWORD_OPTIONAL)
            markRequired(passwordField, null);
        formLayout.addField(passwordField);

        // The URL row reads prefix label, host, "/" and database name, and host and database share
        // the spare width equally through expand ratio 1 each.
        HorizontalLayout urlLayout = new HorizontalLayout();
        urlLayout.setCaption(msg.getMessage("ProjectPropertiesPage.dbUrl"));
        urlLayout.setSpacing(true);
        urlLayout.setWidth("100%");
        formLayout.addField(urlLayout);

        Label urlPrefixLabel =  new Label();
        urlPrefixLabel.setWidthUndefined();
        urlLayout.addComponent(urlPrefixLabel);
        urlLayout.setComponentAlignment(urlPrefixLabel, Alignment.MIDDLE_CENTER);

        hostField = new TextField();
        hostField.setImmediate(true);
        hostField.setWidth("100%");
        hostField.addValueChangeListener(new TrimValueChangeListener());
        markRequired(hostField, msg.getMessage("ContextXmlSettingsDialog.dbHost"));
        urlLayout.addComponent(hostField);
        urlLayout.setExpandRatio(hostField, 1);

        Label slashLabel =  new Label();
        slashLabel.setWidth("-1px");
        slashLabel.setValue("/");
        urlLayout.addComponent(slashLabel);
        urlLayout.setComponentAlignment(slashLabel, Alignment.MIDDLE_LEFT);

        databaseField = new TextField();
        databaseField.setImmediate(true);
        databaseField.setWidth("100%");
        databaseField.addValueChangeListener(new TrimValueChangeListener());
        markRequired(databaseField, msg.getMessage("ContextXmlSettingsDialog.dbName"));
        urlLayout.addComponent(databaseField);
        urlLayout.setExpandRatio(databaseField, 1);

        HorizontalLayout connectionParamsLayout = new HorizontalLayout();
        connectionParamsLayout.setSpacing(true);
        connectionParamsLayout.setWidth("100%");
        formLayout.addField(connectionParamsLayout);

        Label connectionParamsLabel = new Label(msg.getMessage("ProjectPropertiesPage.dbConnectionParams"));
        connectionParamsLabel.setWidthUndefined();
        connectionParamsLayout.addComponent(connectionParamsLabel);
        connectionParamsLayout.setComponentAlignment(connectionParamsLabel, Alignment.MIDDLE_LEFT);

        connectionParamsField = new TextField();
        connectionParamsField.setImmediate(true);
        connectionParamsField.setWidth("100%");
        connectionParamsLayout.addComponent(connectionParamsField);
        connectionParamsLayout.setExpandRatio(connectionParamsField, 1);

        // fill values
        userField.setValue(settings.getUser());
        passwordField.setValue(settings.getPassword());
        // The prefix is only shown as a label and cannot be edited, so getUrl takes it from
        // settings rather than from the form.
        urlPrefixLabel.setValue(settings.getUrlPrefix());
        hostField.setValue(settings.getHost());
        databaseField.setValue(settings.getDatabaseName());
        connectionParamsField.setValue(settings.getConnectionParams());
    }

    private void markRequired(Field field, @Nullable String name) {
        field.setRequired(true);
        if (name == null) {
            name = field.getCaption();
        }
        field.setRequiredError(msg.formatMessage("fieldRequiredMsg", name));
    }

    @Override
    protected void commit() {
        // Fields are validated in the order user, password, host, database, and only the first
        // failure's message is shown while the dialog stays open; connection parameters are not
        // validated.
        try {
            userField.validate();
            passwordField.validate();
            hostField.validate();
            databaseField.validate();
            // committed is raised only around close() and reset in finally, even if a listener
            // throws, so later closes read false.
            committed = true;
            try {
                close();
            } finally {
                committed = false;
            }
        } catch (Validator.InvalidValueException e) {
            app.showMessage(e.getMessage());
        }
    }

    public String getUser() {
        return userField.getValue();
    }

    public String getPassword() {
        // A null password comes back as an empty string, so password-optional databases yield "".
        return Strings.nullToEmpty(passwordField.getValue());
    }

    public String getUrl() {
        String url;
        url = settings.getUrlPrefix() + hostField.getValue();  //url to db
        // the delimiter before the database name depends on the kind of database properties
        if (settings instanceof MsSqlDbProperties) {
            url += ";databaseName=" + databaseField.getValue();
        } else {
            url += "/" + databaseField.getValue();
        }
        url += connectionParamsField.getValue();
        return url;
    }

    public boolean isCommitted() {
        return committed;
    }
}
