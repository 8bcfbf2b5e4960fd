/*
 * Shows a fixed-size window for creating or editing one data store of a project. A name field and
 * a type selector sit on top, and beneath them are type-specific fields that are rebuilt whenever
 * the type changes. Relational stores get a JNDI name derived from the store name plus a
 * DbPropertiesForm, and bean stores get a bean name. Changing the type swaps the edited store for
 * a freshly created one, replacing it in the shared dataStores list when it is there. On commit
 * the name is validated, the field values are written into the store, the callback receives it and
 * the window closes.
 */
package com.telsaria.studio.ui.project;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.BeanDataStore;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsDataStore;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

import javax.annotation.Nullable;

public class DataStoreEditor extends AbstractEditWindow implements Property.ValueChangeListener {
    Project project;

    /**
     * The store being edited. The type selector replaces this reference, so anything still holding
     * the old object no longer sees later edits or the commit.
     */
    DataStore dataStore;
    private Messages messages;
    private VerticalLayout contentLayout;
    private VerticalLayout propertiesLayout;
    private HorizontalLayout footerLayout;
    private TextField nameField;
    private ComboBox typeComboBox;
    private TextField jndiNameField;
    private TextField beanNameField;
    private DbPropertiesForm dbPropertiesForm;
    /**
     * Holds the caller's list itself, not a copy, so a type change writes the replacement store
     * straight into the caller's data.
     */
    List<DataStore> dataStores;
    private CommitCallback commitCallback;
    private Notifier context;

    public DataStoreEditor(@Nullable DataStore dataStore, Project project, Notifier context, App app, Messages messages,
                           List<DataStore> dataStores, CommitCallback commitCallback) {
        super(app, messages.getMessage("DataStoreEditor.caption"));
        this.messages = messages;
        this.dataStores = dataStores;
        this.commitCallback = commitCallback;
        // With no store given, a new relational store on PostgreSQL is edited, so the layout code
        // below always has a store to read.
        this.dataStore = dataStore != null ? dataStore : new RdbmsDataStore(project, DbType.POSTGRES);
        this.project = project;
        this.context = context;

        setWidth(600f, Unit.PIXELS);
        setHeight(400f, Unit.PIXELS);

        // buildMainLayout adds to contentLayout and footerLayout, which only initContentLayout
        // assigns, so that hook must already have run. It also reads project and dataStore, so
        // this call comes after their assignments.
        buildMainLayout();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout footerLayout) {
        // Only keeps the layouts; buildMainLayout fills them later.
        this.contentLayout = contentLayout;
        this.footerLayout = footerLayout;
    }

    private void buildMainLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth(100, Unit.PERCENTAGE);
        layout.setSpacing(true);
        layout.setMargin(true);
        // If any project entity references this store, its name and type are locked below, so
        // renaming or replacing it is only possible while no entity uses it.
        boolean anyMatch = project.getEntities().stream().anyMatch(entity -> dataStore.equals(entity.getDataStore()));
        Label nameLabel = new Label(messages.getMessage("DataStoreEditor.name"));
        nameLabel.setWidthUndefined();

        nameField = new TextField();
        nameField.setWidth(100, Unit.PERCENTAGE);
        nameField.setValue(dataStore.getName());
        nameField.addValidator(new DataStoreNameValidator(this, messages));
        // Keeps derived values in step with the name. The JNDI name becomes "jdbc/" plus the name,
        // so "sales" gives "jdbc/sales", and read-only is lifted just for that write. The database
        // name follows too, but only while it is empty or still equals the project namespace, so a
        // database name typed by hand is kept. Both targets are null-checked because they exist
        // only while relational fields are shown.
        nameField.addValueChangeListener(event -> {
            if (jndiNameField != null) {
                jndiNameField.setReadOnly(false);
                jndiNameField.setValue("jdbc/" + event.getProperty().getValue());
                jndiNameField.setReadOnly(true);
            }

            if (dbPropertiesForm != null) {
                if (Strings.isNullOrEmpty(dbPropertiesForm.getDatabaseName())
                        || project.getNamespace().equals(dbPropertiesForm.getDatabaseName())) {
                    dbPropertiesForm.setDatabaseName((String) event.getProperty().getValue());
                }
            }
        });
        if (anyMatch) {
            nameField.setReadOnly(true);
        }

        Label typeLabel = new Label(messages.getMessage("DataStoreEditor.type"));
        typeLabel.setWidthUndefined();

        typeComboBox = new ComboBox();
        typeComboBox.addItem("RdbmsStore");
        typeComboBox.addItem("Custom");
        // The initial type is set before the listener is attached, so opening the window does not
        // replace the store.
        typeComboBox.setValue(dataStore.getType());
        typeComboBox.addValueChangeListener((Property.ValueChangeListener) event -> {
            // the new store takes the old one's place in the list only if the old one was there
            int index = dataStores.indexOf(dataStore);
            // The old store's settings are dropped: a new store of the chosen type is created with
            // PostgreSQL as database type, and the fields are rebuilt with updating set to true.
            dataStore = DataStore.create((String) event.getProperty().getValue(), project, DbType.POSTGRES);
            if (index >= 0) {
                this.dataStores.set(index, dataStore);
            }
            buildStoreFields(propertiesLayout, true);
        });
        typeComboBox.setWidth(100, Unit.PERCENTAGE);
        if (anyMatch) {
            typeComboBox.setReadOnly(true);
        }

