// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.ex.FileEditorManagerEx (not in kotlin-compiler): the file editor manager's extended interface; the project's manager itself.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.EditorWindow;
import com.intellij.openapi.project.Project;

public abstract class FileEditorManagerEx extends FileEditorManager {
    public static FileEditorManagerEx getInstanceEx(Project project) {
        return (FileEditorManagerEx) getInstance(project);
    }

    public abstract EditorWindow[] getWindows();
}
