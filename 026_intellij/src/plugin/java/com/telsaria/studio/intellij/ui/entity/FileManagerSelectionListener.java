/*
 * Reacts to editor selection changes, but only when switching between tabs of the same file. When
 * the new tab has no panel under the entity notification key, notifications for the file are
 * refreshed. When that panel is a CubaEditorNotificationPanel, its add-attribute button is shown
 * only on the text editor tab and only when AppStudioUtils.b() is true.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.entity.toppanel.AddAttributeAction;
import com.telsaria.studio.intellij.ui.entity.toppanel.EntityEditorNotificationProvider;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;

import org.jetbrains.annotations.NotNull;

class FileManagerSelectionListener implements FileEditorManagerListener {

    final EntityPropertiesEditor editor;

    FileManagerSelectionListener(EntityPropertiesEditor editor) {
        this.editor = editor;
    }

    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        VirtualFile oldFile = event.getOldFile();
        VirtualFile newFile = event.getNewFile();
        // only switching between editors of the same file is handled
        final boolean sameFile
                = Comparing.equal(oldFile, newFile);
        if (!sameFile) {
            return;
        }

        FileEditor newEditor = event.getNewEditor();
        // Without a new editor there is no tab whose panel could be updated.
        if (newEditor == null) {
            return;
        }

        EditorNotificationPanel userData = newEditor.getUserData(EntityEditorNotificationProvider.KEY);
        // With no panel stored yet, notifications are refreshed so that one can be attached; the
        // button is not touched in this call, because userData is still null and the next check
        // returns.
        if (userData == null && newFile != null) {
            editor.editorNotifications.updateNotifications(newFile);
        }


        if (!(userData instanceof CubaEditorNotificationPanel)) {
            return;
        }

        ActionButton addAttributeItem = ((CubaEditorNotificationPanel) userData)
                .findActionBtnById(AddAttributeAction.CAPTION);
        if (addAttributeItem != null) {
            // For example, switching from the properties tab to the text tab of the same file
            // shows the button if b() holds, and switching back hides it.
            addAttributeItem.setVisible(AppStudioUtils.b() && newEditor instanceof PsiAwareTextEditorImpl);
        }
    }
}
