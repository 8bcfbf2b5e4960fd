/*
 * Dialog for creating a new data store or editing an existing one. A store is either an RdbmsStore
 * (JNDI or application provider plus database properties) or a CustomStore (bean name). The
 * constructors set up the store, the other store names and the database editor before init().
 * init() builds the form and fills it from the store. Typing a name fills the JNDI name and can
 * update the database name. OK validates, stops a running project if needed, then writes the form
 * back into the store, replacing it if the type changed.
 */
package com.telsaria.studio.intellij.ui.pm.datastore;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.CustomStore;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.util.PlatformVersion;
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
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AdditionalDataStoreEditorDialog extends CubaDialogWrapper {

    /**
     * With matches() the whole name must be one or more letters, digits or underscores.
     */
    private final static Pattern DATA_STORE_NAME_PATTERN = Pattern.compile("\\w+");

    private final StudioProject studioProject;
    private final ProjectControl projectControl;

    /**
     * Other stores' names in upper case, so doValidate can compare without case.
     */
    private final Set<String> usedDataStoreNames;

    private DataStore dataStore;

    DbPropertiesEditor dbComponents;

    JTextField storeNameField;
    private JComboBox<String> storeTypeField;
    private JLabel jndiNameLab;
    JTextField jndiNameField;
    private JTextField beanNameField;
    private DataStoreProviderPanel dataStoreProviderPanel;

    private boolean isNew;

    /**
     * Set by every edit of the name field and cleared by updateDbName, so the database name is
     * synced only after a real edit.
     */
    boolean storeNameChanged;

    public AdditionalDataStoreEditorDialog(@NotNull Project project) {
        super(project);
        studioProject = StudioProject.getInstance(project);
        projectControl = ProjectControl.getInstance(project);

        // A new store starts as PostgreSQL, with the application provider on platform 7.2+ and
        // otherwise a JNDI provider with an empty name.
        dataStore = new RdbmsStore(studioProject, DbType.POSTGRES, PlatformVersion.platform_7_2_plus(project) ? DataStoreProviderId.Application.INSTANCE : new DataStoreProviderId.JNDI(""));
        usedDataStoreNames = StreamEx.of(studioProject.getDataStores())
                .map(store -> store.getName().toUpperCase())
                .toImmutableSet();
        dbComponents = new DbPropertiesEditor(project, studioProject, null, true, false);
        isNew = true;

        // Must exist before init(), because getRdbmsLayout adds this panel while the form is
        // built.
        dataStoreProviderPanel = new DataStoreProviderPanel(getInitialProvider());
        init();
    }

    public AdditionalDataStoreEditorDialog(@NotNull Project project,
                                           @NotNull DataStore dataStore) {
        super(project);
        studioProject = StudioProject.getInstance(project);
        projectControl = ProjectControl.getInstance(project);

        this.dataStore = dataStore;

        // The edited store's own name is left out, so saving it under its current name passes
        // validation.
        usedDataStoreNames = StreamEx.of(studioProject.getDataStores())
                .filter(store -> !store.getName().equals(dataStore.getName()))
                .map(store -> store.getName().toUpperCase())
                .toImmutableSet();

        // A custom store has no database properties, so the editor gets null.
        DbProperties properties = dataStore instanceof RdbmsStore ? ((RdbmsStore) dataStore).getDbProperties() : null;
        dbComponents = new DbPropertiesEditor(project, studioProject, properties, true, false);
        isNew = false;

        dataStoreProviderPanel = new DataStoreProviderPanel(getInitialProvider());
        init();
    }

    @Nullable
    @Override
    protected String getStudioHelpId() {
        return "#data_stores";
    }

    private DataStoreProviderId getInitialProvider() {
        return dataStore instanceof RdbmsStore
                ? ((RdbmsStore) dataStore).getProvider()
                : DataStoreProviderId.Unknown.INSTANCE;
    }

    @Override
    protected void init() {
        super.init();

        // setValues uses the fields assigned in createCenterPanel, so it must run after
        // super.init().
        setValues();

        setTitle(PmResourceBundle.message("DataStoreEditor.caption"));

        // Shows or hides the JNDI row for the loaded provider; for a custom store the row keeps
        // its default visibility.
        if (dataStore instanceof RdbmsStore) {
            setProviderType(((RdbmsStore) dataStore).getProvider() instanceof DataStoreProviderId.Application
                    ? Type.Application
                    : Type.JNDI);
        }

        // From here on, each provider change in the panel shows or hides the JNDI row.
        dataStoreProviderPanel.setListener(e -> {
            setProviderType(dataStoreProviderPanel.getType());
        });
    }

    private void setProviderType(Type type) {
        jndiNameField.setVisible(type == Type.JNDI);
        jndiNameLab.setVisible(type == Type.JNDI);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));
        panel.setPreferredSize(new Dimension(600, -1));

        panel.add(new JBLabel(PmResourceBundle.message("DataStoreEditor.name")));
        storeNameField = new JBTextField();

        storeNameField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                String text = storeNameField.getText();
                if (!Strings.isNullOrEmpty(text)) {
                    // The JNDI name is derived from the store name, e.g. "reports" gives
                    // "jdbc/reports"; clearing the name leaves the last value.
                    jndiNameField.setText("jdbc/" + text);
                }

                // For an in-memory HSQL database the database name follows the store name on every
                // keystroke, not only on focus loss.
                if (dbComponents.createDbProperties().getType() == DbType.HSQL_INMEMORY) {
                    dbComponents.setDbName(text);
                }

                storeNameChanged = true;
            }
        });

        storeNameField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                updateDbName();
            }
        });

        // Pressing Enter syncs the database name just as leaving the field does.
        storeNameField.addActionListener(e -> updateDbName());

        panel.add(storeNameField, new CC().growX().width("100%"));

        panel.add(new JBLabel(PmResourceBundle.message("DataStoreEditor.type")));
        storeTypeField = new ComboBox<>();
        storeTypeField.addItem("RdbmsStore");
        storeTypeField.addItem("Custom");
        panel.add(storeTypeField, new CC().wrap());
        // An existing store's type can't be changed, only a new store's.
        storeTypeField.setEnabled(isNew);

        JPanel cards = new JBPanel<>(new CardLayout());

        JPanel rdbmsLayout = getRdbmsLayout();
        JPanel customLayout = getCustomLayout();

        cards.add(rdbmsLayout, "RdbmsStore");
        cards.add(customLayout, "Custom");

        panel.add(cards, new CC().spanX().growX().width("100%"));

        // The combo items match the card names, so the selected item names the card to show. Swing
        // sends a deselect event before the select event, so the new card wins.
        storeTypeField.addItemListener(e -> {
            CardLayout cl = (CardLayout) (cards.getLayout());
            cl.show(cards, (String) e.getItem());
        });

        return panel;
    }

    private JPanel getRdbmsLayout() {
        // Hide mode 3 keeps hidden components out of the layout, so a hidden JNDI row takes no
        // space.
        JPanel panel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px").hideMode(3)));

        // The provider choice is offered only on platform 7.2+.
        if (PlatformVersion.platform_7_2_plus(project)) {
            panel.add(dataStoreProviderPanel, new CC().wrap().growX().width("100%").span(2));
        }

        jndiNameLab = new JBLabel(PmResourceBundle.message("DataStoreEditor.jndiName"));
        panel.add(jndiNameLab);
        jndiNameField = new JBTextField();
        // Read-only because its value comes from the store name listener.
        jndiNameField.setEditable(false);
        panel.add(jndiNameField, new CC().wrap().growX().width("100%"));

        JPanel mainPanel = dbComponents.getMainPanel();
        mainPanel.setBorder(IdeBorderFactory.createTitledBorder("Database properties", false, JBUI.insetsTop(JBUI.scale(4))));
        panel.add(mainPanel, new CC().spanX().growX().width("100%"));

        return panel;
    }

    private JPanel getCustomLayout() {
        JPanel panel = new JBPanel<JBPanel>(new StudioMigLayout(new LC().insets("0px")));

        panel.add(new JBLabel(PmResourceBundle.message("DataStoreEditor.beanName")));
        beanNameField = new JBTextField();
        panel.add(beanNameField, new CC().growX().width("100%"));

        return panel;
    }

    final void updateDbName() {
        String text = storeNameField.getText();
        // Copies the name only after an edit and only if the database name is empty or equals the
        // project namespace. With namespace "sample" and database name "sample", typing "reports"
        // makes it "reports", while a custom name like "mydb" is kept.
        if (storeNameChanged && dbComponents != null &&
                (Strings.isNullOrEmpty(dbComponents.getDbName()) ||
                        studioProject.getNamespace().equals(dbComponents.getDbName()))) {
            dbComponents.setDbName(text);
        }
        // Cleared so a later focus loss without typing doesn't overwrite the database name again.
        storeNameChanged = false;
    }

    private void setValues() {
        // This setText runs the name listener, which fills jndiNameField with "jdbc/<name>"; a
        // JNDI store's own name below then overwrites it.
        storeNameField.setText(dataStore.getName());
        storeTypeField.setSelectedItem(dataStore.getType());
        if (dataStore instanceof RdbmsStore) {
            dataStoreProviderPanel.setTypeFromProviderId(((RdbmsStore) dataStore).getProvider());

            if (((RdbmsStore) dataStore).getProvider() instanceof DataStoreProviderId.JNDI) {
                jndiNameField.setText(((RdbmsStore) dataStore).getDataSourceJndiName());
            }
            // Loads the stored properties into the editor, replacing the values given to its
            // constructor.
            dbComponents.setValues(((RdbmsStore) dataStore).getDbProperties());
        } else {
            // Any store that isn't an RdbmsStore is cast to CustomStore here.
            beanNameField.setText(((CustomStore) dataStore).getBeanName());
        }
    }

    @Override
    protected void doOKAction() {
        if (!getOKAction().isEnabled())
            return;

        // With nothing changed the dialog closes with the cancel code, so the caller sees no edit.
        if (!dataStoreIsChanged()) {
            close(CANCEL_EXIT_CODE);
            return;
        }

        // Database settings can't change while the project runs. If the user cancels, the dialog
        // stays open.
        if (projectIsRunning()) {
            int status = Messages.showOkCancelDialog(PmResourceBundle.message("ProjectPropertiesPage.databaseSettingsChanged"),
                    AppResourceBundle.message("ConfirmDialog.title"),
                    CommonBundle.getContinueButtonText(),
                    CommonBundle.getCancelButtonText(),
                    Messages.getInformationIcon());

            if (status != Messages.OK)
                return;

            //noinspection UnresolvedPluginConfigReference
            CubaActionUtil.tryToExecuteAction("stop",
                    getClass().getSimpleName(),
                    false);

            // Polls every 500 ms in a cancellable progress task until the project stops.
            // Cancelling or an interrupt makes the result false.
            boolean ok = ProgressManager.getInstance().run(new Task.WithResult<Boolean, RuntimeException>(project,
                    StringUtil.capitalize(AppResourceBundle.message("CubaProcessHandler.sentShutdownSignal")),
                    true) {
                @Override
                protected Boolean compute(@NotNull ProgressIndicator indicator) {
                    try {
                        while (projectIsRunning()) {
                            if (indicator.isCanceled())
                                return false;

                            Thread.sleep(500);
                        }
                    } catch (InterruptedException e) {
                        return false;
                    }

                    return true;
                }
            });

            // The project didn't stop, so a warning with localhost and the Tomcat port is shown
            // and the dialog closes with the cancel code, dropping the edits.
            if (!ok) {
                Messages.showWarningDialog(
                        PmResourceBundle.message("ProjectPropertiesPage.stopTomcatError",
                                "localhost", studioProject.getTomcatPort()),
                        IdeBundle.message("title.warning")
                );

                close(CANCEL_EXIT_CODE);
                return;
            }
        }

        // A changed type replaces the store with a fresh object of the new type; the old object
        // keeps its values. A new RdbmsStore starts as PostgreSQL with the provider from the
        // panel.
        if (!(dataStore instanceof CustomStore) && "Custom".equals(storeTypeField.getSelectedItem())) {
            dataStore = new CustomStore();
        } else if (!(dataStore instanceof RdbmsStore) && "RdbmsStore".equals(storeTypeField.getSelectedItem())) {
            dataStore = new RdbmsStore(studioProject, DbType.POSTGRES, createProvider());
        }

        // The name is stored as typed; doValidate has already rejected names with spaces.
        dataStore.setName(storeNameField.getText());
        if (dataStore instanceof RdbmsStore) {
            // Applies a database name sync still pending when OK is pressed without leaving the
            // name field, before the properties are read.
            updateDbName();

            ((RdbmsStore) dataStore).setProvider(createProvider());
            ((RdbmsStore) dataStore).setDbProperties(dbComponents.createDbProperties());

        } else if (dataStore instanceof CustomStore) {
            ((CustomStore) dataStore).setBeanName(beanNameField.getText());
        }

        // The caller reads the result through getDataStore.
        close(OK_EXIT_CODE);
    }

    private DataStoreProviderId createProvider() {
        // Each provider type other than the two below reaches the exception.
        Type type = dataStoreProviderPanel.getType();
        switch (type) {
            case JNDI:
                return new DataStoreProviderId.JNDI(jndiNameField.getText());
            case Application:
                return DataStoreProviderId.Application.INSTANCE;
        }

        throw new IllegalArgumentException("Unknown type " + type.name());
    }

    private boolean dataStoreIsChanged() {
        // The name is compared after trimming, so "reports " against a stored "reports" counts as
        // unchanged. Any of the four checks is enough to count as changed.
        return !dataStore.getName().equals(storeNameField.getText().trim()) ||
                !dataStore.getType().equals(storeTypeField.getSelectedItem()) ||
                dataStoreProviderPanel.isModified() ||
                dbComponents.areDatabaseSettingsChanged();
    }

    final boolean projectIsRunning() {
        // Either a running IDE run configuration or a project run by ProjectControl counts as
        // running.
        return CubaRunConfigurationHelper.isRunning(project) || projectControl.isRunning();
    }

    @NotNull
    public DataStore getDataStore() {
        return dataStore;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        String text = storeNameField.getText();
        // An empty name gets its own message, before the pattern check.
        if (Strings.isNullOrEmpty(text)) {
            return new ValidationInfo(PmResourceBundle.message("DataStoreEditor.nameEmpty"), storeNameField);
        }

        // The name must be word characters only, so spaces or hyphens fail. It must not be
        // "_MAIN_" or the project name. It must not clash with these or with another store,
        // ignoring case, so "Reports" fails when "reports" exists.
        boolean isCorrectName = DATA_STORE_NAME_PATTERN.matcher(text).matches() &&
                !text.equalsIgnoreCase("_MAIN_") &&
                !text.equalsIgnoreCase(project.getName()) &&
                !usedDataStoreNames.contains(text.toUpperCase());
        if (!isCorrectName) {
            return new ValidationInfo(PmResourceBundle.message("DataStoreEditor.nameError"), storeNameField);
        }

        // Null tells the dialog framework that the input is valid.
        return null;
    }
}
