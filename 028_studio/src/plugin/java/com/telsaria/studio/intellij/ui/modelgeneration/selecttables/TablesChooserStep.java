/*
 * A wizard step that lets the user pick database tables of one RDBMS data store and turn them into
 * mapped entities. The constructor builds the form and attaches a MappingTablesModel to a
 * MappingEntityTable, and every model change refreshes the wizard buttons. Toolbar buttons and the
 * empty-state link call refreshData, which queries the backend under a progress dialog and uses
 * tableFilter to drop tables that are already mapped or belong to base projects. The filter field
 * narrows the shown rows. With the checkbox on, the same text also limits loading. When the step
 * is committed, the selected rows are mapped and handed to the wizard together with the data
 * store.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.dbfirst.DbMappingManager.DbEntitiesInfo;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelStep;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelWizard;
import com.intellij.icons.AllIcons;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.FilterComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.DumbAwareActionButton;
import javax.swing.Icon;
import java.util.function.Predicate;

import static com.telsaria.studio.backend.model.DbIdentifierHelper.compareIdentifier;
import static com.telsaria.studio.backend.model.DbIdentifierHelper.convertToClearValidIdentifier;
import static com.telsaria.studio.backend.msg.DbFirstResourceBundle.message;

public class TablesChooserStep extends GenerateModelStep {
    private JPanel mainPanel;
    private FilterComponent filterComponent;
    private JPanel tablePanel;
    private JBTextField dataStoreText;
    private JBTextField schemaText;
    /**
     * When checked, tableFilter also applies the filter text during loading, so non-matching
     * tables are never fetched into the model rather than only hidden; it takes effect on the next
     * refreshData call.
     */
    private JBCheckBox databaseLevelFilter;

    private StudioProject studioProject;
    private RdbmsStore dataStore;

    /**
     * Holds the rows shown in the table; callers replace it wholesale through setData after each
     * load, and its selection decides both inputIsValid and what commitOnNextAction maps.
     */
    MappingTablesModel model;
    DbMappingManager dbMappingManager;

    public TablesChooserStep(Project project, GenerateModelWizard wizard, StudioProject studioProject, RdbmsStore dataStore) {
        super(project, wizard);
        this.studioProject = studioProject;
        this.dataStore = dataStore;

        // Must run before the lines below, because it creates mainPanel, tablePanel, both text
        // fields and the checkbox, and via createUIComponents the filter component.
        $$$setupUI$$$();
        dbMappingManager = DbMappingManager.getInstance(project);
        model = new MappingTablesModel();
        // Loads, select-all and single checkbox toggles all fire this listener, so the Next button
        // follows inputIsValid as the selection changes.
        model.addTableModelListener(e -> wizard.updateWizardButtons());
        MappingEntityTable table = new MappingEntityTable(model);
        tablePanel.add(decorateTable(table));

        dataStoreText.setText(dataStore.toString());
        dataStoreText.setEditable(false);

        // Both text fields are display-only: the store and its default schema are fixed when the
        // step is constructed.
        schemaText.setText(DbManager.getDefaultSchema(dataStore.getDbProperties()));
        schemaText.setEditable(false);
    }

    /**
     * Wraps the table in a toolbar with four extra actions. Select-all is enabled only while some
     * row is unselected, and deselect-all only while some row is selected, through their custom
     * updaters.
     */
    private JComponent decorateTable(MappingEntityTable table) {
        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(table);
        decorator.addExtraAction(new ShowTablesButton(this, message("SelectTablesForMappingPanel.showTables"), AllIcons.Actions.Refresh));
        decorator.addExtraAction(new SettingsButton(this, message("SelectTablesForMappingPanel.settings"), AllIcons.General.GearPlain));
        AnActionButton selectAllButton = new SelectAllButton(this, message("SelectTablesForMappingPanel.selectAll"), AllIcons.Actions.Selectall);
        decorator.addExtraAction(selectAllButton);
        selectAllButton.addCustomUpdater(e -> model.hasUnselectedEntities());

        AnActionButton deselectAllButton = new DeselectAllButton(this, message("SelectTablesForMappingPanel.deselectAll"), AllIcons.Actions.Unselectall);
        decorator.addExtraAction(deselectAllButton);
        deselectAllButton.addCustomUpdater(e -> model.hasSelectedEntities());
        // The empty-state link loads tables exactly as the Show Tables button does, without
        // dependent tables.
        table.getEmptyText()
                .clear()
                .appendText(message("SelectTablesForMappingPanel.emptyStateText.text"))
                .appendSecondaryText(message("SelectTablesForMappingPanel.emptyStateText.actionLink"),
                        SimpleTextAttributes.LINK_ATTRIBUTES, e -> model.setData(refreshData(false)));

        return decorator.createPanel();
    }

    public void _init() {

    }

    @Override
    public void commitOnNextAction(boolean next) throws CommitStepException {
        try {
            // Each selected row is wrapped in a new MappingEntity and mapped synchronously; the
            // false argument makes this progress non-cancellable, unlike the table loading.
            List<MappingEntity> mappingEntities = ProgressManager.getInstance()
                    .runProcessWithProgressSynchronously((ThrowableComputable<List<MappingEntity>, SQLException>) () ->
                                    dbMappingManager.mapping(StreamEx.of(model.getSelectedEntities())
                                            .map(MappingEntity::new)
                                            .toList()),
                            message("SelectTablesForMappingPanel.processMapping.Title"),
                            false, project);
            // The wizard receives entities and data store only after mapping succeeded.
            wizard.setEntities(mappingEntities);
            wizard.setDataStore(dataStore);
        } catch (SQLException e) {
            // The error is posted as an event first; the CommitStepException then reports to the
            // wizard that this step could not be committed.
            new ExceptionEvent(this, e, true, false).post(project);
            throw new CommitStepException(e.getMessage());
        }
    }

    @NotNull
    public JComponent getComponent() {
        return mainPanel;
    }

    @Override
    public boolean inputIsValid() {
        // Validity depends only on selection: an empty or fully deselected table keeps the step
        // from completing.
        return model.hasSelectedEntities();
    }

    private void createUIComponents() {
        // Runs inside $$$setupUI$$$ before the component is placed; the filter keeps a text
        // history of five entries under the given property name.
        filterComponent = new TablesFilterComponent(this, "TABLES_FILTER", 5);
    }

    /**
     * Returns the loaded rows as an immutable list of views but does not touch the model; callers
     * pass the result to setData. Any SQL error or cancellation yields an empty list, which clears
     * the table once it is set.
     */
    final List<MappingEntityTableView> refreshData(boolean withDependent) {
        List<MappingEntityTableView> result;
        try {
            // The cancellable progress runs the backend query, calling tableFilter for each table
            // name; withDependent is passed through to decide whether dependent tables are
            // gathered.
            DbEntitiesInfo dbEntitiesInfo = ProgressManager.getInstance().runProcessWithProgressSynchronously((ThrowableComputable<DbEntitiesInfo, SQLException>) () -> DbMappingManager.getInstance(project)
                            .getEntitiesWithTableAndDependent(this::tableFilter, withDependent),
                    message("SelectTablesForMappingPanel.tablesLoading.Title"),
                    true, project);
            // The info message is only a notice; processing continues and an empty list is
            // returned.
            if (dbEntitiesInfo.getEntities().isEmpty()) {
                Messages.showInfoMessage(project,
                        message("SelectTablesForMappingPanel.noTablesLoaded"),
                        message("SelectTablesForMappingPanel.tablesLoading.Title"));
            }
            // For a slow load the estimated time in milliseconds is split into hours, minutes and
            // seconds. For example 3,725,000 ms gives 1 h, leaving 125,000 ms, then 2 min, leaving
            // 5,000 ms, then 5 sec, shown as "1 h 2 min 5 sec".
            if (dbEntitiesInfo.isSlow()) {
                long millis = dbEntitiesInfo.getEstimatedMigrationTime();
                long hours = TimeUnit.MILLISECONDS.toHours(millis);
                millis = millis - TimeUnit.HOURS.toMillis(hours);

                long mins = TimeUnit.MILLISECONDS.toMinutes(millis);
                millis = millis - TimeUnit.MINUTES.toMillis(mins);

                long secs = TimeUnit.MILLISECONDS.toSeconds(millis);

                String estimation = String.format("%d h %d min %d sec", hours, mins, secs);
                // The OK button means skip and the cancel button means wait, so showAndGet returns
                // true when the user chooses to skip.
                boolean ok = StudioDialogManager.buildConfirmDialog(project)
                        .setCustomTitle(message("SelectTablesForMappingPanel.slowLoadingTablesTitle"))
                        .setText(message("SelectTablesForMappingPanel.slowLoadingTablesMsg", estimation))
                        .setCustomOkButtonText(message("SelectTablesForMappingPanel.slowLoadingTablesSkip"))
                        .setCustomCancelButtonText(message("SelectTablesForMappingPanel.slowLoadingTablesWait"))
                        .build()
                        .showAndGet();
                // Choosing wait repeats the whole query with dependent tables through recursion;
                // if that result is again marked slow, the dialog appears again.
                if (!ok) {
                    return refreshData(true);
                } else {
                    // Choosing skip keeps the loaded tables but empties each entity's
                    // dependent-table list before the views are built.
                    dbEntitiesInfo.getEntities().forEach(mappingEntity -> mappingEntity.getDependentTables().clear());
                }
            }
            result = StreamEx.of(dbEntitiesInfo.getEntities()).map(MappingEntityTableView::new).toImmutableList();
        } catch (SQLException e) {
            // A database failure is reported with a connection-error message, and the table
            // becomes empty instead of the exception propagating.
            new ExceptionEvent(this, e, message("SelectTablesForMappingPanel.databaseConnectionError"), true, false).post(project);
            result = Collections.emptyList();
        } catch (ProcessCanceledException e) {
            // loading was cancelled
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Returns true to keep a table. A table is rejected if its name is empty, fails the optional
     * load-time filter, is already used by this project, or belongs to a base project.
     */
    private boolean tableFilter(String table) {
        if (StringUtil.isEmpty(table)) {
            return false;
        }
        // Case-insensitive substring match against the filter text, applied only when the checkbox
        // is on and the text is not empty.
        if (databaseLevelFilter.isSelected() && StringUtil.isNotEmpty(filterComponent.getFilter())) {
            //filter table here
            if (!StringUtil.containsIgnoreCase(table, filterComponent.getFilter())) {
                return false;
            }
        }
        // remove already mapped tables
        for (Entity entity : studioProject.getEntitiesOf(dataStore)) {
            if (compareIdentifier(table, entity.getTable())) {
                return false;
            }
            // join tables of the entity attributes
            if (entity.getAttributes().stream()
                    .anyMatch(a -> compareIdentifier(table, a.getJoinTable().getName()))) {
                return false;
            }
        }
        //filter non-model tables
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            //search in non-model table
            if (baseProject.getNonModelTables().stream().anyMatch(t -> compareIdentifier(t, table.toLowerCase()))) {
                return false;
            }
            String prefix = baseProject.getNonModelPrefixTable();
            // The prefix test works on the identifier produced by convertToClearValidIdentifier,
            // with both sides lowercased; a null prefix disables it for that base project.
            if (prefix != null && convertToClearValidIdentifier(table).toLowerCase().startsWith(prefix.toLowerCase())) {
                return false;
            }
            //skip base project tables
            for (BaseEntity baseEntity : baseProject.getEntitiesOf(dataStore.getName())) {
                if (compareIdentifier(table, baseEntity.getTable())) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Builds a 4x3 grid. Row 0 holds the filter in columns 0–1 and the checkbox in column 2.
        // Row 1 holds the table panel across all columns and grows both ways. Rows 2 and 3 each
        // hold a label and a field for the data store and the schema.
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(filterComponent, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        tablePanel = new JPanel();
        tablePanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(tablePanel, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JBLabel jBLabel1 = new JBLabel();
        // The label text comes from the bundle and is parsed for an ampersand mnemonic before it
        // is set.
        $$$loadLabelText$$$(jBLabel1, ResourceBundle.getBundle("messages/DbfirstBundle").getString("SelectTablesForMappingPanel.dataStores"));
        mainPanel.add(jBLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        dataStoreText = new JBTextField();
        mainPanel.add(dataStoreText, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel jBLabel2 = new JBLabel();
        $$$loadLabelText$$$(jBLabel2, ResourceBundle.getBundle("messages/DbfirstBundle").getString("SelectTablesForMappingPanel.schemas"));
        mainPanel.add(jBLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        schemaText = new JBTextField();
        mainPanel.add(schemaText, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        databaseLevelFilter = new JBCheckBox();
        $$$loadButtonText$$$(databaseLevelFilter, ResourceBundle.getBundle("messages/DbfirstBundle").getString("SelectTablesForMappingPanel.applyFilterBeforeLoading"));
        mainPanel.add(databaseLevelFilter, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadLabelText$$$(JLabel component, String text) {
        // Strips mnemonic markers from the text. An '&' marks the next character as the mnemonic,
        // only the first such marker counts, "&&" yields a literal '&', and a trailing '&' is
        // dropped. For example "&Data && Store" becomes "Data & Store" with mnemonic 'D' at index
        // 0.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        // Same parsing as $$$loadLabelText$$$, but the result goes to a button, so the mnemonic is
        // set with setMnemonic.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    private static class ShowTablesButton extends DumbAwareActionButton {
        final TablesChooserStep step;

        ShowTablesButton(TablesChooserStep step, String text, Icon icon) {
            super(text, icon);
            this.step = step;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            // Reloads without dependent tables and replaces all rows, which discards the current
            // selection state held in the model.
            this.step.model.setData(this.step.refreshData(false));
        }
    }

    private static class SettingsButton extends DumbAwareActionButton {
        final TablesChooserStep step;

        SettingsButton(TablesChooserStep step, String text, Icon icon) {
            super(text, icon);
            this.step = step;
        }

        @Override
        public void actionPerformed(AnActionEvent e) {
            // Opens the dialog on the shared mapping settings object of the step's
            // DbMappingManager; nothing is reloaded afterwards, so changes affect only later loads
            // or mapping.
            new SettingsDialog(e.getProject(), this.step.dbMappingManager.getDbMappingSettings()).show();
        }
    }

    private static class SelectAllButton extends DumbAwareActionButton {
        final TablesChooserStep step;

        SelectAllButton(TablesChooserStep step, String text, Icon icon) {
            super(text, icon);
            this.step = step;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            // Marks every row selected; the model listener then updates the wizard buttons.
            this.step.model.setSelectedAll(true);
        }
    }

    private static class DeselectAllButton extends DumbAwareActionButton {
        final TablesChooserStep step;

        DeselectAllButton(TablesChooserStep step, String text, Icon icon) {
            super(text, icon);
            this.step = step;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            // Clears every selection, which makes inputIsValid false until a row is chosen again.
            this.step.model.setSelectedAll(false);
        }
    }

    private static class TablesFilterComponent extends FilterComponent {
        /**
         * Reads the current filter text on each test, so the same predicate stays valid as the
         * text changes.
         */
        private Predicate<MappingEntityTableView> filter = view -> StringUtil.containsIgnoreCase(view.getTable(), this.getFilter());
        final TablesChooserStep step;

        TablesFilterComponent(TablesChooserStep step, String propertyName, int historySize) {
            super(propertyName, historySize);
            this.step = step;
        }

        /**
         * Called by FilterComponent to apply the current text to the model's rows; this filters
         * only the shown rows, not the database query.
         */
        public void filter() {
            // An empty filter text passes null instead of the predicate.
            this.step.model.setFilter(StringUtil.isNotEmpty(this.getFilter()) ? this.filter : null);
        }
    }
}