        layout.addComponent(nameLabel);
        layout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
        layout.addComponent(nameField);
        layout.setExpandRatio(nameField, 1);
        layout.addComponent(typeLabel);
        layout.setComponentAlignment(typeLabel, Alignment.MIDDLE_LEFT);
        layout.addComponent(typeComboBox);
        layout.setExpandRatio(typeComboBox, 1);

        contentLayout.addComponent(layout);

        // The properties area takes the spare height, and the footer is added after it so it stays
        // at the bottom.
        propertiesLayout = new VerticalLayout();
        contentLayout.addComponent(propertiesLayout);
        contentLayout.setExpandRatio(propertiesLayout, 1);
        contentLayout.addComponent(footerLayout);

        buildStoreFields(propertiesLayout, false);
    }

    private void buildStoreFields(VerticalLayout layout, boolean updating) {
        // Removes the previous fields and nulls jndiNameField and dbPropertiesForm first, so the
        // name listener never writes into widgets left over from another store type. For a store
        // that is neither relational nor bean, the area stays empty.
        layout.removeAllComponents();
        jndiNameField = null;
        dbPropertiesForm = null;

        if (dataStore instanceof RdbmsDataStore) {
            // Row 0 holds the JNDI name and the DbPropertiesForm fills rows 1 to 5, so two columns
            // by six rows fit exactly. Column 1 takes the spare width.
            GridLayout rdbmsLayout = new GridLayout(2, 6);
            rdbmsLayout.setHideEmptyRowsAndColumns(true);
            rdbmsLayout.setWidth(100, Unit.PERCENTAGE);
            rdbmsLayout.setMargin(true);
            rdbmsLayout.setSpacing(true);
            rdbmsLayout.setColumnExpandRatio(1, 1);

            Label jndiNameLabel = new Label(messages.getMessage("DataStoreEditor.jndiName"));
            jndiNameLabel.setWidthUndefined();
            rdbmsLayout.addComponent(jndiNameLabel, 0, 0);
            rdbmsLayout.setComponentAlignment(jndiNameLabel, Alignment.MIDDLE_LEFT);

            jndiNameField = new TextField();
            jndiNameField.setImmediate(true);
            jndiNameField.setRequired(true);
            jndiNameField.setWidth(100, Unit.PERCENTAGE);
            jndiNameField.setValue(Strings.nullToEmpty(((RdbmsDataStore) dataStore).getDataSourceJndiName()));
            jndiNameField.setReadOnly(true); //filled from the store name
            rdbmsLayout.addComponent(jndiNameField, 1, 0);

            // Created with mainDb true, so HSQL is not offered, and with this editor as the change
            // listener for its fields.
            dbPropertiesForm = new DbPropertiesForm(project, app, messages, context, this, true);
            dbPropertiesForm.buildLayout(rdbmsLayout, 1);
            DatabaseConnection dbProperties = ((RdbmsDataStore) dataStore).getDbProperties();
            // updating is passed through: false when the window opens, true after a type change.
            dbPropertiesForm.setProperties(dbProperties, updating);

            layout.addComponent(rdbmsLayout);
        } else if (dataStore instanceof BeanDataStore) {
            GridLayout beanLayout = new GridLayout(2, 1);
            beanLayout.setHideEmptyRowsAndColumns(true);
            beanLayout.setWidth(100, Unit.PERCENTAGE);
            beanLayout.setMargin(true);
            beanLayout.setSpacing(true);
            beanLayout.setColumnExpandRatio(1, 1);

            Label beanNameLabel = new Label(messages.getMessage("DataStoreEditor.beanName"));
            beanNameLabel.setWidthUndefined();
            beanLayout.addComponent(beanNameLabel, 0, 0);
            beanLayout.setComponentAlignment(beanNameLabel, Alignment.MIDDLE_LEFT);

            beanNameField = new TextField();
            beanNameField.setImmediate(true);
            beanNameField.setRequired(true);
            beanNameField.setWidth(100, Unit.PERCENTAGE);
            beanNameField.setValue(Strings.nullToEmpty(((BeanDataStore) dataStore).getBeanName()));
            beanLayout.addComponent(beanNameField, 1, 0);

            layout.addComponent(beanLayout);
        }
    }

    @Override
    protected void commit() {
        try {
            // Validation runs first, so an invalid name leaves the store untouched and the window
            // open, with the validator's message shown as a tray notification.
            nameField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showTrayNotification(e.getMessage());
            return;
        }
        dataStore.setName((String) nameField.getValue());

        // The fields read here match the current store's class, because only the type listener
        // replaces the store and it rebuilds the fields at the same time.
        if (dataStore instanceof RdbmsDataStore) {
            ((RdbmsDataStore) dataStore).setDataSourceJndiName((String) jndiNameField.getValue());
            ((RdbmsDataStore) dataStore).setDbProperties(dbPropertiesForm.buildDbProperties());
        } else if (dataStore instanceof BeanDataStore) {
            ((BeanDataStore) dataStore).setBeanName((String) beanNameField.getValue());
        }

        // The callback receives the store as it is now. After a type change this is the new
        // instance, not the one passed to the constructor.
        if (commitCallback != null) {
            commitCallback.afterCommit(dataStore);
        }
        close();
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {

    }
}
