/*
 * Provides the modal dialog that creates a new additional data store or edits an existing one,
 * either a relational store or a custom bean-backed store. The constructors prepare the store, the
 * database properties editor and the provider panel, then `init` builds the UI through
 * `createCenterPanel` and fills it from the store in `setValues`. Listeners keep the JNDI name,
 * the database name, the DDL generation type and the editable state of the database fields in step
 * as the user types. `doValidate` checks the name, and `doOKAction` stops a running project if
 * needed before writing the form back into the store, which callers read through `getDataStore`.
 */
package com.telsaria.studio.intellij.ui.pm.datastore;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.CustomStore;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.HsqlInMemoryType;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.util.ComputeWithProgressBarTask;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationHelper;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.CommonBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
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

import static com.telsaria.studio.backend.msg.PmResourceBundle.message;

public class AdditionalDataStoreEditorDialog extends CubaDialogWrapper {

    /**
     * With `matches()` the whole name must be word characters: "orders_2" passes, while "my-store"
     * and "my store" fail.
     */
    private static final Pattern DATA_STORE_NAME_PATTERN = Pattern.compile("\\w+");
    private final StudioProject studioProject;
    private final ProjectControl projectControl;
    private DataStore dataStore;
    /**
     * Names of the other project stores, upper-cased so the clash check in `doValidate` ignores
     * case.
     */
    private final Set<String> usedDataStoreNames;

    DbPropertiesEditor dbComponents;
    JTextField storeNameField;
    private JComboBox<String> storeTypeField;
    private JLabel jndiNameLab;
    JTextField jndiNameField;
    private JTextField beanNameField;
    private DataStoreProviderPanel dataStoreProviderPanel;
    /**
     * True only for the no-store constructor; it enables the store type combo and the automatic
     * database naming in `updateDbName`.
     */
    private boolean isNew;
    /**
     * Set on every edit of the name field and cleared by `updateDbName`, so the database name is
     * copied only after a real edit.
     */
    boolean storeNameChanged;

    private GenerateDdlPanel generateDdlPanel;

    /**
     * A new store defaults to a PostgreSQL RdbmsStore whose provider is Application on platform
     * 7.2 and later, or JNDI with an empty name before that; the editor and provider panel must
     * exist before `init` because the center panel adds them.
     */
    public AdditionalDataStoreEditorDialog(@NotNull Project project) {
        super(project);

        studioProject = StudioProject.getInstance(project);
        projectControl = ProjectControl.getInstance(project);
        dataStore = new RdbmsStore(studioProject, DbType.POSTGRES, PlatformVersion.platform_7_2_plus(project)
                ? DataStoreProviderId.Application.INSTANCE : new DataStoreProviderId.JNDI(""));
        // A new store has no entry of its own in the project, so every existing name counts as
        // taken.
        usedDataStoreNames = StreamEx.of(studioProject.getDataStores())
                .map(DataStore::getName)
                .map(String::toUpperCase)
                .toImmutableSet();
        dbComponents = new DbPropertiesEditor(project, studioProject, null, true, false);
        dbComponents.addDbTypeListener(type -> dbComponents.setFieldsEditable());
        isNew = true;
        dataStoreProviderPanel = new DataStoreProviderPanel(getInitialProvider());
        init();
    }

    public AdditionalDataStoreEditorDialog(@NotNull Project project, @NotNull DataStore dataStore) {
        super(project);

        studioProject = StudioProject.getInstance(project);
        projectControl = ProjectControl.getInstance(project);
        this.dataStore = dataStore;
        // The edited store's own name is filtered out, so saving it under its current name does
        // not fail validation as a duplicate.
        usedDataStoreNames = StreamEx.of(studioProject.getDataStores())
                .filter(store -> !store.getName().equals(dataStore.getName()))
                .map(DataStore::getName)
                .map(String::toUpperCase)
                .toImmutableSet();
        // A custom store has no database properties, so the editor starts from null.
        DbProperties properties = dataStore instanceof RdbmsStore ? ((RdbmsStore) dataStore).getDbProperties() : null;
        dbComponents = new DbPropertiesEditor(project, studioProject, properties, true, false);
        dbComponents.addDbTypeListener(type -> dbComponents.setFieldsEditable());
        isNew = false;
        dataStoreProviderPanel = new DataStoreProviderPanel(getInitialProvider());
        init();
    }

