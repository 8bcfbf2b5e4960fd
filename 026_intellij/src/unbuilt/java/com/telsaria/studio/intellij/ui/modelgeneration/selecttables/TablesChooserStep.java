package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelStep;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelWizard;
import com.intellij.icons.AllIcons;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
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

import static com.telsaria.studio.backend.msg.DbFirstResourceBundle.message;

public class TablesChooserStep extends GenerateModelStep {

    private JPanel mainPanel;
    private FilterComponent filterComponent;
    private JPanel tablePanel;
    private JBTextField dataStoreText;
    private JBTextField schemaText;
    private JBCheckBox databaseLevelFilter;

    private StudioProject studioProject;
    private RdbmsStore dataStore;
    MappingTablesModel model;

    DbMappingManager dbMappingManager;

    public TablesChooserStep(Project project, GenerateModelWizard wizard, StudioProject studioProject, RdbmsStore dataStore){
        super(project, wizard);
        this.studioProject = studioProject;
        this.dataStore = dataStore;
        setupUI();
        dbMappingManager = DbMappingManager.getInstance(project);
        model = new MappingTablesModel();
        model.addTableModelListener(e -> {
            wizard.updateWizardButtons();
        });

        MappingEntityTable table = new MappingEntityTable(model);

        tablePanel.add(decorateTable(table));
        dataStoreText.setText(dataStore.toString());
        dataStoreText.setEditable(false);

        schemaText.setText(DbManager.getDefaultSchema(dataStore.getDbProperties()));
        schemaText.setEditable(false);
    }

    //region UI initialization

    private JComponent decorateTable(MappingEntityTable table) {
        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(table);

        decorator.addExtraAction(new TablesChooserStep$1(this,
                message("SelectTablesForMappingPanel.showTables"),
                AllIcons.Actions.Refresh));
        decorator.addExtraAction(new TablesChooserStep$2(this,
                message("SelectTablesForMappingPanel.settings"),
                AllIcons.General.GearPlain));

        AnActionButton selectAllButton = new TablesChooserStep$3(this,
                message("SelectTablesForMappingPanel.selectAll"),
                AllIcons.Actions.Selectall);
        decorator.addExtraAction(selectAllButton);

        selectAllButton.addCustomUpdater(anActionEvent -> {
            return model.hasUnselectedEntities();
        });

        AnActionButton deselectAllButton = new TablesChooserStep$4(this,
                message("SelectTablesForMappingPanel.deselectAll"),
                AllIcons.Actions.Unselectall);
        decorator.addExtraAction(deselectAllButton);

        deselectAllButton.addCustomUpdater(anActionEvent -> {
            return model.hasSelectedEntities();
        });

        table.getEmptyText().clear()
                .appendText(message("SelectTablesForMappingPanel.emptyStateText.text"))
                .appendSecondaryText(message("SelectTablesForMappingPanel.emptyStateText.actionLink"),
                        SimpleTextAttributes.LINK_ATTRIBUTES, e -> model.setData(refreshData(false)));

        return decorator.createPanel();
    }

    public void _init(){

    }

    //endregion
    //region Wizard Steps
    @Override
    public void commitOnNextAction(boolean backward){
        try {
            List<MappingEntity> mappedEntities = ProgressManager.getInstance().runProcessWithProgressSynchronously(
                    () -> dbMappingManager.mapping(StreamEx.of(model.getSelectedEntities())
                            .map(MappingEntity::new).toList()),
                    message("SelectTablesForMappingPanel.processMapping.Title"),
                    false,
                    project);

            wizard.setEntities(mappedEntities);
            wizard.setDataStore(this.dataStore);
        }catch (SQLException exception) {
            new ExceptionEvent(this, exception, true, false).post(project);
            throw new CommitStepException(exception.getMessage());
        }
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return mainPanel;
    }


    @Override
    public boolean inputIsValid(){
       return model.hasSelectedEntities();
    }

    //endregion

    private void createUIComponents() {
        filterComponent = new FilterComponent("TABLES_FILTER", 5){
            @Override
            public void filter() {
                model.setData(refreshData(false));
            }
        };
    }


