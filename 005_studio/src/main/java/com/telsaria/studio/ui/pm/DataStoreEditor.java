/*
 * Dialog that creates or edits one data store of a project. The top row holds a name field and a
 * type combo; below it, a settings area is rebuilt for the store's current class: a JNDI name plus
 * database components for an RDBMS store, or a bean name for a custom store. Name edits flow on
 * into the read-only JNDI name and, in some cases, into the database name. Commit validates the
 * name against reserved names and the other stores in actualDataStores, copies the shown values
 * into dataStore, passes it to the CommitListener and closes. init() uses contentLayout and
 * bottomLayout, so initContentLayout must have stored them before the constructor calls init().
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CustomStore;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.StudioTextField;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.validator.AbstractStringValidator;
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
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DataStoreEditor extends AbstractEditor implements Property.ValueChangeListener {

    /**
     * The store being edited, never null after construction. A type change replaces it with a new
     * instance, and the listeners and commit read this field each time rather than keeping an
     * earlier copy.
     */
    public DataStore dataStore;
    public Project project;
    private Console console;

    private VerticalLayout settingsLayout;
    private ComboBox storeTypeField;
    private VerticalLayout contentLayout;
    private HorizontalLayout bottomLayout;

    private DbComponents dbComponents;
    private Messages msg;
    /**
     * The caller's list of stores. The name uniqueness check reads it, and a type change writes
     * the new instance back into it.
     */
    public List<DataStore> actualDataStores;
    /**
     * May be null; commit then only closes the dialog.
     */
    private CommitListener commitListener;
    private TextField storeNameField;
    private StudioTextField jndiNameField;
    private TextField beanNameField;

    public DataStoreEditor(@Nullable DataStore dataStore, Project project, Console console, App app, Messages msg, List<DataStore> actualDataStores, CommitListener commitListener) {
        super(app, msg.get("DataStoreEditor.caption"));
        this.msg = msg;
        this.actualDataStores = actualDataStores;
        this.commitListener = commitListener;
        // With no store given, editing starts from a new RDBMS store for PostgreSQL.
        this.dataStore = dataStore == null ? new RdbmsStore(project, DbType.POSTGRES) : dataStore;
        this.project = project;
        this.console = console;

        this.setWidth(600, Sizeable.Unit.PIXELS);
        this.setHeight(440, Sizeable.Unit.PIXELS);

        init();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        this.contentLayout = contentLayout;
        this.bottomLayout = bottomLayout;
    }

    private void init() {
        HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        topLayout.setSpacing(true);
        topLayout.setMargin(true);

        // A store that some entity already refers to (matched with equals) keeps its name and
        // type: both fields are made read-only below.
        boolean entitiesExist = project.getEntities().stream()
                .anyMatch(e -> dataStore.equals(e.getDataStore()));

        Label storeNameLab = new Label(msg.get("DataStoreEditor.name"));
        storeNameLab.setWidthUndefined();

        storeNameField = new TextField();
        storeNameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        storeNameField.setValue(dataStore.getName());
        storeNameField.addValidator(new DataStoreNameValidator(msg));
        // The intersection cast makes the lambda Serializable as well as a listener. The JNDI
        // field is read-only, so it is unlocked for the write and locked again. It is null while
        // custom store settings are shown.
        storeNameField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            if (jndiNameField != null) {
                jndiNameField.setReadOnly(false);
                jndiNameField.setValue("jdbc/" + event.getProperty().getValue());
                jndiNameField.setReadOnly(true);
            }

            // The database name follows the store name only while it is empty or still equal to
            // the project namespace. With namespace "app" and database name "app", renaming the
            // store to "sales" sets the database name to "sales". A second rename then finds
            // "sales", not "app", and leaves it alone.
            if (dbComponents != null &&
                    (Strings.isNullOrEmpty(dbComponents.getDbName()) ||
                            project.getNamespace().equals(dbComponents.getDbName()))) {
                dbComponents.setDbName((String) event.getProperty().getValue());
            }
        });
        if (entitiesExist) {
            storeNameField.setReadOnly(true);
        }

        Label storeTypeLab = new Label(msg.get("DataStoreEditor.type"));
        storeTypeLab.setWidthUndefined();
        storeTypeField = new ComboBox();
        storeTypeField.addItem("RdbmsStore");
        storeTypeField.addItem("Custom");
        storeTypeField.setValue(dataStore.getType());
        // A type change replaces dataStore with a fresh instance, dropping the old type's
        // settings. The new one takes the old one's place in actualDataStores only if the old one
        // was found there, so the uniqueness check and the row order stay in step. Settings are
        // then rebuilt with the DBMS warning on.
        storeTypeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            // The position of the store being replaced, taken before dataStore is reassigned
            // below.
            int index = actualDataStores.indexOf(dataStore);
            String storeType = (String) event.getProperty().getValue();
            dataStore = DataStore.create(storeType, project, DbType.POSTGRES);
            if (index >= 0) {
                actualDataStores.set(index, dataStore);
            }
            initSettingsLayout(settingsLayout, true);

            // The type test comes first, so jndiNameField, which is null after a switch to Custom,
            // is read only for an RDBMS store. When the rebuilt JNDI field is blank, it is filled
            // as "jdbc/" plus the current store name, provided that name is not blank.
            if ("RdbmsStore".equals(storeType)
                    && StringUtils.isBlank(jndiNameField.getValue())
                    && StringUtils.isNotBlank(storeNameField.getValue())) {
                String storeName = storeNameField.getValue();
                jndiNameField.setValueIgnoreReadOnly("jdbc/" + storeName);
            }
        });
        storeTypeField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        if (entitiesExist) {
            storeTypeField.setReadOnly(true);
        }

        topLayout.addComponent(storeNameLab);
        topLayout.setComponentAlignment(storeNameLab, Alignment.MIDDLE_LEFT);
        topLayout.addComponent(storeNameField);
        topLayout.setExpandRatio(storeNameField, 1f);

        topLayout.addComponent(storeTypeLab);
        topLayout.setComponentAlignment(storeTypeLab, Alignment.MIDDLE_LEFT);
        topLayout.addComponent(storeTypeField);
        topLayout.setExpandRatio(storeTypeField, 1f);

        contentLayout.addComponent(topLayout);

        // The settings area sits between the top row and the buttons and takes all spare height.
        settingsLayout = new VerticalLayout();
        contentLayout.addComponent(settingsLayout);
        contentLayout.setExpandRatio(settingsLayout, 1f);
        contentLayout.addComponent(bottomLayout);

        // The first build shows no DBMS warning; only a later type change passes true.
        initSettingsLayout(settingsLayout, false);
    }

    /**
     * Clears the area and builds the fields for dataStore's class. jndiNameField and dbComponents
     * are reset to null first so the name listener can tell that no RDBMS settings are shown. A
     * store of any other class gets an empty area.
     */
    private void initSettingsLayout(VerticalLayout settingsLayout, boolean showDbmsWarning) {
        settingsLayout.removeAllComponents();

        jndiNameField = null;
        dbComponents = null;

        if (dataStore instanceof RdbmsStore) {
            // Row 0 holds the JNDI name, and DbComponents fill rows from 1 on (create(grid, 1)).
            // Rows it leaves empty are hidden, and column 1 takes the spare width.
            GridLayout grid = new GridLayout(2, 7);
            grid.setHideEmptyRowsAndColumns(true);
            grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
            grid.setMargin(true);
            grid.setSpacing(true);
            grid.setColumnExpandRatio(1, 1f);

            Label jndiNameLab = new Label(msg.get("DataStoreEditor.jndiName"));
            jndiNameLab.setWidthUndefined();
            grid.addComponent(jndiNameLab, 0, 0);
            grid.setComponentAlignment(jndiNameLab, Alignment.MIDDLE_LEFT);

            jndiNameField = new StudioTextField();
            jndiNameField.setImmediate(true);
            jndiNameField.setRequired(true);
            jndiNameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
            jndiNameField.setValue(Strings.nullToEmpty(((RdbmsStore) dataStore).getDataSourceJndiName()));
            // Read-only because its value comes from the store name; only the listeners above
            // change it.
            jndiNameField.setReadOnly(true);
            grid.addComponent(jndiNameField, 1, 0);

            dbComponents = new DbComponents(project, app, msg, console, this, true);

            dbComponents.create(grid, 1);

            DbProperties dbProperties = ((RdbmsStore) dataStore).getDbProperties();
            // The fields start from the store's saved database properties; a new instance from a
            // type change brings its own defaults.
            dbComponents.setValues(dbProperties, showDbmsWarning);

            settingsLayout.addComponent(grid);
        } else if (dataStore instanceof CustomStore) {
            GridLayout grid = new GridLayout(2, 1);
            grid.setHideEmptyRowsAndColumns(true);
            grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
            grid.setMargin(true);
            grid.setSpacing(true);
            grid.setColumnExpandRatio(1, 1f);

            Label beanNameLab = new Label(msg.get("DataStoreEditor.beanName"));
            beanNameLab.setWidthUndefined();
            grid.addComponent(beanNameLab, 0, 0);
            grid.setComponentAlignment(beanNameLab, Alignment.MIDDLE_LEFT);

            beanNameField = new TextField();
            beanNameField.setImmediate(true);
            beanNameField.setRequired(true);
            beanNameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
            beanNameField.setValue(Strings.nullToEmpty(((CustomStore) dataStore).getBeanName()));
            grid.addComponent(beanNameField, 1, 0);

            settingsLayout.addComponent(grid);
        }
    }

    @Override
    protected void commit() {
        try {
            // Only the name is validated. On failure the validator's message is shown, dataStore
            // is left untouched and the dialog stays open.
            storeNameField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(e.getMessage());
            return;
        }

        // Values are copied into whichever class dataStore has now. The settings area was built
        // for that same class, so the matching fields exist.
        dataStore.setName(storeNameField.getValue());
        if (dataStore instanceof RdbmsStore) {
            ((RdbmsStore) dataStore).setDataSourceJndiName(jndiNameField.getValue());
            ((RdbmsStore) dataStore).setDbProperties(dbComponents.createDbProperties());
        } else if (dataStore instanceof CustomStore) {
            ((CustomStore) dataStore).setBeanName(beanNameField.getValue());
        }

        if (commitListener != null) {
            commitListener.afterCommit(dataStore);
        }
        close();
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {

    }

    public interface CommitListener {
        void afterCommit(DataStore newDataStore);
    }

    /**
     * An inner class, so it reads the editor's project, actualDataStores and current dataStore
     * when a value is checked.
     */
    public class DataStoreNameValidator extends AbstractStringValidator {

        /**
         * \w+ accepts one or more ASCII letters, digits or underscores.
         */
        public final Pattern PATTERN = Pattern.compile("\\w+");

        public DataStoreNameValidator(Messages msg) {
            super(msg.get("DataStoreEditor.nameError"));
        }

        @Override
        protected boolean isValidValue(String value) {
            // matches() covers the whole string, so "my-db" fails on the hyphen. "_MAIN_" and the
            // project's own name are reserved, ignoring case as the other store names are.
            return !Strings.isNullOrEmpty(value) &&
                    PATTERN.matcher(value).matches() &&
                    !value.equalsIgnoreCase("_MAIN_") &&
                    !value.equalsIgnoreCase(project.getName()) &&
                    uniqueDsName(value);
        }

        /**
         * Compares ignoring case against every listed store except the one being edited, which is
         * skipped by identity, so keeping the current name passes. With stores "Main" and "Sales"
         * while editing "Sales", "main" fails and "SALES" passes.
         */
        private boolean uniqueDsName(String dsName) {
            for (DataStore actualDataStore : actualDataStores) {
                if (StringUtils.equalsIgnoreCase(dsName, actualDataStore.getName())
                        && dataStore != actualDataStore) {
                    return false;
                }
            }
            return true;
        }
    }
}
