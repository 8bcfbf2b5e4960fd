/*
 * Dialog for creating or editing one data store of a project. A header holds the name field and a
 * type combo; beneath it a properties area is rebuilt for the store's current subtype, a
 * data-source store getting a read-only JNDI name plus database settings and a bean store a bean
 * name. Name edits flow into the JNDI name and database editor, a type change replaces the store
 * object, and commit validates the name, writes the fields back into the store, notifies the
 * listener and closes.
 */
package com.telsaria.studio.ui.project;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.BeanDataStore;
import com.telsaria.studio.common.model.DataSourceInfo;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractDialog;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

public class DataStoreEditor extends AbstractDialog implements Property.ValueChangeListener {

    /**
     * Store being edited; a type change replaces it, so it is not final. DataStoreNameValidator
     * reads this field, project and dataStores directly, which is why they are package-visible.
     */
    DataStore dataStore;
    Project project;
    private Notifier notifier;
    private VerticalLayout propertiesLayout;
    private ComboBox typeBox;

    private VerticalLayout rootLayout;
    private HorizontalLayout footerLayout;

    private DbPropertiesEditor dbEditor;

    private Messages messages;
    /**
     * Shared list of the project's stores, changed in place on a type change and used by the name
     * validator for its uniqueness check.
     */
    List<DataStore> dataStores;
    private DataStoreCommitListener commitListener;

    private TextField nameField;
    private TextField jndiField;
    private TextField beanField;

    public DataStoreEditor(@Nullable DataStore dataStore, Project project, Notifier notifier, App app,
                           Messages messages, List<DataStore> dataStores, DataStoreCommitListener commitListener) {
        super(app, messages.getMessage("DataStoreEditor.caption"));
        this.messages = messages;
        this.dataStores = dataStores;
        this.commitListener = commitListener;
        // With no store given, a new data-source store is created in the project's namespace with
        // the default database type.
        this.dataStore = dataStore != null ? dataStore : new DataSourceInfo(project.getNamespace(), DbType.DEFAULT);
        this.project = project;
        this.notifier = notifier;

        setWidth(600, Sizeable.Unit.PIXELS);
        setHeight(370, Sizeable.Unit.PIXELS);

        // buildLayout uses rootLayout and footerLayout, which only initContentLayout assigns, so
        // that hook must already have run by this point.
        buildLayout();
    }

    @Override
    protected void initContentLayout(VerticalLayout rootLayout, HorizontalLayout footerLayout) {
        this.rootLayout = rootLayout;
        this.footerLayout = footerLayout;
    }

