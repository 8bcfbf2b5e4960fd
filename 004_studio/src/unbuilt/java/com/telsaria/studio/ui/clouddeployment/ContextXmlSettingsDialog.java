/*
 * Dialog that edits database connection settings: user, password, and a URL built from a type
 * prefix label, a host field, a literal "/" and a database field. buildForm fills every field from
 * the given DbProperties. commit validates all four fields and closes the dialog only when all of
 * them pass. Callers then read the entered values through the getters, which do not write anything
 * back into the settings object.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractDialog;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.designer.FieldValueChangeListener;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import javax.annotation.Nullable;

public class ContextXmlSettingsDialog extends AbstractDialog {

    protected TextField userField;
    protected PasswordField passwordField;
    protected TextField hostField;
    protected TextField databaseField;

    private FormGridLayout formLayout;
    private DbProperties settings;
    private boolean committed = false;

    /**
     * buildForm has to run after initContentLayout has created formLayout, because it adds every
     * field to that layout.
     */
    public ContextXmlSettingsDialog(App app, DbProperties settings) {
        super(app, null);
        this.settings = settings;
        setCaption(msg.getMessage("ContextXmlSettingsDialog.caption"));

        setWidth("600px");
        setHeight("230px");
        setResizable(false);
        buildForm();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        formLayout = new FormGridLayout();
        formLayout.setWidth("100%");
        formLayout.setSpacing(true);
        contentLayout.addComponent(formLayout);
        // Expand ratio 1 lets the form take the space left over in the content layout. The
        // superclass setup runs only after the form is already in place.
        contentLayout.setExpandRatio(formLayout, 1);

        super.initContentLayout(contentLayout, buttonsLayout);
    }

    private void buildForm() {
        userField = new TextField(msg.getMessage("ProjectPropertiesPage.dbUser"));
        userField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        userField.setImmediate(true);
        userField.addValueChangeListener(new FieldValueChangeListener());
        markRequired(userField, null);
        formLayout.addField(userField);

        passwordField = new PasswordField(msg.getMessage("ContextXmlSettingsDialog.dbPassword"));
        passwordField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        passwordField.setImmediate(true);
        passwordField.setWidth("100%");
        markRequired(passwordField, null);
        formLayout.addField(passwordField);

        HorizontalLayout urlLayout = new HorizontalLayout();
        urlLayout.setCaption(msg.getMessage("ProjectPropertiesPage.dbUrl"));
        urlLayout.setSpacing(true);
        urlLayout.setWidth("100%");
        formLayout.addField(urlLayout);

        Label urlPrefix = new Label();
        urlPrefix.setWidthUndefined();
        urlLayout.addComponent(urlPrefix);
        urlLayout.setComponentAlignment(urlPrefix, Alignment.MIDDLE_CENTER);

        hostField = new TextField();
        hostField.setImmediate(true);
        hostField.setWidth("100%");
        hostField.addValueChangeListener(new FieldValueChangeListener());
        // The host and database fields have no caption, so the name used in their required-error
        // text is passed in explicitly. The user and password fields pass null and reuse their
        // captions instead.
        markRequired(hostField, msg.getMessage("ContextXmlSettingsDialog.dbHost"));
        urlLayout.addComponent(hostField);
        urlLayout.setExpandRatio(hostField, 1);

        Label urlSuffix = new Label();
        urlSuffix.setWidth("-1px");
        urlSuffix.setValue("/");
        urlLayout.addComponent(urlSuffix);
        urlLayout.setComponentAlignment(urlSuffix, Alignment.MIDDLE_LEFT);

        databaseField = new TextField();
        databaseField.setImmediate(true);
        databaseField.setWidth("100%");
        databaseField.addValueChangeListener(new FieldValueChangeListener());
        markRequired(databaseField, msg.getMessage("ContextXmlSettingsDialog.dbName"));
        urlLayout.addComponent(databaseField);
        urlLayout.setExpandRatio(databaseField, 1);

        userField.setValue(settings.getUser());
        passwordField.setValue(settings.getPassword());
        // The label only displays the prefix; getUrl reads the prefix again from settings and not
        // from this label.
        urlPrefix.setValue(settings.getType().getUrlPrefix());
        hostField.setValue(settings.getHost());
        databaseField.setValue(settings.getDatabaseName());
    }

    /**
     * Builds the required-error text by formatting the message with the given name, or with the
     * field's caption when name is null.
     */
    private void markRequired(Field field, @Nullable String name) {
        field.setRequired(true);
        if (name == null) {
            name = field.getCaption();
        }
        field.setRequiredError(msg.format("CloudDeploymentPropertiesPage.formatRequiredError", new Object[]{name}));
    }

    /**
     * Fields are checked in the order user, password, host, database. The first failure throws
     * InvalidValueException, whose message is shown as a tray message, and the dialog stays open.
     */
    @Override
    protected void commit() {
        try {
            userField.validate();
            passwordField.validate();
            hostField.validate();
            databaseField.validate();
            // committed is true only while close() runs, and the finally block resets it even if
            // close throws. So isCommitted() returns true only to code that runs during close.
            committed = true;
            try {
                close();
            } finally {
                committed = false;
            }
        } catch (InvalidValueException e) {
            app.showTrayMessage(e.getMessage());
        }
    }

    public String getUser() {
        return userField.getValue();
    }

    public String getPassword() {
        return passwordField.getValue();
    }

    /**
     * For example, with the type's prefix P, host "db1" and database "sales", the result is P
     * followed by "db1/sales".
     */
    public String getUrl() {
        return settings.getType().getUrlPrefix() + hostField.getValue() + "/" + databaseField.getValue();
    }

    public boolean isCommitted() {
        return committed;
    }
}
