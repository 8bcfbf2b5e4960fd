// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.FileEditorProvider (not in kotlin-compiler): says which files it edits and creates the code's editor of a file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jdom.Element;

public interface FileEditorProvider {
    boolean accept(Project project, VirtualFile file);

    FileEditor createEditor(Project project, VirtualFile file);

    String getEditorTypeId();

    FileEditorPolicy getPolicy();

    default void writeState(FileEditorState state, Project project, Element targetElement) {
    }
}
