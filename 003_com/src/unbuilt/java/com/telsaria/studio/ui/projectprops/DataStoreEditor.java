/*
 * Dialog that edits one data store of a project: its name, its type, and either JNDI and database
 * settings or a bean name. The constructor supplies a default relational store when given none.
 * buildLayout then adds a name row and a type row, and calls buildDetails to fill a details area
 * for the current store type. Changing the type swaps the edited store for a fresh object and
 * rebuilds the details. Changing the name pushes the new name into the JNDI and database-name
 * fields, and commit validates the name, copies the fields into the store, notifies the listener
 * and closes.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.model.CustomStore;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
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

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DataStoreEditor extends AbstractEditor implements Property.ValueChangeListener {

    /**
     * The store being edited. The type selector replaces it with a new object, and the name
     * validator reads it so that the store is not counted as clashing with itself.
     */
    DataStore dataStore;
    Project namespace;
    private ConfigurationStore context;

    private VerticalLayout detailsLayout;

    private ComboBox typeSelect;

    private VerticalLayout contentLayout;

    private HorizontalLayout footerLayout;

    private DbComponents dbPropertiesEditor;

    private Messages messages;

    /**
     * The store list passed in by the caller and read by the name validator; a type change writes
     * the replacement store into this same list.
     */
    List<DataStore> dataStores;

    /**
     * May be null, in which case commit closes the dialog without notifying anyone.
     */
    private AfterCommitListener listener;

    private TextField nameField;

    private TextField jndiNameField;

    private TextField beanNameField;

    /**
     * A null dataStore means a new store, started as a relational one with the default database
     * type; that store is not added to dataStores here.
     */
    public DataStoreEditor(@Nullable DataStore dataStore, Project namespace,
                           ConfigurationStore context, App app, Messages messages,
                           List<DataStore> dataStores, AfterCommitListener listener) {
        super(app, messages.getMessage("DataStoreEditor.caption"));

        this.messages = messages;
        this.dataStores = dataStores;
        this.listener = listener;

        if (dataStore == null) {
            dataStore = new RdbmsStore(namespace, DbType.DEFAULT);
        }
        this.dataStore = dataStore;
        this.namespace = namespace;
        this.context = context;

        setWidth(600, Unit.PIXELS);
        setHeight(440, Unit.PIXELS);

        // buildLayout adds to contentLayout and footerLayout, which only initContentLayout
        // assigns, so that hook must have run before this call.
        buildLayout();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout footerLayout) {
        this.contentLayout = contentLayout;
        this.footerLayout = footerLayout;
    }

    private void buildLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth(100, Unit.PERCENTAGE);
        layout.setSpacing(true);
        layout.setMargin(true);

        // True when any entity of the project refers to this store; the name field and the type
        // selector are then made read-only below.
        boolean anyMatch = namespace.getEntities().stream()
                .anyMatch(entity -> dataStore.equals(entity.getDataStore()));

        Label label = new Label(messages.getMessage("DataStoreEditor.name"));
        label.setWidthUndefined();

        nameField = new TextField();
        nameField.setWidth(100, Unit.PERCENTAGE);
        nameField.setValue(dataStore.getName());
        nameField.addValidator(new DataStoreNameValidator(this, messages));
        // keep the JNDI name and the database name in sync with the store name
        nameField.addValueChangeListener((Serializable & Property.ValueChangeListener) event -> {
            if (jndiNameField != null) {
                jndiNameField.setReadOnly(false);
                // The JNDI field is read-only, so it is unlocked just long enough to set jdbc/
                // plus the new name; for example, the name sales gives jdbc/sales.
                jndiNameField.setValue("jdbc/" + event.getProperty().getValue());
                jndiNameField.setReadOnly(true);
            }
            if (dbPropertiesEditor != null) {
                // The database name follows the store name only while it is empty or still equals
                // the project's namespace, so a database name the user typed is left alone.
                if (Strings.isNullOrEmpty(dbPropertiesEditor.getDatabaseName())
                        || namespace.getNamespace().equals(dbPropertiesEditor.getDatabaseName()))
                    dbPropertiesEditor.setDatabaseName((String) event.getProperty().getValue());
            }
        });
        if (anyMatch) {
            nameField.setReadOnly(true);
        }

        Label label1 = new Label(messages.getMessage("DataStoreEditor.type"));
        label1.setWidthUndefined();

        typeSelect = new ComboBox();
        typeSelect.addItem("RdbmsStore");
        typeSelect.addItem("Custom");
        typeSelect.setValue(dataStore.getType());
        // replace the store with one of the selected type, keeping its place in the list
        typeSelect.addValueChangeListener((Serializable & Property.ValueChangeListener) event -> {
            // The replacement takes the old store's index only if the old store was already in
            // the list. A new store that was never listed stays out of it.
            int index = dataStores.indexOf(dataStore);

            String value = (String) event.getProperty().getValue();
            // DataStore.create gets only the type string, the project and the default database
            // type, so the old store's settings are not handed over; the name is written back from
            // nameField on commit.
            dataStore = DataStore.create(value, namespace, DbType.DEFAULT);

            // For example, a listed store at index 2 is replaced at index 2, while a new store
            // gives -1 and the list stays unchanged.
            if (index >= 0) {
                dataStores.set(index, dataStore);
            }
            buildDetails(detailsLayout, true);
            // buildDetails has just made a fresh JNDI field from the new store. If that field is
            // blank and a name exists, it is filled with jdbc/ plus the name. The type test comes
            // first, so the null jndiNameField of a custom store is never touched.
            if ("RdbmsStore".equals(value)
                    && StringUtils.isBlank(jndiNameField.getValue())
                    && StringUtils.isNotBlank(nameField.getValue())) {
                String value1 = nameField.getValue();
                jndiNameField.setValueIgnoreReadOnly("jdbc/" + value1);
            }
        });
        typeSelect.setWidth(100, Unit.PERCENTAGE);
        if (anyMatch) {
            typeSelect.setReadOnly(true);
        }

        layout.addComponent(label);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        layout.addComponent(nameField);
        layout.setExpandRatio(nameField, 1);

        layout.addComponent(label1);
        layout.setComponentAlignment(label1, Alignment.MIDDLE_LEFT);
        layout.addComponent(typeSelect);
        layout.setExpandRatio(typeSelect, 1);

        // The order of adding sets the order on screen: header row, then the details area taking
        // the spare height, then the footer.
        contentLayout.addComponent(layout);

        detailsLayout = new VerticalLayout();
        contentLayout.addComponent(detailsLayout);
        contentLayout.setExpandRatio(detailsLayout, 1);
        contentLayout.addComponent(footerLayout);

        // The first build passes false as the reload flag; a type change passes true.
        buildDetails(detailsLayout, false);
    }

    private void buildDetails(VerticalLayout layout, boolean reload) {
        // Resetting these to null lets the name listener tell that a custom store has no JNDI or
        // database editor to update.
        layout.removeAllComponents();
        jndiNameField = null;
        dbPropertiesEditor = null;
        if (dataStore instanceof RdbmsStore) {
            // The grid has two columns of label and field and up to seven rows, with empty rows
            // hidden. Row 0 holds the JNDI name, and the database editor adds its own fields to
            // the same grid.
            GridLayout layout1 = new GridLayout(2, 7);
            layout1.setHideEmptyRowsAndColumns(true);
            layout1.setWidth(100, Unit.PERCENTAGE);
            layout1.setMargin(true);
            layout1.setSpacing(true);
            layout1.setColumnExpandRatio(1, 1);

            Label label = new Label(messages.getMessage("DataStoreEditor.jndiName"));
            label.setWidthUndefined();
            layout1.addComponent(label, 0, 0);
            layout1.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

            jndiNameField = new TextField();
            jndiNameField.setImmediate(true);
            jndiNameField.setRequired(true);
            jndiNameField.setWidth(100, Unit.PERCENTAGE);
            jndiNameField.setValue(
                    Strings.nullToEmpty(((RdbmsStore) dataStore).getDataSourceJndiName()));
            // Read-only because its value is derived from the store name by the name listener.
            jndiNameField.setReadOnly(true);
            layout1.addComponent(jndiNameField, 1, 0);


            dbPropertiesEditor = new DbComponents(namespace, app, messages, context, this, true);
            dbPropertiesEditor.buildLayout(layout1, 1);

            DbProperties dbProperties = ((RdbmsStore) dataStore).getDbProperties();

            dbPropertiesEditor.loadDbProperties(dbProperties, reload);

            layout.addComponent(layout1);
        } else if (dataStore instanceof CustomStore) {
            GridLayout layout1 = new GridLayout(2, 1);
            layout1.setHideEmptyRowsAndColumns(true);
            layout1.setWidth(100, Unit.PERCENTAGE);
            layout1.setMargin(true);
            layout1.setSpacing(true);
            layout1.setColumnExpandRatio(1, 1);

            Label label = new Label(messages.getMessage("DataStoreEditor.beanName"));
            label.setWidthUndefined();
            layout1.addComponent(label, 0, 0);
            layout1.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

            beanNameField = new TextField();
            beanNameField.setImmediate(true);
            beanNameField.setRequired(true);
            beanNameField.setWidth(100, Unit.PERCENTAGE);
            beanNameField.setValue(Strings.nullToEmpty(((CustomStore) dataStore).getBeanName()));
            layout1.addComponent(beanNameField, 1, 0);

            layout.addComponent(layout1);
        }
    }

    @Override
    protected void commit() {
        try {
            // A failed name check shows the message and returns, so the dialog stays open and the
            // store is unchanged.
            nameField.validate();
        } catch (Validator.InvalidValueException ex) {
            app.showError(ex.getMessage());
            return;
        }

        // Fields are written only after validation. A relational store reads jndiNameField and
        // dbPropertiesEditor, and a custom store reads beanNameField, matching what buildDetails
        // built for the current type.
        dataStore.setName(nameField.getValue());

        if (dataStore instanceof RdbmsStore) {
            ((RdbmsStore) dataStore).setDataSourceJndiName(jndiNameField.getValue());
            ((RdbmsStore) dataStore).setDbProperties(dbPropertiesEditor.buildDbProperties());
        } else if (dataStore instanceof CustomStore) {
            ((CustomStore) dataStore).setBeanName(beanNameField.getValue());
        }
        // The listener gets the same object that a type change put into dataStores, when the store
        // was listed.
        if (listener != null)
            listener.afterCommit(dataStore);
        close();
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {

    }
}
