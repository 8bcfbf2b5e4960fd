package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.AbstractDdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.ed.ddl.TableLocation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.PresentationWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Popup listing the entity's database init scripts. When no init scripts exist yet, it offers a
 * single "generate" entry instead.
 */
public class EntityEditorNotificationProvider$DbScriptsActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<PresentationWrapper<VirtualFile>> {

        public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.dbScripts");
        public static final Icon ICON = CubaIcons.Tree.DataStores;

        private Entity entity;
        private Project project;
        private DdlLoader ddlLoader;

        public EntityEditorNotificationProvider$DbScriptsActionInfo(Entity entity, Project project, DdlLoader ddlLoader) {
            this.entity = entity;
            this.project = project;
            this.ddlLoader = ddlLoader;
        }

        /**
         * Shown only for persistent entities whose table name is non-empty.
         */
        public static boolean isShow(EntityPsi entityPsi) {
            return entityPsi.isPersistentEntity() && StringUtil.isNotEmpty(EntityDesignHelper.getTableName(entityPsi));
        }

        @NotNull
        @Override
        public Icon getIcon() {
            return ICON;
        }

        @Nullable
        @Override
        public Icon getItemIcon(@NotNull Object item) {
            return EntityEditorNotificationProvider.GENERATE_DATABASE_SCRIPTS_CAPTION.equals(item)
                    ? AllIcons.General.Add
                    : AllIcons.FileTypes.Custom;
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        @Override
        protected List<PresentationWrapper<VirtualFile>> getItems() {
            List<PresentationWrapper<VirtualFile>> initScripts = new ArrayList<>();
            // With no init scripts, the only item is the generate entry with a null source.
            // onSelectItem recognises it by caption before any file is read.
            if (!ddlLoader.initScriptsExist()) {
                initScripts.add(new PresentationWrapper<>(null, EntityEditorNotificationProvider.GENERATE_DATABASE_SCRIPTS_CAPTION));
                return initScripts;
            }

            // Each script is listed only if its file exists. The list is empty when the path is
            // null or both files are missing.
            VirtualFile modelPath = ddlLoader.getDbInitScriptsPath();
            if (modelPath != null) {
                VirtualFile createDbScript = modelPath.findChild("10.create-db.sql");
                if (createDbScript != null) {
                    initScripts.add(new PresentationWrapper<>(createDbScript, EntityEditorNotificationProvider.INIT_TABLE_CAPTION));
                 }

                VirtualFile createConstraintsScript = modelPath.findChild("20.create-db.sql");
                if (createConstraintsScript != null) {
                    initScripts.add(new PresentationWrapper<>(createConstraintsScript, "Init Constraint"));
                }
            }

            return initScripts;
        }

        @Override
        protected void onSelectItem(@NotNull PresentationWrapper<VirtualFile> selectedItem) {
            if (EntityEditorNotificationProvider.GENERATE_DATABASE_SCRIPTS_CAPTION.equals(selectedItem.getPresentationName())) {
                EntityEditorNotificationProvider.generateDbScripts(project);
                return;
            }

            // An empty table name ends the selection without any message.
            String tableName = EntityDesignHelper.getTableName(entity);
            if (StringUtil.isEmpty(tableName)) {
                return;
            }

            VirtualFile dbInitFile = selectedItem.getSource();
            StringBuilder builder = new StringBuilder(CubaVfsUtil.readString(dbInitFile));
            // Finds where this table's block sits in the script text.
            TableLocation location = AbstractDdlGenerator.getLocationIn(builder, tableName);
            // If the table is missing from the create script, the user is offered a script
            // regeneration. If it is missing from the constraints script, only a notification is
            // shown.
            if (location == TableLocation.NOT_FOUND) {
                if (EntityEditorNotificationProvider.INIT_TABLE_CAPTION.equals(selectedItem.getPresentationName())) {
                    boolean genScripts = StudioDialogManager.buildConfirmDialog(project)
                            .setText(EntityResourceBundle.message("EntityEditorNotificationProvider.initScriptsNotFound", selectedItem.getSource()))
                            .setCustomOkButtonText(EntityResourceBundle.message("EntityEditorNotificationProvider.generateDatabaseScripts"))
                            .build()
                            .showAndGetExitCode() == DialogWrapper.OK_EXIT_CODE;
                    if (genScripts) {
                        EntityEditorNotificationProvider.generateDbScripts(project);
                    }
                } else {
                    CubaNotificationsManager.showNotification(null, EntityResourceBundle.message("EntityEditorNotificationProvider.constrainScriptsNotFound", selectedItem.getSource()));
                }
            } else {
                // Opening the file is deferred to the event queue. The caret lands at the start of
                // the table block, and the plain text editor tab is selected.
                ApplicationManager.getApplication().invokeLater(() -> {
                    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
                    OpenFileDescriptor fileDescriptor = new OpenFileDescriptor(project, dbInitFile, location.getBlockContentBegin());
                    fileDescriptor.navigate(true);
                    fileEditorManager.setSelectedEditor(dbInitFile, TextEditorProvider.getInstance().getEditorTypeId());
                });
            }
        }
    }
