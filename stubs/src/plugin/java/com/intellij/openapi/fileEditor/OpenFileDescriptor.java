// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.OpenFileDescriptor (not in kotlin-compiler): a file and place in it; navigate() opens the file in the project's file editor manager, which records it as open and selected.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

public class OpenFileDescriptor implements Navigatable {
    private final Project project;
    private final VirtualFile file;
    private final int offset;
    private final int line;
    private final int column;

    public OpenFileDescriptor(Project project, VirtualFile file) {
        this(project, file, -1, -1, -1);
    }

    public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
        this(project, file, offset, -1, -1);
    }

    public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
        this(project, file, -1, line, column);
    }

    private OpenFileDescriptor(Project project, VirtualFile file, int offset, int line, int column) {
        this.project = project;
        this.file = file;
        this.offset = offset;
        this.line = line;
        this.column = column;
    }

    public Project getProject() {
        return project;
    }

    public VirtualFile getFile() {
        return file;
    }

    public int getOffset() {
        return offset;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public void navigate(boolean requestFocus) {
        FileEditorManager.getInstance(project).openEditor(this, requestFocus);
    }

    /** Opens the file in a text editor at this place; false when it has none. */
    public boolean navigateInEditor(Project project, boolean requestFocus) {
        return FileEditorManager.getInstance(project).openTextEditor(this, requestFocus) != null;
    }

    @Override
    public boolean canNavigate() {
        return file.isValid();
    }

    @Override
    public boolean canNavigateToSource() {
        return canNavigate();
    }
}
