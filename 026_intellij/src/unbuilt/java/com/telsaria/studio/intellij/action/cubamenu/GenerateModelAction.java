/*
 * Generates an entity model from an existing relational database. The action picks one non-HSQL
 * RDBMS store, first from the selected tree nodes, else from all project stores, and asks the user
 * to choose when several remain. It stores that choice in DbMappingManager, checks the database
 * state and then opens GenerateModelWizard. Before the wizard opens, existing import scripts for
 * the store can be shown or removed. When the main store lacks required tables, the user may
 * update databases first, and the wizard then opens from the update callback.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.CustomStore;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbprop.HsqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.HsqlInMemDbProperties;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.action.ProjectSyncRequired;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.DataModelSection;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoresSection;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelWizard;
import com.telsaria.studio.intellij.ui.modelgeneration.RdbmsChooserDialog;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.EmptyAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerateModelAction extends CubaProjectAction implements ProjectSyncRequired {

    public GenerateModelAction() {
        super(CubaIcons.Menu.GenerateModel);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        RdbmsStore rdbmsStore = getRdbmsStore(e, project, studioProject);
        // getRdbmsStore returns null when no usable store exists or it has already redirected the
        // user elsewhere; in that case nothing more happens.
        if (rdbmsStore != null) {
            DbMappingManager manager = DbMappingManager.getInstance(project);
            // The store is set on the mapping manager before the state check, so it remains set
            // even when the check stops the flow.
            manager.setDataStore(rdbmsStore);
            // The wizard is passed as a callback because it may run immediately or only after a
            // database update finishes.
            checkDbState(project, rdbmsStore, this::openGenerateModelWizard);
        }
    }

    private void openGenerateModelWizard(Project project, RdbmsStore rdbmsStore) {
        GenerateModelWizard wizard;
        DdlLoader ddlLoader = DdlLoader.getInstance(project);
        // The keys are the script names listed in the dialog; when the user chooses to see the
        // scripts, the whole map is handed to the wizard.
        Map exists = ddlLoader.getExistsImportScripts(rdbmsStore);
        if (!exists.isEmpty()) {
            // Button indexes 0, 1 and 2 match the switch cases below, and index 0 is the default
            // button.
            int res = Messages.showDialog(project,
                    DbFirstResourceBundle.message("UnappliedScripts.message",
                            DbFirstResourceBundle.message("UnappliedScripts.showScripts"),
                            DbFirstResourceBundle.message("UnappliedScripts.regenerateModel"),
                            scriptNamesToMarkedList(exists.keySet())),
                    DbFirstResourceBundle.message("UnappliedScripts.title"),
                    new String[]{DbFirstResourceBundle.message("UnappliedScripts.showScripts"),
                            DbFirstResourceBundle.message("UnappliedScripts.regenerateModel"),
                            "Cancel"},
                    0, Messages.getInformationIcon());
            switch (res) {
                case 0:
                    // The scripts stay in place; the wizard shows the map read above.
                    wizard = new GenerateModelWizard(project, exists);
                    break;
                case 1:
                    try {
                        // The old scripts are deleted inside a write command before the model is
                        // generated again.
                        WriteCommandAction.writeCommandAction(project)
                                .withName("Removing import scripts")
                                .run(() -> ddlLoader.removeImportScripts(rdbmsStore));
                    } catch (IOException e) {
                        // When deletion fails, the error is posted and the store-based wizard is
                        // still shown.
                        ExceptionEvent eventWithP = new ExceptionEvent(this, e, true, false);
                        eventWithP.post(project);
                    }
                    wizard = new GenerateModelWizard(project, rdbmsStore);
                    break;
                case 2:
                    return;
                // Any other result, such as closing the dialog, also ends without opening the
                // wizard.
                default:
                    return;
            }
        } else {
            wizard = new GenerateModelWizard(project, rdbmsStore);
        }
        wizard.show();
    }

    /**
     * Non-RDBMS stores also count as non-HSQL, so only RDBMS stores with HSQL properties fail this
     * test.
     */
    private static boolean isNotHsqlDataStore(DataStoreSection dss) {
        DataStore dataStore = dss.getDataStore();
        return !(dataStore instanceof RdbmsStore) || isNotHsql((RdbmsStore) dataStore);
    }

    private static boolean isNotCustomDataStore(DataStoreSection dss) {
        return !(dss.getDataStore() instanceof CustomStore);
    }

    /**
     * Both HSQL property types are rejected, because model generation is only offered for other
     * databases.
     */
    private static boolean isNotHsql(RdbmsStore store) {
        return !(store.getDbProperties() instanceof HsqlInMemDbProperties)
               && !(store.getDbProperties() instanceof HsqlDbProperties);
    }

    /**
     * For the names a.sql and b.sql this yields "<ul><li>a.sql</li><li>b.sql</li></ul>", which the
     * dialog message renders as a list.
     */
    private String scriptNamesToMarkedList(Collection<String> scripts) {
        return StreamEx.of(scripts)
                .joining("</li><li>", "<ul><li>", "</li></ul>");
    }

    @Nullable
    private RdbmsStore getRdbmsStore(AnActionEvent event, Project project,
                                      StudioProject studioProject) {
        // Selected data store nodes take priority, and HSQL stores among them are dropped.
        List<RdbmsStore> rdbmsStores = StreamEx.of(CubaActionUtil.getSpecifySelectedNodes(event, DataStoreSection.class))
                .map(DataStoreSection::getDataStore)
                .select(RdbmsStore.class)
                .filter(GenerateModelAction::isNotHsql)
                .toImmutableList();
        // With no usable selection, every RDBMS store in the project is considered instead.
        if (rdbmsStores.isEmpty()) {
            List<RdbmsStore> allRdbms = DataStore.getAllRdbms(studioProject);
            rdbmsStores = StreamEx.of(allRdbms)
                    .filter(GenerateModelAction::isNotHsql)
                    .toList();
            if (rdbmsStores.isEmpty()) {
                // No RDBMS store at all gives an error notification. If only HSQL stores exist,
                // the user is offered to edit the main store or attach another one.
                if (allRdbms.isEmpty()) {
                    CubaNotificationsManager.showNotification(
                            "",
                            EntityResourceBundle.message("ChooseDataStore.noCoreModule"),
                            NotificationType.ERROR);
                } else {
                    int res = Messages.showDialog(project,
                            DbFirstResourceBundle.message("GenerateModelFromDb.onlyHsqlDataStore"),
                            DbFirstResourceBundle.message("GenerateModelFromDb.generateModel"),
                            new String[]{"Main Data Store properties",
                                    "Attach an additional data store",
                                    "Cancel"},
                            0, Messages.getWarningIcon());
                    // Dialog index 0 maps to the main data store editor and 1 to the additional
                    // data store action; any other result maps to null and is skipped by the
                    // isNotEmpty check.
                    String actionId = res == 0 ? Studio.getActionId("editMainDataStore") :
                                      res == 1 ? Studio.getActionId("createAdditionalDs") :
                                      null;
                    if (StringUtil.isNotEmpty(actionId)) {
                        AnAction action = ActionManager.getInstance().getAction(actionId);
                        // The target action is invoked with the welcome-screen place but keeps
                        // this event's data context, so it sees the same project and selection.
                        EmptyAction.wrap(action).actionPerformed(
                                AnActionEvent.createFromDataContext(
                                        ActionPlace.CUBA_WELCOME_SCREEN.getPlace(),
                                        null,
                                        event.getDataContext())
                        );
                    }
                }
                // Both failure branches return null, so doActionPerformed does nothing further.
                return null;
            }
        }
        // A single store is used directly. Several stores open a chooser dialog, and its result is
        // returned as is.
        return rdbmsStores.size() == 1 ?
                rdbmsStores.get(0) :
                new RdbmsChooserDialog(project, rdbmsStores).showAndGetRdbmsStore();
    }

    /**
     * Only a MainDataStore is checked for database existence and required tables. Every other
     * RDBMS store goes straight to onSuccess.
     */
    private void checkDbState(Project project,
                              RdbmsStore rdbmsStore,
                              BiConsumer<Project, RdbmsStore> onSuccess) {
        try {
            DbManager manager = DbManager.getInstance(project);

            // A missing main database only shows an error; the wizard is not opened.
            if (rdbmsStore instanceof MainDataStore && !manager.dbExists(rdbmsStore)) {
                CubaNotificationsManager.showNotification(
                        "",
                        DbFirstResourceBundle.message("DataModelNavigatorContent.dbNotExist.msg"),
                        NotificationType.ERROR);
                return;
            }

            StudioProject studioProject = StudioProject.getInstance(project);

            if (rdbmsStore instanceof MainDataStore && !manager.requiredTablesExist(rdbmsStore, studioProject.allBaseProjects())) {
                // A result of 0 means the update button was pressed.
                if (0 == Messages.showOkCancelDialog(
                        project,
                        DbFirstResourceBundle.message("DataModelNavigatorContent.requiredTableNotExist.msg"),
                        AppResourceBundle.message("ToolsPanel.warning.title"),
                        AppResourceBundle.message("ToolsPanel.updateDb"),
                        "Cancel",
                        Messages.getWarningIcon())) {
                    // The callback is scheduled with invokeLater so the wizard opens on the event
                    // dispatch thread once the main store's update completes.
                    ProjectControl.getInstance(project).updateDatabases(
                            () -> ApplicationManager.getApplication().invokeLater(
                                    () -> onSuccess.accept(project, rdbmsStore)),
                            Collections.singletonList(studioProject.getMainDataStore()));

                    // Returning here keeps the wizard from opening before the update has run.
                    return;
                }
            }

            // Reached for non-main stores, for a main store that passes both checks, and also when
            // the user cancels the update prompt, so the wizard still opens in that case.
            onSuccess.accept(project, rdbmsStore);
        } catch (SQLException e) {
            ExceptionEvent eventWithP = new ExceptionEvent(this, e, true, false);
            eventWithP.post(project);
        }
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Selected data store nodes must pass the non-custom check. In addition, either a data
        // stores or data model section is selected, or the selected data store nodes pass the
        // non-HSQL check.
        return CubaActionUtil.checkSpecifySelectedNodes(e, DataStoreSection.class, GenerateModelAction::isNotCustomDataStore)
                && (CubaActionUtil.isOneOfNodesSelected(e, DataStoresSection.class, DataModelSection.class)
                    || CubaActionUtil.checkSpecifySelectedNodes(e, DataStoreSection.class, GenerateModelAction::isNotHsqlDataStore));
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
