// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl (not in kotlin-compiler): the project's file editor manager: it opens a file with the editors its providers create, records which files are open and which is selected, and tells the project's FILE_EDITOR_MANAGER listeners of a new selection.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

/**
 * Files can only be closed all at once here, through closeAllFiles; IntelliJ's manager also closes
 * single files.
 */
public class FileEditorManagerImpl extends FileEditorManagerEx {
    private final Project project;
    private final EditorsSplitters splitters = new EditorsSplitters();
    private final EditorWindow window = new EditorWindow(this);
    private VirtualFile selectedFile;

    public FileEditorManagerImpl(Project project) {
        this.project = project;
    }

    private EditorWithProviderComposite composite(VirtualFile file) {
        List<EditorWithProviderComposite> found = splitters.findEditorComposites(file);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        EditorWithProviderComposite composite = composite(file);
        if (composite == null) {
            composite = new EditorWithProviderComposite(file);
            for (FileEditorProvider provider : FileEditorProviderManager.getInstance().getProviders(project, file)) {
                composite.addEditor(provider.createEditor(project, file), provider);
            }
            splitters.composites.add(composite);
        }
        select(file);
        return composite.getEditors();
    }

    private void select(VirtualFile file) {
        VirtualFile oldFile = selectedFile;
        FileEditor oldEditor = oldFile == null ? null : getSelectedEditor(oldFile);
        selectedFile = file;
        FileEditor newEditor = file == null ? null : getSelectedEditor(file);
        if (oldEditor != newEditor) {
            if (oldEditor != null) {
                oldEditor.deselectNotify();
            }
            if (newEditor != null) {
                newEditor.selectNotify();
            }
            project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
                    .selectionChanged(new FileEditorManagerEvent(this, oldFile, oldEditor, file, newEditor));
        }
    }

    /** Opens the file and moves its text editor to the descriptor's place. */
    @Override
    public synchronized List<FileEditor> openEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        FileEditor[] editors = openFile(descriptor.getFile(), focusEditor);
        for (FileEditor editor : editors) {
            if (editor instanceof TextEditor && ((TextEditor) editor).canNavigateTo(descriptor)) {
                ((TextEditor) editor).navigateTo(descriptor);
            }
        }
        return Arrays.asList(editors);
    }

    /** Opens the file, selects its text editor and moves it to the descriptor's place. */
    @Override
    public synchronized Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        for (FileEditor editor : openEditor(descriptor, focusEditor)) {
            if (editor instanceof TextEditor) {
                composite(descriptor.getFile()).setSelectedEditor(editor);
                return ((TextEditor) editor).getEditor();
            }
        }
        return null;
    }

    @Override
    public synchronized VirtualFile[] getOpenFiles() {
        return splitters.composites.stream().map(EditorComposite::getFile).toArray(VirtualFile[]::new);
    }

    @Override
    public synchronized VirtualFile[] getSelectedFiles() {
        return selectedFile == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{selectedFile};
    }

    @Override
    public synchronized FileEditor getSelectedEditor() {
        return selectedFile == null ? null : getSelectedEditor(selectedFile);
    }

    @Override
    public synchronized FileEditor getSelectedEditor(VirtualFile file) {
        EditorWithProviderComposite composite = composite(file);
        return composite == null ? null : composite.getSelectedEditor();
    }

    synchronized EditorWithProviderComposite getSelectedComposite() {
        return selectedFile == null ? null : composite(selectedFile);
    }

    @Override
    public EditorWindow[] getWindows() {
        // This stub always has exactly one window and one splitters area, while IntelliJ's manager
        // can hold several split windows.
        return new EditorWindow[]{window};
    }

    @Override
    public synchronized FileEditor[] getSelectedEditors() {
        FileEditor editor = getSelectedEditor();
        return editor == null ? new FileEditor[0] : new FileEditor[]{editor};
    }

    @Override
    public synchronized Editor getSelectedTextEditor() {
        FileEditor editor = getSelectedEditor();
        return editor instanceof TextEditor ? ((TextEditor) editor).getEditor() : null;
    }

    /** Selects, in the open file, the editor its provider with this id created. */
    @Override
    public synchronized void setSelectedEditor(VirtualFile file, String fileEditorProviderId) {
        EditorWithProviderComposite composite = composite(file);
        if (composite == null) {
            return;
        }
        FileEditorProvider[] providers = composite.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getEditorTypeId().equals(fileEditorProviderId)) {
                FileEditor chosen = composite.getEditors()[i];
                FileEditor old = composite.getSelectedEditor();
                composite.setSelectedEditor(chosen);
                if (file.equals(selectedFile) && old != chosen) {
                    if (old != null) {
                        old.deselectNotify();
                    }
                    chosen.selectNotify();
                    project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
                            .selectionChanged(new FileEditorManagerEvent(this, file, old, file, chosen));
                }
                return;
            }
        }
    }

    @Override
    public synchronized FileEditor[] getAllEditors() {
        List<FileEditor> all = new ArrayList<>();
        for (EditorComposite composite : splitters.composites) {
            all.addAll(Arrays.asList(composite.getEditors()));
        }
        return all.toArray(new FileEditor[0]);
    }

    @Override
    public synchronized FileEditor[] getAllEditors(VirtualFile file) {
        EditorWithProviderComposite composite = composite(file);
        return composite == null ? new FileEditor[0] : composite.getEditors();
    }

    @Override
    public synchronized List<JComponent> getTopComponents(FileEditor editor) {
        // no component is added above an editor here
        return new ArrayList<>();
    }

    public EditorsSplitters[] getAllSplitters() {
        return new EditorsSplitters[]{splitters};
    }

    /** Closes every open file and disposes its editors. */
    public synchronized void closeAllFiles() {
        // No per-file close event goes out here, only the change to a null selection; IntelliJ's
        // listeners are told of each closed file.
        for (FileEditor editor : getAllEditors()) {
            Disposer.dispose(editor);
        }
        splitters.composites.clear();
        select(null);
    }
}
