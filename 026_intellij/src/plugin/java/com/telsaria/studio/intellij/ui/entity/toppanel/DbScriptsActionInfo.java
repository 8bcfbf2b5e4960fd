/*
 * Notification-panel popup that lists the init scripts of an entity's RDBMS data store and opens
 * the chosen one at the entity's table, or offers to generate the scripts when they are missing.
 * isShow decides whether the button belongs on the panel at all. getItems builds the entries from
 * the files DdlLoader reports, and onSelectItem either starts generation or reads the chosen file
 * and searches it for the table's block. Each entry wraps a VirtualFile with its shown caption;
 * the generate entry has no file.
 */
package com.telsaria.studio.intellij.ui.entity.toppanel;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.AbstractDdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.ed.ddl.TableLocation;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.PresentationWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbScriptsActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<PresentationWrapper<VirtualFile>> {

    /**
     * onSelectItem compares against this caption to choose between a confirm dialog and a plain
     * notification when the table is missing.
     */
    private static final String INIT_TABLE_CAPTION = "Init Table";
    private static final String GENERATE_DATABASE_SCRIPTS_CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.generateDatabaseScripts");

    public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.dbScripts");
    public static final Icon ICON = CubaIcons.Tree.DataStores;

    private Entity entity;
    private Project project;

    private DdlLoader ddlLoader;

    public DbScriptsActionInfo(Entity entity, Project project, DdlLoader ddlLoader) {
        this.entity = entity;
        this.project = project;
        this.ddlLoader = ddlLoader;
    }

    /**
     * True only for a persistent entity with a non-empty table name whose data store is an
     * RdbmsStore with an updatable DDL type; getItems relies on this check when it casts the data
     * store to RdbmsStore.
     */
    public static boolean isShow(EntityPsi entityPsi) {
        if (entityPsi.isPersistentEntity() && !StringUtil.isEmpty(EntityDesignHelper.getTableName(entityPsi))) {
            DataStore ds = entityPsi.getDataStore();
            return ds instanceof RdbmsStore && ((RdbmsStore) ds).getGenerateDdlType().isUpdatable();
        }
        return false;
    }

    @NotNull
    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Nullable
    @Override
    public Icon getItemIcon(@NotNull Object item) {
        // The generate entry gets the Add icon, and every other item the generic file icon.
        return GENERATE_DATABASE_SCRIPTS_CAPTION.equals(item) ? AllIcons.General.Add : AllIcons.FileTypes.Custom;
    }

    @NotNull
    @Override
    public String getCaption() {
        return CAPTION;
    }

    @Override
    protected List<PresentationWrapper<VirtualFile>> getItems() {
        RdbmsStore rdbmsStore = (RdbmsStore) entity.getDataStore();
        RdbmsStore.GenerateDdlType generateDdlType = rdbmsStore.getGenerateDdlType();

        // With a creatable DDL type but no init scripts yet, the only entry is the generate entry,
        // whose source is null.
        if (generateDdlType.isCreatable() && !ddlLoader.initScriptsExist(rdbmsStore)) {
            return Collections.singletonList(new PresentationWrapper<>(null, GENERATE_DATABASE_SCRIPTS_CAPTION));
        } else {
            List<PresentationWrapper<VirtualFile>> vfs = new ArrayList<>();
            VirtualFile dbScriptsPath = ddlLoader.getDbInitScriptsPath(rdbmsStore);

            // With no scripts folder the list stays empty; a store whose DDL type is updatable but
            // not creatable also ends with an empty list, because both files are added only when
            // creatable.
            if (dbScriptsPath != null) {
                if (generateDdlType.isCreatable()) {
                    VirtualFile createTableScript = dbScriptsPath.findChild("10.create-db.sql");
                    if (createTableScript != null) {
                        vfs.add(new PresentationWrapper<>(createTableScript, INIT_TABLE_CAPTION));
                    }
                }
                // The constraints file is looked up separately from the create file, so either
                // entry can appear without the other.
                VirtualFile createTableScript = dbScriptsPath.findChild("20.create-db.sql");
                if (createTableScript != null && generateDdlType.isCreatable())
                    vfs.add(new PresentationWrapper<>(createTableScript, "Init Constraints"));
            }
            return vfs;
        }
    }

    @Override
    protected void onSelectItem(@NotNull PresentationWrapper<VirtualFile> selectedItem) {
        // Handled first because the generate entry has no file to read.
        if (GENERATE_DATABASE_SCRIPTS_CAPTION.equals(selectedItem.getPresentationName())) {
            EntityEditorNotificationProvider.generateDbScripts(project);
            return;
        }

        String tableName = EntityDesignHelper.getTableName(entity);
        // Without a table name there is nothing to search for, so the selection is ignored.
        if (StringUtil.isEmpty(tableName)) {
            return;
        }

        VirtualFile vf = selectedItem.getSource();
        StringBuilder sb = new StringBuilder(CubaVfsUtil.readString(vf));
        // The whole script is read into memory and scanned for the table's block; NOT_FOUND means
        // the file has no section for this table.
        TableLocation tableLocation = AbstractDdlGenerator.getLocationIn(sb, tableName);

        if (tableLocation == TableLocation.NOT_FOUND) {
            if(INIT_TABLE_CAPTION.equals(selectedItem.getPresentationName())) {
                // Result 0 is the first option, the generate-scripts button, so generation runs
                // only on that choice; Cancel or closing the dialog does nothing.
                if(0 == Messages.showOkCancelDialog(project, EntityResourceBundle.message(
                        "EntityEditorNotificationProvider.initScriptsNotFound", selectedItem.getSource()),
                        AppResourceBundle.message("ConfirmDialog.title"),
                        EntityResourceBundle.message("EntityEditorNotificationProvider.generateDatabaseScripts"),
                        "Cancel",
                        Messages.getWarningIcon())){
                    EntityEditorNotificationProvider.generateDbScripts(project);
                }
            } else {
                String message = EntityResourceBundle.message("EntityEditorNotificationProvider.constrainScriptsNotFound", selectedItem.getSource());
                CubaNotificationsManager.showNotification(null, message);
            }
        } else {
            // The file is opened later on the event dispatch thread, with the caret at the start
            // of the table block's content and the text editor made the selected editor for that
            // file.
            ApplicationManager.getApplication().invokeLater(() -> {
                FileEditorManager fem = FileEditorManager.getInstance(project);
                OpenFileDescriptor descriptor = new OpenFileDescriptor(project, vf, tableLocation.getBlockContentBegin());
                descriptor.navigate(true);
                fem.setSelectedEditor(vf, TextEditorProvider.getInstance().getEditorTypeId());
            });
        }
    }
}