    final List<MappingEntityTableView> refreshData(boolean loadDependences){
        try {
            DbMappingManager.DbEntitiesInfo entitiesInfo = ProgressManager.getInstance().runProcessWithProgressSynchronously(
                    () -> DbMappingManager.getInstance(project).getEntitiesWithTableAndDependent(this::tableFilter, loadDependences),
                    message("SelectTablesForMappingPanel.tablesLoading.Title"),
                    true,
                    project);

            if(entitiesInfo.getEntities().isEmpty()){
                Messages.showInfoMessage(project,
                        message("SelectTablesForMappingPanel.noTablesLoaded"),
                        message("SelectTablesForMappingPanel.tablesLoading.Title"));
            }

            if(entitiesInfo.isSlow()) {
                long migrationTime = entitiesInfo.getEstimatedMigrationTime();
                long hr = TimeUnit.MILLISECONDS.toHours(migrationTime);
                long min = migrationTime - TimeUnit.HOURS.toMillis(hr);
                min = TimeUnit.MILLISECONDS.toMinutes(min);
                long sec = migrationTime - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min);
                sec = TimeUnit.MILLISECONDS.toSeconds(sec);

                String migrTimeStr = String.format("%d h %d min %d sec",
                        hr, min, sec);
                if (Messages.OK != Messages.showOkCancelDialog(
                        project,
                        message("SelectTablesForMappingPanel.slowLoadingTablesMsg", migrTimeStr),
                        message("SelectTablesForMappingPanel.slowLoadingTablesTitle"),
                        message("SelectTablesForMappingPanel.slowLoadingTablesSkip"),
                        message("SelectTablesForMappingPanel.slowLoadingTablesWait"),
                        Messages.getInformationIcon())) {
                    return refreshData(true);
                } else {
                    for (MappingEntity entity : entitiesInfo.getEntities()) {
                        entity.getDependentTables().clear();
                    }
                }
            }

            return StreamEx.of(entitiesInfo.getEntities()).map(MappingEntityTableView::new).toImmutableList();

        }catch (SQLException exception) {
            new ExceptionEvent(this,
                    exception,
                    message("SelectTablesForMappingPanel.databaseConnectionError"),
                    true,
                    false).post(this.project);
        }catch (ProcessCanceledException cancelled){
            //do nothing
        }

        return Collections.emptyList();
    }

    private boolean tableFilter(String tableName){
        if(StringUtil.isEmpty(tableName)){
            return false;
        }
        if(databaseLevelFilter.isSelected() && StringUtil.isNotEmpty(filterComponent.getFilter())){
            if(!StringUtil.containsIgnoreCase(tableName, filterComponent.getFilter())){
                return false;
            }
        }


        for(Entity entity: this.studioProject.getProjectEntitiesOf(this.dataStore)){
            if(DbIdentifierHelper.compareIdentifier(tableName, entity.getTable()))
                return false;

            for(EntityAttribute entityAttribute : entity.getAttributes()){
                if(DbIdentifierHelper.compareIdentifier(tableName, entityAttribute.getJoinTable().getName()))
                    return false;
            }
        }

        for (BaseProject baseProject : this.studioProject.allBaseProjects()){
            if(baseProject.getNonModelTables().stream().anyMatch(
                    nonModelTable -> DbIdentifierHelper.compareIdentifier(nonModelTable, tableName.toLowerCase())
            )){
                return false;
            };

            String nonModelPrefix = baseProject.getNonModelPrefixTable();
            if(nonModelPrefix != null && DbIdentifierHelper.convertToClearValidIdentifier(tableName).toLowerCase().startsWith(nonModelPrefix.toLowerCase())){
                return false;
            }

            for(BaseEntity entity : baseProject.getEntitiesOf(this.dataStore.getName())){
                if(DbIdentifierHelper.compareIdentifier(tableName, entity.getTable()))
                    return false;
            }
        }

        return true;
    }
    //region generated UI
    // <editor-fold defaultstate="collapsed">
    private void setupUI() {
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(filterComponent, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        tablePanel = new JPanel();
        tablePanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(tablePanel, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JBLabel label1 = new JBLabel();
        final JBLabel l1 = label1;
        loadLabelText(l1, ResourceBundle.getBundle("messages/DbfirstBundle").getString("SelectTablesForMappingPanel.dataStores"));
        mainPanel.add(label1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        dataStoreText = new JBTextField();
        mainPanel.add(dataStoreText, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel label2 = new JBLabel();
        final JBLabel l2 = label2;
        loadLabelText(l2, ResourceBundle.getBundle("messages/DbfirstBundle").getString("SelectTablesForMappingPanel.schemas"));
        mainPanel.add(label2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        schemaText = new JBTextField();
        mainPanel.add(schemaText, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        databaseLevelFilter = new JBCheckBox();
        loadButtonText(databaseLevelFilter, ResourceBundle.getBundle("messages/DbfirstBundle").getString("SelectTablesForMappingPanel.applyFilterBeforeLoading"));
        mainPanel.add(databaseLevelFilter, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
    // </editor-fold>
    private  void loadLabelText(JLabel jLabel, String str) {
        StringBuffer buffer = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;

        for(int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == '&') {
                ++i;
                if (i == str.length()) {
                    break;
                }

                if (!haveMnemonic && str.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = str.charAt(i);
                    mnemonicIndex = buffer.length();
                }
            }

            buffer.append(str.charAt(i));
        }

        jLabel.setText(buffer.toString());
        if (haveMnemonic) {
            jLabel.setDisplayedMnemonic(mnemonic);
            jLabel.setDisplayedMnemonicIndex(mnemonicIndex);
        }

    }

    private void loadButtonText(AbstractButton jButton, String str) {
        StringBuffer buffer = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\u0000';
        int mnemonicIndex = -1;

        for(int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == '&') {
                ++i;
                if (i == str.length()) {
                    break;
                }

                if (!haveMnemonic && str.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = str.charAt(i);
                    mnemonicIndex = buffer.length();
                }
            }

            buffer.append(str.charAt(i));
        }

        jButton.setText(buffer.toString());
        if (haveMnemonic) {
            jButton.setMnemonic(mnemonic);
            jButton.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
    //endregion


}