    /**
     * Help topic id for the dialog's help button.
     */
    @Nullable
    @Override
    protected String getStudioHelpId() {
        return "#data_stores";
    }

    /**
     * Stores that are not RdbmsStore have no provider, so the panel starts from the Unknown
     * provider id.
     */
    private DataStoreProviderId getInitialProvider() {
        return dataStore instanceof RdbmsStore
                ? ((RdbmsStore) dataStore).getProvider()
                : DataStoreProviderId.Unknown.INSTANCE;
    }

    /**
     * `super.init()` builds the panel through `createCenterPanel`, so the fields must exist before
     * `setValues` fills them.
     */
    @Override
    protected void init() {
        super.init();

        setValues();

        setTitle(message("DataStoreEditor.caption"));
        // Only relational stores have a provider, so for a custom store the JNDI row keeps its
        // default visibility.
        if (dataStore instanceof RdbmsStore) {
            setProviderType(((RdbmsStore) dataStore).getProvider() instanceof DataStoreProviderId.Application ? Type.Application : Type.JNDI);
        }

        dataStoreProviderPanel.setListener(e -> setProviderType(dataStoreProviderPanel.getType()));

        // Applies the editable state for the current provider type once, before any selection
        // event arrives.
        updateReadOnlyFields(dataStoreProviderPanel.getType());
        dataStoreProviderPanel.setListener(e -> {
            // A selection change fires a DESELECTED event for the old item too, so only the newly
            // selected type is handled.
            if (e.getStateChange() == ItemEvent.SELECTED)
                updateReadOnlyFields((Type) e.getItem());
        });
    }

