// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.FileEditorLocation (not in kotlin-compiler): a location in a file editor; the code's editors report none.
package com.intellij.openapi.fileEditor;

public interface FileEditorLocation extends Comparable<FileEditorLocation> {
    FileEditor getEditor();
}
