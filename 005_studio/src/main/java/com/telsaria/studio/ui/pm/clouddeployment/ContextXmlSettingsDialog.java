/*
 * Dialog that asks for database user, password, host, name and connection parameters, prefilled
 * from the given DbProperties, for generating a context or Jetty environment file. The URL row
 * shows the fixed prefix from the properties as a label, followed by host, a slash and database
 * name fields. Commit validates the required fields and then closes the dialog. Callers find out
 * in a close listener whether the user confirmed, through isCommitted, and then read the values
 * back through the getters, with getDbUrl reassembling the URL.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.ed.TrimListener;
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

public class ContextXmlSettingsDialog extends AbstractEditor {

    protected TextField dbUserField;
    protected PasswordField dbPasswField;
    protected TextField dbHostField;
    protected TextField dbNameField;
    protected TextField connectionParamsField;

    private FormGridLayout form;
    private DbProperties dbProperties;

    /**
     * True only while commit is closing the dialog after validation has passed; close listeners
     * read it to tell a confirmed close from any other close.
     */
    private boolean committed = false;

    public ContextXmlSettingsDialog(App app,
                                    DbProperties dbProperties,
                                    CoreContextLayout.Type type) {
        super(app, null);

        this.dbProperties = dbProperties;

        // Only UBER_JAR gets the Jetty caption; JELASTIC and WAR share the context caption.
        String captionKey = type == CoreContextLayout.Type.UBER_JAR
                ? "ContextXmlSettingsDialog.jettyCaption"
                : "ContextXmlSettingsDialog.contextCaption";
        setCaption(msg.get(captionKey));
        setWidth("600px");
        setHeight("270px");
        setResizable(false);

        // createUI adds to form, which initContentLayout creates, so form must already exist when
        // this call runs.
        createUI();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        form = new FormGridLayout();
        form.setWidth("100%");
        form.setSpacing(true);
        contentLayout.addComponent(form);
        contentLayout.setExpandRatio(form, 1);

        // The form is added before the base class's own additions to the content layout, and its
        // expand ratio gives it the spare height.
        super.initContentLayout(contentLayout, bottomLayout);
    }

    private void createUI() {
        //db username
        dbUserField = new TextField(msg.get("ProjectPropertiesPage.dbUser"));
        dbUserField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        dbUserField.setImmediate(true);
        dbUserField.addValueChangeListener(new TrimListener());
        makeRequired(dbUserField, null);
        form.addField(dbUserField);

        //db pass
        dbPasswField = new PasswordField(msg.get("ContextXmlSettingsDialog.dbPassword"));
        dbPasswField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        dbPasswField.setImmediate(true);
        dbPasswField.setWidth("100%");
        // The password is required for every database type except HSQL.
        if (dbProperties.getType() != DbType.HSQL)
            makeRequired(dbPasswField, null);
        form.addField(dbPasswField);

        //db url
        HorizontalLayout urlLayout = new HorizontalLayout();
        urlLayout.setCaption(msg.get("ProjectPropertiesPage.dbUrl"));
        urlLayout.setSpacing(true);
        urlLayout.setWidth("100%");
        form.addField(urlLayout);

        //prefix label
        Label dbUrlPrefixLab = new Label();
        dbUrlPrefixLab.setWidthUndefined();
        urlLayout.addComponent(dbUrlPrefixLab);
        urlLayout.setComponentAlignment(dbUrlPrefixLab, Alignment.MIDDLE_CENTER);

        dbHostField = new TextField();
        dbHostField.setImmediate(true);
        dbHostField.setWidth("100%");
        dbHostField.addValueChangeListener(new TrimListener());
        // Host and name sit in the URL row without captions of their own, so an explicit caption
        // is passed for the required message.
        makeRequired(dbHostField, msg.get("ContextXmlSettingsDialog.dbHost"));
        urlLayout.addComponent(dbHostField);
        urlLayout.setExpandRatio(dbHostField, 1f);

        Label slashLabel = new Label();
        slashLabel.setWidth("-1px");
        slashLabel.setValue("/");
        urlLayout.addComponent(slashLabel);
        urlLayout.setComponentAlignment(slashLabel, Alignment.MIDDLE_LEFT);

        dbNameField = new TextField();
        dbNameField.setImmediate(true);
        dbNameField.setWidth("100%");
        dbNameField.addValueChangeListener(new TrimListener());
        makeRequired(dbNameField, msg.get("ContextXmlSettingsDialog.dbName"));
        urlLayout.addComponent(dbNameField);
        urlLayout.setExpandRatio(dbNameField, 1f);

        //db connection params
        HorizontalLayout connectionParamsLayout = new HorizontalLayout();
        connectionParamsLayout.setSpacing(true);
        connectionParamsLayout.setWidth("100%");
        form.addField(connectionParamsLayout);

        Label connectionParamsLabel = new Label(msg.get("ProjectPropertiesPage.dbConnectionParams"));
        connectionParamsLabel.setWidthUndefined();
        connectionParamsLayout.addComponent(connectionParamsLabel);
        connectionParamsLayout.setComponentAlignment(connectionParamsLabel, Alignment.MIDDLE_LEFT);

        // Connection parameters are appended to the URL exactly as typed and are never validated.
        connectionParamsField = new TextField();
        connectionParamsField.setImmediate(true);
        connectionParamsField.setWidth("100%");
        connectionParamsLayout.addComponent(connectionParamsField);
        connectionParamsLayout.setExpandRatio(connectionParamsField, 1f);

        // Values are filled in only after all fields are built; the prefix label is display-only,
        // and getDbUrl reads the prefix again from dbProperties.
        dbUserField.setValue(dbProperties.getUser());
        dbPasswField.setValue(dbProperties.getPassword());
        dbUrlPrefixLab.setValue(dbProperties.getUrlPrefix());
        dbHostField.setValue(dbProperties.getHost());
        dbNameField.setValue(dbProperties.getDatabaseName());
        connectionParamsField.setValue(dbProperties.getConnectionParams());
    }

    /**
     * Marks the field required and builds its error from the fieldRequiredMsg template, falling
     * back to the field's own caption when none is given.
     */
    private void makeRequired(Field field, @Nullable String caption) {
        field.setRequired(true);
        if (caption == null)
            caption = field.getCaption();
        field.setRequiredError(msg.format("fieldRequiredMsg", caption));
    }

    @Override
    protected void commit() {

        // Fields are checked in the order user, password, host, name; the first failure skips the
        // rest and shows its message while the dialog stays open.
        try {
            dbUserField.validate();
            dbPasswField.validate();
            dbHostField.validate();
            dbNameField.validate();

            committed = true;
            try {
                // A close listener that runs inside close() sees committed as true; the finally
                // block resets it even if close throws, so a later close without commit reads
                // false.
                close();
            } finally {
                committed = false;
            }


        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(e.getMessage());
        }

    }

    public String getDbUser() {
        return dbUserField.getValue();
    }

    public String getDbPassword() {
        // A null from the password field becomes an empty string.
        return Strings.nullToEmpty(dbPasswField.getValue());
    }

    /**
     * Rebuilds the URL from the stored prefix plus the fields. With prefix P, host "h", name "app"
     * and params "?ssl=true" the result is P + "h/app?ssl=true"; for MssqlDbProperties it is P +
     * "h;databaseName=app?ssl=true".
     */
    public String getDbUrl() {
        String url = dbProperties.getUrlPrefix() + dbHostField.getValue();
        if (dbProperties instanceof MssqlDbProperties) {
            url += ";databaseName=" + dbNameField.getValue();
        } else {
            url += "/" + dbNameField.getValue();
        }
        url += connectionParamsField.getValue();
        return url;
    }

    public boolean isCommitted() {
        return committed;
    }

}