    private void buildLayout() {
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        headerLayout.setSpacing(true);
        headerLayout.setMargin(true);

        // A store referenced by any entity of the project is locked: its name and type are made
        // read-only below.
        boolean unavailable = project.getEntities().stream().anyMatch(e -> dataStore.equals(e.getDataStore()));

        Label nameLabel = new Label(messages.getMessage("DataStoreEditor.name"));
        nameLabel.setWidthUndefined();
        nameField = new TextField();
        nameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        nameField.setValue(dataStore.getName());
        nameField.addValidator(new DataStoreNameValidator(this, messages));
        // Keeps the JNDI name in step with the name, so "orders" becomes "jdbc/orders"; the field
        // is unlocked just for the write because it is read-only. Both null checks cover stores
        // whose properties area has no such widgets.
        nameField.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            if (jndiField != null) {
                jndiField.setReadOnly(false);
                jndiField.setValue("jdbc/" + e.getProperty().getValue());
                jndiField.setReadOnly(true);
            }
            // The database editor only takes the new name when its namespace is empty or equals
            // the project's, so settings pointing at another namespace keep their own name.
            if (dbEditor != null && (Strings.isNullOrEmpty(dbEditor.getNamespace()) || project.getNamespace().equals(dbEditor.getNamespace()))) {
                dbEditor.applyDataSourceName((String) e.getProperty().getValue());
            }
        });
        if (unavailable) {
            nameField.setReadOnly(true);
        }
        Label typeLabel = new Label(messages.getMessage("DataStoreEditor.type"));
        typeLabel.setWidthUndefined();
        typeBox = new ComboBox();
        typeBox.addItem("RdbmsStore");
        typeBox.addItem("Custom");
        typeBox.setValue(dataStore.getType());
        typeBox.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            // A type change swaps in a fresh store of that type, in the old one's place in
            // dataStores if it was there; values entered in the old properties panel are dropped.
            int index = dataStores.indexOf(dataStore);
            dataStore = DataStore.create((String) e.getProperty().getValue(), project);
            if (index >= 0) {
                dataStores.set(index, dataStore);
            }
            // force is true here, unlike the first build, so the database editor loads the new
            // store's properties with that flag set.
            buildContent(propertiesLayout, true);
        });
        typeBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        if (unavailable) {
            typeBox.setReadOnly(true);
        }

        headerLayout.addComponent(nameLabel);
        headerLayout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
        headerLayout.addComponent(nameField);
        headerLayout.setExpandRatio(nameField, 1);
        headerLayout.addComponent(typeLabel);
        headerLayout.setComponentAlignment(typeLabel, Alignment.MIDDLE_LEFT);
        headerLayout.addComponent(typeBox);
        headerLayout.setExpandRatio(typeBox, 1);

        // Order matters: header first, then the properties area, which takes all spare height,
        // then the footer last.
        rootLayout.addComponent(headerLayout);

        propertiesLayout = new VerticalLayout();
        rootLayout.addComponent(propertiesLayout);
        rootLayout.setExpandRatio(propertiesLayout, 1);

        rootLayout.addComponent(footerLayout);

        buildContent(propertiesLayout, false);
    }

    private void buildContent(VerticalLayout propertiesLayout, boolean force) {
        // jndiField and dbEditor are cleared so the name listener and commit never touch widgets
        // of a previous store type; a store of neither subtype leaves the area empty.
        propertiesLayout.removeAllComponents();

        jndiField = null;
        dbEditor = null;
        if (dataStore instanceof DataSourceInfo) {
            // Two columns, label and editor; empty rows are hidden, so the six rows only bound
            // what the database editor may add from row 1 on.
            GridLayout layout = new GridLayout(2, 6);
            layout.setHideEmptyRowsAndColumns(true);
            layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
            layout.setMargin(true);
            layout.setSpacing(true);
            layout.setColumnExpandRatio(1, 1);
            int row = 0;

            Label jndiLabel = new Label(messages.getMessage("DataStoreEditor.jndiName"));
            jndiLabel.setWidthUndefined();
            layout.addComponent(jndiLabel, 0, row);
            layout.setComponentAlignment(jndiLabel, Alignment.MIDDLE_LEFT);

            jndiField = new TextField();
            jndiField.setImmediate(true);
            jndiField.setRequired(true);
            jndiField.setWidth(100, Sizeable.Unit.PERCENTAGE);
            jndiField.setValue(Strings.nullToEmpty(((DataSourceInfo) dataStore).getDataSourceJndiName()));
            // Read-only because its value is only ever derived from the name field by the listener
            // above.
            jndiField.setReadOnly(true);
            layout.addComponent(jndiField, 1, row);
            row++;

            dbEditor = new DbPropertiesEditor(project, app, messages, notifier, this, true);
            dbEditor.addToLayout(layout, row);
            DbProperties dbProps = ((DataSourceInfo) dataStore).getDbProperties();
            dbEditor.loadProperties(dbProps, force);

            propertiesLayout.addComponent(layout);
        } else if (dataStore instanceof BeanDataStore) {
            // A bean store needs a single label and field row.
            GridLayout layout = new GridLayout(2, 1);
            layout.setHideEmptyRowsAndColumns(true);
            layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
            layout.setMargin(true);
            layout.setSpacing(true);
            layout.setColumnExpandRatio(1, 1);

            Label beanLabel = new Label(messages.getMessage("DataStoreEditor.beanName"));
            beanLabel.setWidthUndefined();
            layout.addComponent(beanLabel, 0, 0);
            layout.setComponentAlignment(beanLabel, Alignment.MIDDLE_LEFT);

            beanField = new TextField();
            beanField.setImmediate(true);
            beanField.setRequired(true);
            beanField.setWidth(100, Sizeable.Unit.PERCENTAGE);
            beanField.setValue(Strings.nullToEmpty(((BeanDataStore) dataStore).getBeanName()));
            layout.addComponent(beanField, 1, 0);

            propertiesLayout.addComponent(layout);
        }
    }

    @Override
    protected void commit() {
        try {
            // An invalid name is shown as a tray message and the dialog stays open with nothing
            // written to the store.
            nameField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showTrayMessage(e.getMessage());
            return;
        }
        dataStore.setName(nameField.getValue());
        // Values are copied back only for the subtype currently shown, which matches the widgets
        // buildContent last created.
        if (dataStore instanceof DataSourceInfo) {
            ((DataSourceInfo) dataStore).setDataSourceJndiName(jndiField.getValue());
            ((DataSourceInfo) dataStore).setDbProperties(dbEditor.getDbProperties());
        } else if (dataStore instanceof BeanDataStore) {
            ((BeanDataStore) dataStore).setBeanName(beanField.getValue());
        }

        // The listener is optional; the store has already been updated by the time it is called.
        if (commitListener != null) {
            commitListener.afterCommit(dataStore);
        }

        close();
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {

    }
}
