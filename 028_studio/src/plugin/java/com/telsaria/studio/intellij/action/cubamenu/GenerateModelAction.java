/*
 * Lets the user generate a data model from an existing relational database. The flow runs
 * doActionPerformed, then getRdbmsStore to pick a non-HSQL RDBMS store from the tree selection or
 * the whole project, then DbMappingManager.setDataStore, then checkDbState. checkDbState receives
 * openGenerateModelWizard as a callback and calls it at once, or only after a database update the
 * user confirms. When import scripts from an earlier run still exist, the wizard step asks whether
 * to show them or remove them and regenerate. The action is enabled only in the CUBA tree.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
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
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.DataModelSection;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoresSection;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.telsaria.studio.intellij.ui.modelgeneration.GenerateModelWizard;
import com.telsaria.studio.intellij.ui.modelgeneration.RdbmsChooserDialog;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerateModelAction extends CubaProjectAction {

    public GenerateModelAction() {
        super(CubaIcons.Menu.GenerateModel);
    }

    /**
     * True for a data store node that is not an RDBMS store, or is one whose properties are not
     * HSQL. A non-RDBMS node therefore enables the action, but getRdbmsStore drops it and falls
     * back to the project's stores.
     */
    private static boolean isNotHsqlDataStore(DataStoreSection dataStoreSection) {
        DataStore dataStore = dataStoreSection.getDataStore();
        return !(dataStore instanceof RdbmsStore) || isNotHsql((RdbmsStore) dataStore);
    }

    /**
     * Both HSQL property types, in-memory and HsqlDbProperties, count as HSQL. Any other
     * properties, including null, pass because instanceof is false for null.
     */
    private static boolean isNotHsql(RdbmsStore rdbmsStore) {
        return !(rdbmsStore.getDbProperties() instanceof HsqlInMemDbProperties) &&
                !(rdbmsStore.getDbProperties() instanceof HsqlDbProperties);
    }

    /**
     * Stops when getRdbmsStore gives null, either because no store qualifies or because the
     * chooser returned nothing. The store is set on DbMappingManager before the database check, so
     * it stays set even when the check stops or the wizard waits for a database update.
     */
    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        StudioProject cubaProject = StudioProject.getInstance(project);
        RdbmsStore rdbmsStore = getRdbmsStore(e, project, cubaProject);
        if (rdbmsStore == null) {
            return;
        }
        DbMappingManager.getInstance(project).setDataStore(rdbmsStore);
        checkDbState(project, rdbmsStore, this::openGenerateModelWizard);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    /**
     * Enabled when the Data Stores section or the data model section is selected, or when the
     * selected DataStoreSection nodes pass isNotHsqlDataStore as checked by CubaActionUtil.
     */
    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, DataStoresSection.class, DataModelSection.class) ||
                CubaActionUtil.checkSpecifySelectedNodes(e, DataStoreSection.class,
                        GenerateModelAction::isNotHsqlDataStore);
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    /**
     * With no leftover import scripts, the wizard opens for the store. Otherwise a dialog offers
     * to show the scripts or regenerate, and the choice decides which wizard constructor is used.
     */
    private void openGenerateModelWizard(Project project, RdbmsStore rdbmsStore) {
        GenerateModelWizard wizard;
        DdlLoader ddlLoader = DdlLoader.getInstance(project);
        Map<String, String> existsImportScripts = ddlLoader.getExistsImportScripts(rdbmsStore);
        if (existsImportScripts.isEmpty()) {
            wizard = new GenerateModelWizard(project, rdbmsStore);
        } else {
            // The two action codes are 2 and 3. Any other exit code, such as closing the dialog,
            // falls to the final else and returns without opening a wizard.
            int showScripts = 2;
            int regenerate = showScripts + 1;
            // The message is filled with both button labels and the script names rendered as an
            // HTML list by scriptNamesToMarkedList.
            int exitCode = StudioDialogManager.buildMultipleActionsDialog(project)
                    .setTitle(DbFirstResourceBundle.message("UnappliedScripts.title"))
                    .setTextAsHtml(DbFirstResourceBundle.message("UnappliedScripts.message",
                            DbFirstResourceBundle.message("UnappliedScripts.showScripts"),
                            DbFirstResourceBundle.message("UnappliedScripts.regenerateModel"),
                            scriptNamesToMarkedList(existsImportScripts.keySet())
                    ))
                    .addAction(DbFirstResourceBundle.message("UnappliedScripts.showScripts"), showScripts)
                    .addAction(DbFirstResourceBundle.message("UnappliedScripts.regenerateModel"), regenerate)
                    .build()
                    .showAndGetExitCode();

            // Showing keeps the scripts and gives the wizard the map read above. Regenerating
            // removes them inside a write command before the model is generated again.
            if (exitCode == showScripts) {
                wizard = new GenerateModelWizard(project, existsImportScripts);
            } else if (exitCode == regenerate) {
                // An IOException while removing is posted as an ExceptionEvent and not rethrown,
                // so the wizard below still opens for the store.
                try {
                    WriteCommandAction.writeCommandAction(project)
                            .withName("Removing import scripts")
                            .run(() -> ddlLoader.removeImportScripts(rdbmsStore));
                } catch (IOException ex) {
                    new ExceptionEvent(this, ex, true, false)
                            .post(project);
                }
                wizard = new GenerateModelWizard(project, rdbmsStore);
            } else {
                return;
            }
        }
        wizard.show();
    }

    /**
     * Builds an HTML bullet list of script names. For example, keys a.sql and b.sql give
     * <ul><li>a.sql</li><li>b.sql</li></ul>. It is called only with a non-empty key set, because
     * an empty map takes the other branch.
     */
    private String scriptNamesToMarkedList(Collection<String> existsImportScript) {
        return StreamEx.of(existsImportScript)
                .joining("</li><li>", "<ul><li>", "</li></ul>");
    }

    /**
     * Prefers the selected data store nodes, keeping only RDBMS stores that are not HSQL. For
     * example, selecting a single HSQL store leaves this list empty and triggers the fallback to
     * all of the project's RDBMS stores.
     */
    @Nullable
    private RdbmsStore getRdbmsStore(AnActionEvent event, Project project, StudioProject cubaProject) {
        List<RdbmsStore> validDataStores = StreamEx.of(CubaActionUtil.getSpecifySelectedNodes(event, DataStoreSection.class))
                .map(DataStoreSection::getDataStore)
                .select(RdbmsStore.class)
                .filter(GenerateModelAction::isNotHsql)
                .toImmutableList();
        if (validDataStores.isEmpty()) {
            List<RdbmsStore> allDataStores = DataStore.getAllRdbms(cubaProject);
            validDataStores = StreamEx.of(allDataStores)
                    .filter(GenerateModelAction::isNotHsql)
                    .toList();
            // Nothing usable was found. If the project has no RDBMS stores at all, an error
            // notification is shown; if it has some but all are HSQL, a warning dialog is shown.
            // Null is returned in both cases.
            if (validDataStores.isEmpty()) {
                if (allDataStores.isEmpty()) {
                    CubaNotificationsManager.showNotification("",
                            EntityResourceBundle.message("ChooseDataStore.noCoreModule"), NotificationType.ERROR);
                } else {
                    Messages.showWarningDialog(
                            DbFirstResourceBundle.message("GenerateModelFromDb.onlyHsqlDataStore"),
                            DbFirstResourceBundle.message("GenerateModelFromDb.generateModel")
                    );
                }
                return null;
            }
        }

        // A single candidate is used directly. Two or more open RdbmsChooserDialog, whose result
        // is passed back unchanged to doActionPerformed, which stops on null.
        return validDataStores.size() == 1
                ? validDataStores.get(0)
                : new RdbmsChooserDialog(project, validDataStores).showAndGetRdbmsStore();
    }

    /**
     * Only a MainDataStore is checked: a missing database stops with an error, and missing
     * required tables for the project and its base projects ask to update the database. Other
     * stores skip both checks and run the callback at once. A SQLException from the checks is
     * posted as an ExceptionEvent, and the callback is not run.
     */
    private void checkDbState(Project project, RdbmsStore rdbmsStore, BiConsumer<Project, RdbmsStore> runAfterDbUpdate) {
        try {
            DbManager dbManager = DbManager.getInstance(project);
            if (rdbmsStore instanceof MainDataStore &&
                    !dbManager.dbExists(rdbmsStore)) {
                CubaNotificationsManager.showNotification("",
                        DbFirstResourceBundle.message("DataModelNavigatorContent.dbNotExist.msg"), NotificationType.ERROR);
                return;
            }

            if (rdbmsStore instanceof MainDataStore
                    && !dbManager.requiredTablesExist(rdbmsStore, StudioProject.getInstance(project).allBaseProjects())) {
                DialogWrapper dialog = (DialogWrapper) StudioDialogManager.buildConfirmDialog(project)
                        .setCustomTitle(AppResourceBundle.message("ToolsPanel.warning.title"))
                        .setTextAsHtml(DbFirstResourceBundle.message("DataModelNavigatorContent.requiredTableNotExist.msg"))
                        .setCustomOkButtonText(AppResourceBundle.message("ToolsPanel.updateDb"))
                        .build();
                // Cancelling the confirm dialog ends here without opening the wizard.
                if (dialog.showAndGet()) {
                    // The callback runs only once updateDatabase calls back, and it is queued with
                    // invokeLater so the wizard's dialogs open on the UI thread.
                    ProjectControl.getInstance(project).updateDatabase(() ->
                            ApplicationManager.getApplication().invokeLater(() ->
                                    runAfterDbUpdate.accept(project, rdbmsStore)
                            )
                    );
                }
            } else {
                runAfterDbUpdate.accept(project, rdbmsStore);
            }
        } catch (SQLException ex) {
            new ExceptionEvent(this, ex, true, false)
                    .post(project);
        }
    }
}
