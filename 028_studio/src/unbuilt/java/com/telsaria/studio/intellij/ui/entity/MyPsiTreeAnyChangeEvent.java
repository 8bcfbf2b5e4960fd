/*
 * Refreshes one entity properties editor on the UI thread when its own file's PSI tree changes,
 * keeping the attribute that was selected.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.psi.PsiTreeAnyChangeEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.concurrent.atomic.AtomicReference;

class MyPsiTreeAnyChangeEvent implements PsiTreeAnyChangeEvent {

    private final VirtualFile virtualFile;
    final EntityPropertiesEditor editor;

    public MyPsiTreeAnyChangeEvent(EntityPropertiesEditor editor, VirtualFile virtualFile) {
        this.editor = editor;
        this.virtualFile = virtualFile;
    }

    @Override
    public void modified(VirtualFile file) {
        // Cheap filter on the calling thread, ignoring other files and inactive editors before
        // anything is queued.
        if (!editor.active || !virtualFile.equals(file)) {
            return;
        }
        ApplicationManager.getApplication().invokeLater(() -> {
            // Checked again because the editor may close or lose its panel before the queued
            // runnable runs.
            if (!editor.isActive() || editor.editorPanel == null) {
                return;
            }
            // A holder the lambda can write into, since the lambda cannot assign a local variable.
            AtomicReference<String> attrName = new AtomicReference<>();
            editor.trySynchronously(() -> attrName.set(editor.editorPanel.getSelectedAttrName()));
            // Runs after the selection is read, so that selection can be restored afterward when
            // it was not null.
            editor.selectNotify();
            if (attrName.get() != null) {
                editor.trySynchronously(() -> editor.editorPanel.selectAttribute(attrName.get()));
            }
        });
    }
}