    /**
     * The JNDI label and field are shown only for the JNDI provider; the row layout hides
     * invisible components, so the row collapses for Application.
     */
    private void setProviderType(Type type) {
        jndiNameField.setVisible(type == Type.JNDI);
        jndiNameLab.setVisible(type == Type.JNDI);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new StudioMigPanel();
        // Fixes the width at 600 pixels; the negative height leaves the height to the layout.
        panel.setPreferredSize(new Dimension(600, -1));

        panel.add(new JBLabel(message("DataStoreEditor.name")), new CC().gapLeft("3px"));
        storeNameField = new JBTextField();
        storeNameField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                // Typing "orders" gives the JNDI name "jdbc/orders"; an emptied field keeps the
                // last JNDI name.
                String dataStoreName = storeNameField.getText();
                if (!Strings.isNullOrEmpty(dataStoreName)) {
                    jndiNameField.setText("jdbc/" + dataStoreName);
                }
                // An in-memory HSQL database follows the store name on every keystroke, unlike
                // other types, which are renamed only through `updateDbName`.
                if (dbComponents.createDbProperties().getType() instanceof HsqlInMemoryType)
                    dbComponents.setDbName(dataStoreName);
                storeNameChanged = true;
            }
        });

        // Leaving the field or pressing Enter applies a pending database rename once per edit.
        storeNameField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                updateDbName();
            }
        });
        storeNameField.addActionListener(e -> updateDbName());

        panel.add(storeNameField, new CC().growX().width("100%"));

        panel.add(new JBLabel(message("DataStoreEditor.type")));
        // The item strings double as CardLayout keys and are compared against the selection in
        // `doOKAction` and `dataStoreIsChanged`.
        storeTypeField = new ComboBox<>();
        storeTypeField.addItem(RdbmsStore.class.getSimpleName());
        storeTypeField.addItem("Custom");
        panel.add(storeTypeField, new CC().wrap());
        // The store kind can be chosen only while creating; an existing store keeps its kind.
        storeTypeField.setEnabled(isNew);

        final JPanel visualPanel = new JBPanel(new CardLayout());
        JPanel rdbmsLayout = getRdbmsLayout();
        JPanel customLayout = getCustomLayout();

        visualPanel.add(rdbmsLayout, RdbmsStore.class.getSimpleName());
        visualPanel.add(customLayout, "Custom");
        panel.add(visualPanel, new CC().spanX().growX().width("100%"));

        // Switches the visible card to the form for the chosen store type, because each item
        // string equals a card name.
        storeTypeField.addItemListener(e -> {
            CardLayout cl = (CardLayout) (visualPanel.getLayout());
            cl.show(visualPanel, (String) e.getItem());
        });
        // A combo change fires a DESELECTED event for the old type as well, which is skipped so
        // the DDL panel gets only the new type.
        dbComponents.getTypeCombo().addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.DESELECTED) return;
            DbType dbType = (DbType) e.getItem();
            generateDdlPanel.updateDbType(dbType);
        });

        return panel;
    }

    /**
     * Builds the relational form: provider choice on platform 7.2 and later, the read-only JNDI
     * name, the DDL generation choice and the database properties editor.
     */
    private JPanel getRdbmsLayout() {
        // Hide mode 3 lets a hidden component and its gaps take no space, which collapses the JNDI
        // row when it is hidden.
        JPanel rdbmsPanel = new StudioMigPanel(new LC().insets("0px").hideMode(3));

        if (PlatformVersion.platform_7_2_plus(project)) {
            rdbmsPanel.add(dataStoreProviderPanel, new CC().wrap().growX().width("100%").span(2));
        }

        jndiNameLab = new JBLabel(message("DataStoreEditor.jndiName"));
        rdbmsPanel.add(jndiNameLab);
        jndiNameField = new JBTextField();
        // Read-only because the name-field listener derives the JNDI name from the store name.
        jndiNameField.setEditable(false);
        rdbmsPanel.add(jndiNameField, new CC().wrap().growX().width("100%"));

        generateDdlPanel = new GenerateDdlPanel();
        generateDdlPanel.addValueListener(ddlType -> {
            RdbmsStore.GenerateDdlType generateDdlType = (RdbmsStore.GenerateDdlType)ddlType;
            // The database is marked for creation only when DDL scripts are generated for both
            // creation and update.
            dbComponents.setNeedToCreateDb(generateDdlType == RdbmsStore.GenerateDdlType.CREATE_AND_UPDATE);
            showChangeDdlTypeWarningDialog(generateDdlType);
        });
        rdbmsPanel.add(generateDdlPanel, new CC().wrap().growX().width("100%").span(2).gapTop("10px"));

        StudioMigPanel dbPanel = new StudioMigPanel(new LC().insets("0px"));
        dbPanel.setBorder(IdeBorderFactory.createTitledBorder("Database properties", false, JBUI.insetsTop(JBUI.scale(10))));
        dbPanel.add(dbComponents.getMainPanel(), new CC().gapLeft("20px").gapTop("10px"));
        rdbmsPanel.add(dbPanel, new CC().spanX().growX().width("100%").gapTop("10px"));

        return rdbmsPanel;
    }

    /**
     * Compares the DDL type the panel started with against the newly chosen one and lists the
     * script directories that the change affects in a confirmation dialog.
     */
    private void showChangeDdlTypeWarningDialog(RdbmsStore.GenerateDdlType currentGenerateDdlType) {
        /*
        * Если тип был изменен: каждый тип влияет на генерацию ddl файлов ээтих же типов
        * CREATE_AND_UPDATE -> UPDATE_ONLY удалить все файлы в init
        * CREATE_AND_UPDATE -> NO         удалить все файлы в init и  update
        * UPDATE_ONLY       -> NO         удалить все файлы в update
        */

        if (!PlatformVersion.platform_7_2_plus(project)) {
            return;
        }

        List<VirtualFile> filesToDeleteOnChangeType = new ArrayList<>();

        RdbmsStore.GenerateDdlType initGenerateDdlType = generateDdlPanel.getInitGenerateDdlType();
        if (initGenerateDdlType == RdbmsStore.GenerateDdlType.CREATE_AND_UPDATE && currentGenerateDdlType == RdbmsStore.GenerateDdlType.UPDATE_ONLY) {
            // From CREATE_AND_UPDATE to UPDATE_ONLY only the init directory is listed; any other
            // pair, such as NO back to CREATE_AND_UPDATE, lists nothing and returns early.
            filesToDeleteOnChangeType.add(DdlLoader.getInitDirFile(project, dataStore));
        } else if (initGenerateDdlType == RdbmsStore.GenerateDdlType.CREATE_AND_UPDATE && currentGenerateDdlType == RdbmsStore.GenerateDdlType.NO) {
            filesToDeleteOnChangeType.add(DdlLoader.getInitDirFile(project, dataStore));
            filesToDeleteOnChangeType.add(DdlLoader.getUpdateDirFile(project, dataStore));
        } else if (initGenerateDdlType == RdbmsStore.GenerateDdlType.UPDATE_ONLY && currentGenerateDdlType == RdbmsStore.GenerateDdlType.NO) {
            filesToDeleteOnChangeType.add(DdlLoader.getUpdateDirFile(project, dataStore));
        }

        // Drops entries for which DdlLoader returned no directory, so only found directories
        // appear and an empty list shows no dialog.
        filesToDeleteOnChangeType.removeIf(Objects::isNull);

        if (filesToDeleteOnChangeType.isEmpty()) {
            return;
        }

        VirtualFile coreRoot = DdlLoader.getInstance(project).getCoreContentRoot();
        String relativePathsToDelete = StreamEx.of(filesToDeleteOnChangeType)
                // the '/' separator given, as the two-argument getRelativePath (which kotlin-compiler's VfsUtil lacks) uses it
                .map(file -> "<li>" + VfsUtil.getRelativePath(file, coreRoot, '/') + "</li>")
                .joining("\n", "<ul>", "</ul>");
        // The directory paths, relative to the core content root, go into an HTML bullet list
        // under the description text.
        String longMessage = "<html>" + message("change.generate.ddl.type.description") + relativePathsToDelete + "</html>";
        int res = Messages.showOkCancelDialog(
                project,
                longMessage,
                message("change.generate.ddl.type.title"),
                "OK",
                message("cancel.button.revert.change.generate.ddl"),
                AllIcons.General.Warning);

        // The cancel result, here labelled as revert, so the DDL type goes back to the value
        // the panel was initialised with.
        if (res == Messages.CANCEL) {
            // If `setDdlType` notifies the value listener again, the initial and current types are
            // equal, so no branch matches and this method returns without another dialog.
            generateDdlPanel.setDdlType(initGenerateDdlType);
        }
    }

    /**
     * Builds the custom-store form, which holds just the bean name.
     */
    private JPanel getCustomLayout() {
        JPanel customPanel = new StudioMigPanel();
        customPanel.add(new JBLabel(message("DataStoreEditor.beanName")));
        beanNameField = new JBTextField();
        customPanel.add(beanNameField, new CC().growX().width("100%"));

        return customPanel;
    }

    /**
     * The name is copied only when the user edited it, the store is new, the database name was
     * never typed by the user, and it is empty or still the project namespace: naming a new store
     * "orders" on a blank database name sets it to "orders".
     */
    final void updateDbName() {
        String dataStoreName = storeNameField.getText();
        if (storeNameChanged
                && dbComponents != null
                && (Strings.isNullOrEmpty(dbComponents.getDbName()) || studioProject.getNamespace().equals(dbComponents.getDbName()))
                && isNew
                && !dbComponents.isDbNameChangedByUser()) {
            dbComponents.setDbName(dataStoreName);
        }
        // Cleared even when nothing was copied, so a later focus loss without a new edit does
        // nothing.
        storeNameChanged = false;
    }

    /**
     * Setting the name fires the document listener, which writes "jdbc/" plus the name into the
     * JNDI field, so the stored JNDI name is applied afterwards to win for JNDI providers.
     */
    private void setValues() {
        storeNameField.setText(dataStore.getName());
        storeTypeField.setSelectedItem(dataStore.getType());

        if (dataStore instanceof RdbmsStore) {
            dataStoreProviderPanel.setTypeFromProviderId(((RdbmsStore) dataStore).getProvider());
            if (((RdbmsStore) dataStore).getProvider() instanceof DataStoreProviderId.JNDI) {
                jndiNameField.setText(((RdbmsStore) dataStore).getDataSourceJndiName());
            }
            dbComponents.setValues(((RdbmsStore) dataStore).getDbProperties());
            boolean platform_7_2_plus = PlatformVersion.platform_7_2_plus(project);
            // The DDL generation panel is shown and initialised from the store only on platform
            // 7.2 and later.
            generateDdlPanel.setVisible(platform_7_2_plus);
            if (platform_7_2_plus) {
                generateDdlPanel.init((RdbmsStore) dataStore);
            }
            dbComponents.setNeedToCreateDb(generateDdlPanel.getGenerateDdlType() == RdbmsStore.GenerateDdlType.CREATE_AND_UPDATE);
        } else {
            // Any store that is not an RdbmsStore is cast to CustomStore here.
            beanNameField.setText(((CustomStore) dataStore).getBeanName());
            generateDdlPanel.setVisible(false);
        }
    }

    @Override
    protected void doOKAction() {
        // Returns when the OK action is disabled, as happens while validation fails.
        if (!getOKAction().isEnabled())
            return;

        // An unchanged form closes with the cancel code, so the caller sees no change and nothing
        // is saved.
        if (!dataStoreIsChanged()) {
            close(DialogWrapper.CANCEL_EXIT_CODE);
            return;
        }

        if (projectIsRunning()) {
            // Database settings cannot change under a running project, so the user must agree to
            // stop it or the dialog stays open.
            if (Messages.showOkCancelDialog(message("ProjectPropertiesPage.databaseSettingsChanged"), AppResourceBundle.message("ConfirmDialog.title"),
                    CommonBundle.getContinueButtonText(), CommonBundle.getCancelButtonText(), Messages.getInformationIcon()) != Messages.OK) {
                return;
            }

            // Fires the stop action without waiting; the task below does the waiting.
            CubaActionUtil.tryToExecuteAction(Studio.getActionId("stop"), getClass().getSimpleName(), false);
            // Polls every 100 ms until the project stops; cancelling the progress or an interrupt
            // yields false, which shows a warning and closes the dialog without saving.
            // kotlin-compiler's Task.WithResult has no constructor: ComputeWithProgressBarTask keeps the result
            ComputeWithProgressBarTask task = new ComputeWithProgressBarTask(project,
                    StringUtil.capitalize(AppResourceBundle.message("CubaProcessHandler.sentShutdownSignal")), true,
                (ProgressIndicator indicator) -> {
                    // waits until the running project has stopped
                    while (projectIsRunning()) {
                        if (indicator.isCanceled()) {
                            return false;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return false;
                        }
                    }
                    return true;
                });
            ProgressManager.getInstance().run(task);
            // The task's result is the Boolean returned by the polling lambda: true once the
            // project stopped.
            boolean success = (Boolean) task.getResult();

            if (!success) {
                Messages.showWarningDialog(message("ProjectPropertiesPage.stopTomcatError",
                        "localhost", studioProject.getTomcatPort()), IdeBundle.message("title.warning"));
                close(DialogWrapper.CANCEL_EXIT_CODE);
                return;
            }
        }

        // Replaces the instance only when the chosen kind differs from the current one, which can
        // happen only for a new store since the combo is disabled otherwise.
        if (!(dataStore instanceof CustomStore) && "Custom".equals(storeTypeField.getSelectedItem())) {
            dataStore = new CustomStore();
        }
        if (!(dataStore instanceof RdbmsStore) && "RdbmsStore".equals(storeTypeField.getSelectedItem())) {
            // A fresh relational store starts as PostgreSQL; its database properties are
            // overwritten just below from the editor.
            dataStore = new RdbmsStore(studioProject, DbType.POSTGRES, createProvider());
        }
        dataStore.setName(storeNameField.getText());
        if (dataStore instanceof RdbmsStore) {
            // Applies any pending rename of the database first, so the database properties read
            // next include it.
            updateDbName();
            ((RdbmsStore) dataStore).setProvider(createProvider());
            ((RdbmsStore) dataStore).setDbProperties(dbComponents.createDbProperties());
            ((RdbmsStore) dataStore).setGenerateDdlType(generateDdlPanel.getGenerateDdlType());
        } else if (dataStore instanceof CustomStore) {
            ((CustomStore) dataStore).setBeanName(beanNameField.getText());
        }

        // Closes with the OK code; the possibly replaced store is then available from
        // `getDataStore`.
        close(DialogWrapper.OK_EXIT_CODE);
    }

    /**
     * Maps the provider panel type to a provider id, taking the JNDI name from the field; any
     * other Type value throws.
     */
    private DataStoreProviderId createProvider() {
        Type value = dataStoreProviderPanel.getType();
        switch (value) {
            case JNDI:
                return new DataStoreProviderId.JNDI(jndiNameField.getText());
            case Application:
                return DataStoreProviderId.Application.INSTANCE;
            default:
                throw new IllegalArgumentException("Unknown type " + value.name());
        }
    }

    /**
     * True if the name, ignoring surrounding spaces, the store type, the DDL type, the provider or
     * any database setting differs from what the dialog started with.
     */
    private boolean dataStoreIsChanged() {
        return !dataStore.getName().equals(storeNameField.getText().trim())
                || !dataStore.getType().equals(storeTypeField.getSelectedItem())
                || generateDdlPanel.isModified()
                || dataStoreProviderPanel.isModified()
                || dbComponents.areDatabaseSettingsChanged();
    }

    /**
     * A project counts as running if either the run configuration or the project control reports
     * it running.
     */
    final boolean projectIsRunning() {
        return CubaRunConfigurationHelper.isRunning(project) || projectControl.isRunning();
    }

    /**
     * Before OK this is the store passed in or the default new one; after OK it may be a new
     * instance of the chosen kind.
     */
    @NotNull
    public DataStore getDataStore() {
        return dataStore;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // An empty name gets its own message before the pattern and clash checks run.
        String name = storeNameField.getText();
        if (Strings.isNullOrEmpty(name)) {
            return new ValidationInfo(message("DataStoreEditor.nameEmpty"), storeNameField);
        }

        // A valid name is one or more word characters, is not the reserved "_MAIN_", differs from
        // the project name and is not taken by another store, all ignoring case.
        boolean isValidName = DATA_STORE_NAME_PATTERN.matcher(name).matches() && !name.equalsIgnoreCase("_MAIN_")
                && !name.equalsIgnoreCase(project.getName())
                && !usedDataStoreNames.contains(name.toUpperCase());

        return isValidName ? null : new ValidationInfo(message("DataStoreEditor.nameError"), storeNameField);
    }

    /**
     * Only relational stores have database fields; the editor decides their editable state from
     * the provider type and whether the DDL type is CREATE_AND_UPDATE.
     */
    private void updateReadOnlyFields(Type type) {
        if (dataStore instanceof RdbmsStore) {
            boolean createdDb = generateDdlPanel.getGenerateDdlType() == RdbmsStore.GenerateDdlType.CREATE_AND_UPDATE;
            dbComponents.updateFieldsEditableState((RdbmsStore) dataStore, type, createdDb);
        }
    }

    /**
     * Puts the database editor's info panel in the area next to the dialog buttons.
     */
    @Nullable
    @Override
    protected JPanel createSouthAdditionalPanel() {
        return dbComponents.createInfoPanel();
    }
}
