/*
 * Modal dialog that creates or edits one data store of a Studio project: either an RDBMS store,
 * whose database settings come from a DbComponents panel, or a custom store identified by a bean
 * name. The constructor picks the store, using a new Postgres RdbmsStore when none is given. init
 * then builds the panels and copies the store's values into them. Typing a store name drives the
 * JNDI name and sometimes the database name. OK stops a running project after confirmation and
 * writes the field values back into the store, which callers read with getDataStore.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.CustomStore;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationHelper;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.CommonBundle;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataStoreEditor extends CubaDialogWrapper {

    Project project;

    private StudioProject studioProject;

    /**
     * The project's other stores, used for the uniqueness check. The store being edited is left
     * out by exact name match, so keeping its own name is allowed.
     */
    private List<DataStore> actualDataStores;

    /**
     * Never null: when the caller passes none, the constructor creates a Postgres RdbmsStore.
     * doOKAction may replace it with a new instance if the type was switched.
     */
    @NotNull
    private DataStore dataStore;

    DbComponents dbComponents;

    JTextField storeNameField;
    private JComboBox<String> storeTypeField;
    JTextField jndiNameField;
    private JTextField beanNameField;

    private boolean isNew;

    /**
     * Set by every edit of the name field, including the setText in setValues, and cleared by
     * updateDbName. It lets focus loss or Enter copy the name to the database name once per
     * change.
     */
    boolean storeNameChanged;

    public DataStoreEditor(Project project, StudioProject studioProject,
                           @Nullable DataStore dataStore) {
        super(project);
        this.project = project;
        this.studioProject = studioProject;
        List<DataStore> dataStores = studioProject.getDataStores();

        this.actualDataStores = dataStore == null ?
                dataStores : dataStores.stream()
                .filter(store -> !Objects.equals(dataStore.getName(), store.getName()))
                .collect(Collectors.toList());
        this.dataStore = dataStore == null ?
                new RdbmsStore(studioProject, DbType.POSTGRES) : dataStore;
        // Created before init because init and createCenterPanel both use it.
        dbComponents = new DbComponents(true);

        // Only a new store may change type; the type combo box is enabled from this flag.
        isNew = dataStore == null;

        init();
    }

    protected String getStudioHelpId() {
        return "#data_stores";
    }

    /**
     * Order matters. The DB components are initialised before super.init builds the center panel
     * that embeds them, and setValues runs afterwards, once the fields exist.
     */
    protected void init() {
        dbComponents.init(project);
        
        super.init();

        setValues();

        setTitle(PmResourceBundle.message("DataStoreEditor.caption"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel layout = new JBPanel(new StudioMigLayout(new LC().insets("0px")));
        layout.setPreferredSize(new Dimension(600, -1));

        layout.add(new JBLabel(PmResourceBundle.message("DataStoreEditor.name")));
        storeNameField = new JBTextField();
        // Each change rewrites the read-only JNDI name as jdbc/ plus the name, so orders gives
        // jdbc/orders. An empty name keeps the old JNDI text. For an in-memory HSQL database the
        // database name follows every keystroke.
        storeNameField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                String storeName = storeNameField.getText();
                if (!Strings.isNullOrEmpty(storeName)) {
                    jndiNameField.setText("jdbc/" + storeName);
                }
                if (dbComponents.createDbProperties().getType() == DbType.HSQL_INMEMORY) {
                    dbComponents.setDbName(storeName);
                }
                storeNameChanged = true;
            }
        });

        // Focus loss and Enter both commit a pending name change to the database name.
        storeNameField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                updateDbName();
            }
        });
        storeNameField.addActionListener(event -> {
            updateDbName();
        });

        layout.add(storeNameField, new CC().growX().width("100%"));

        layout.add(new JBLabel(PmResourceBundle.message("DataStoreEditor.type")));
        storeTypeField = new ComboBox<>();
        storeTypeField.addItem("RdbmsStore");
        storeTypeField.addItem("Custom");
        layout.add(storeTypeField, new CC().wrap());
        // An existing store keeps its type; only new stores can switch between the two cards.
        storeTypeField.setEnabled(isNew);

        JPanel dataStorePanel = new JBPanel(new CardLayout());

        JPanel rdbmsLayout = getRdbmsLayout();
        JPanel customLayout = getCustomLayout();

        // Card names equal the combo box items, so the item listener can show a card by the
        // selected string.
        dataStorePanel.add(rdbmsLayout, "RdbmsStore");
        dataStorePanel.add(customLayout, "Custom");
        layout.add(dataStorePanel, new CC().spanX().growX().width("100%"));

        storeTypeField.addItemListener(event -> {
            String selectedItem = ((String) event.getItem());
            ((CardLayout) dataStorePanel.getLayout()).show(dataStorePanel, selectedItem);
        });

        return layout;
    }

    private JPanel getRdbmsLayout() {
        JPanel rdbmsLayout = new JBPanel(new StudioMigLayout(new LC().insets("0px")));

        rdbmsLayout.add(new JBLabel(PmResourceBundle.message("DataStoreEditor.jndiName")));
        jndiNameField = new JBTextField();
        // Not editable: its value comes only from the name listener or from the stored store.
        jndiNameField.setEditable(false);
        rdbmsLayout.add(jndiNameField, new CC().wrap().growX().width("100%"));
        rdbmsLayout.add(dbComponents.getMainPanel(), new CC().spanX().growX().width("100%"));

        return rdbmsLayout;
    }

    private JPanel getCustomLayout() {
        JPanel customLayout = new JBPanel(new StudioMigLayout(new LC().insets("0px")));

        customLayout.add(new JBLabel(PmResourceBundle.message("DataStoreEditor.beanName")));
        beanNameField = new JBTextField();
        customLayout.add(beanNameField, new CC().growX().width("100%"));

        return customLayout;
    }

    /**
     * Copies the store name to the database name only after a name change, and only when the
     * database name is empty or still equals the project namespace, so a database name the user
     * typed is kept. Example: with namespace demo and database name demo, renaming the store to
     * orders gives database name orders. The flag is cleared either way.
     */
    final void updateDbName() {
        String dsName = storeNameField.getText();

        if (storeNameChanged && dbComponents != null) {
            if (Strings.isNullOrEmpty(dbComponents.getDbName()) ||
                    studioProject.getNamespace().equals(dbComponents.getDbName())) {
                dbComponents.setDbName(dsName);
            }
        }
        storeNameChanged = false;
    }

    /**
     * Any store that is not an RdbmsStore is cast to CustomStore, so only these two kinds are
     * handled.
     */
    private void setValues() {
        storeNameField.setText(dataStore.getName());
        // Selects by the store's type string, which has to match one of the two combo box items to
        // change the selection.
        storeTypeField.setSelectedItem(dataStore.getType());
        if (dataStore instanceof RdbmsStore) {
            jndiNameField.setText(((RdbmsStore) dataStore).getDataSourceJndiName());
            dbComponents.setValues(((RdbmsStore) dataStore).getDbProperties());
        } else {
            beanNameField.setText(((CustomStore) dataStore).getBeanName());
        }
    }

    @Override
    protected void doOKAction() {
        if (!isOKActionEnabled()) {
            return;
        }

        // Closing unchanged uses the cancel code, so callers see an untouched dialog as cancelled.
        if (!dataStoreIsChanged()) {
            close(CANCEL_EXIT_CODE);
            return;
        }

        // Database settings are not applied under a running project. The user must confirm, then
        // the stop action fires and a cancellable progress task polls every 500 ms until the
        // project is down.
        if (isRunning(project)) {
            if (Messages.showOkCancelDialog(PmResourceBundle.message("ProjectPropertiesPage.databaseSettingsChanged"),
                    AppResourceBundle.message("ConfirmDialog.title"),
                    CommonBundle.getContinueButtonText(),
                    CommonBundle.getCancelButtonText(),
                    Messages.getInformationIcon()) != Messages.OK) {
                return;
            }

            CubaActionUtil.tryToExecuteAction("stop", this.getClass().getSimpleName(), false);

            if (!ProgressManager.getInstance().run(new Task.WithResult<Boolean, RuntimeException>(project,
                    StringUtil.capitalize(AppResourceBundle.message("CubaProcessHandler.sentShutdownSignal")), true) {
                @Override
                protected Boolean compute(@NotNull ProgressIndicator indicator) {
                    try {
                        while (isRunning(project)) {
                            // Cancelling the progress or an interrupt yields false, which shows
                            // the warning with the Tomcat port and closes without saving.
                            if (indicator.isCanceled()) {
                                return false;
                            }
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException e) {
                        return false;
                    }
                    return true;
                }
            })) {
                Messages.showWarningDialog(PmResourceBundle.message("ProjectPropertiesPage.stopTomcatError",
                        "localhost", studioProject.getTomcatPort()), IdeBundle.message("title.warning"));
                close(CANCEL_EXIT_CODE);
                return;
            }
        }

        // A type switch replaces the store with a fresh instance of the chosen kind; otherwise the
        // passed-in store is updated in place.
        if (!(dataStore instanceof CustomStore) && "Custom".equals(storeTypeField.getSelectedItem())) {
            dataStore = new CustomStore();
        }
        if (!(dataStore instanceof RdbmsStore) && "RdbmsStore".equals(storeTypeField.getSelectedItem())) {
            dataStore = new RdbmsStore(studioProject, DbType.POSTGRES);
        }
        dataStore.setName(storeNameField.getText());
        if (dataStore instanceof RdbmsStore) {
            // Flushes a pending name change into the database name before the properties are read
            // from the panel.
            updateDbName();
            ((RdbmsStore) dataStore).setDataSourceJndiName(jndiNameField.getText());
            ((RdbmsStore) dataStore).setDbProperties(dbComponents.createDbProperties());
        } else if (dataStore instanceof CustomStore) {
            ((CustomStore) dataStore).setBeanName(beanNameField.getText());
        }
        close(OK_EXIT_CODE);
    }

    /**
     * Compares the name, the type, the bean name of a custom store and the database settings.
     */
    private boolean dataStoreIsChanged() {
        // Database settings are compared for every store type. nullToEmpty makes a null bean name
        // equal an empty field.
        return !dataStore.getName().equals(storeNameField.getText())
                || !dataStore.getType().equals(storeTypeField.getSelectedItem())
                || (dataStore instanceof CustomStore
                    && !Strings.nullToEmpty(((CustomStore) dataStore).getBeanName()).equals(beanNameField.getText()))
                || dbComponents.areDatabaseSettingsChanged();
    }

    /**
     * True if either an IDE run configuration or the project control reports the project as
     * running.
     */
    final boolean isRunning(Project project) {
        return CubaRunConfigurationHelper.isRunning(project)
                || ProjectControl.getInstance(project).isRunning();
    }

    /**
     * Meaningful after OK: it is the edited store, or a new instance if the type changed.
     */
    @NotNull
    public DataStore getDataStore() {
        return dataStore;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        String storeName = storeNameField.getText();
        if (Strings.isNullOrEmpty(storeName)) {
            return new ValidationInfo(PmResourceBundle.message("DataStoreEditor.nameEmpty"), storeNameField);
        }
        // The name must be word characters only (letters, digits, underscore). It must not be
        // "_MAIN_" or the project name, and must be unique among the other stores, all ignoring
        // case, so "Orders" clashes with an existing "orders".
        boolean valid = Pattern.compile("\\w+").matcher(storeName).matches()
                        && !storeName.equalsIgnoreCase("_MAIN_") && !storeName.equalsIgnoreCase(project.getName())
                        && uniqueDsName(storeName);

        if (!valid) {
            return new ValidationInfo(PmResourceBundle.message("DataStoreEditor.nameError"), storeNameField);
        }
        return null;
    }

    /**
     * Case-insensitive linear scan over the other stores only.
     */
    private boolean uniqueDsName(String storeName) {
        for (DataStore dataStore : actualDataStores) {
            if (StringUtils.equalsIgnoreCase(storeName, dataStore.getName())) {
                return false;
            }
        }
        return true;
    }
}
