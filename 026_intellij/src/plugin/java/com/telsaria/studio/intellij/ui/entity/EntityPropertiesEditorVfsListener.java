package com.telsaria.studio.intellij.ui.entity;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.IncorrectOperationException;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Reloads the editor when another entity or enum file
 * is about to be deleted
 */
class EntityPropertiesEditorVfsListener implements BulkFileListener {

    final Project project;
    final EntityPropertiesEditor editor;

    EntityPropertiesEditorVfsListener(EntityPropertiesEditor editor, Project project) {
        this.editor = editor;
        this.project = project;
    }

    /**
     * Runs before the deletion, while the files are still there to be checked. Only the reload is
     * deferred to the UI thread and dropped if the editor has been disposed by then.
     * Only files still valid at that point are looked at.
     */
    @Override
    public void before(@NotNull List<? extends VFileEvent> events) {
        if (!editor.isEditorOpened()) {
            return;
        }
        // The edited file itself and directories are skipped. At most one reload
        // happens per batch, however many files match.
        boolean matched = StreamEx.of(events)
                .select(VFileDeleteEvent.class)
                .map(VFileDeleteEvent::getFile)
                .filter(f -> !f.equals(editor.editingFile))
                .filter(VirtualFile::isValid)
                .filter(f -> !f.isDirectory())
                .findAny(f -> {
                    // A deleted file counts when an entity or an enum is found within
                    // that single file.
                    GlobalSearchScope scopeForFile = GlobalSearchScope.fileScope(project, f);
                    return !editor.entitySearch.getEntities(scopeForFile).isEmpty()
                            || !editor.enumSearch.getEnums(scopeForFile).isEmpty();
                })
                .isPresent();
        if (!matched) {
            return;
        }
        ApplicationManager.getApplication().invokeLater(
                () -> editor.reload(),
                it -> {
                    // kotlin-compiler 1.4.32's Disposer has no isDisposed; registering a child under
                    // a disposed parent throws, which tells the same.
                    Disposable probe = Disposer.newDisposable();
                    try {
                        Disposer.register(editor, probe);
                        return false;
                    } catch (IncorrectOperationException e) {
                        return true;
                    } finally {
                        Disposer.dispose(probe);
                    }
                });
    }
}
