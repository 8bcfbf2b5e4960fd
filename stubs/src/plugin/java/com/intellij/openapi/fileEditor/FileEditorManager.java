// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.FileEditorManager (not in kotlin-compiler): the files open in a project's editors, one manager per project (FileEditorManagerImpl keeps them).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import javax.swing.JComponent;

public abstract class FileEditorManager {
    private static final Key<FileEditorManager> KEY = Key.create("host.fileEditorManager");

    public static FileEditorManager getInstance(Project project) {
        // The manager is created on first call and kept in the project's user data under KEY here;
        // IntelliJ gets it from the project's services instead.
        synchronized (KEY) {
            FileEditorManager manager = project.getUserData(KEY);
            if (manager == null) {
                manager = new FileEditorManagerImpl(project);
                project.putUserData(KEY, manager);
            }
            return manager;
        }
    }

    public abstract FileEditor[] openFile(VirtualFile file, boolean focusEditor);

    public abstract List<FileEditor> openEditor(OpenFileDescriptor descriptor, boolean focusEditor);

    public abstract Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor);

    public abstract VirtualFile[] getOpenFiles();

    public abstract VirtualFile[] getSelectedFiles();

    public abstract FileEditor getSelectedEditor();

    public abstract FileEditor getSelectedEditor(VirtualFile file);

    public abstract FileEditor[] getSelectedEditors();

    public abstract Editor getSelectedTextEditor();

    public abstract void setSelectedEditor(VirtualFile file, String fileEditorProviderId);

    public abstract FileEditor[] getAllEditors();

    public abstract FileEditor[] getAllEditors(VirtualFile file);

    public abstract List<JComponent> getTopComponents(FileEditor editor);
}
