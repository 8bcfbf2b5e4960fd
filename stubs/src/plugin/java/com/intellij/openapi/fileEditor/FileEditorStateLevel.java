// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.FileEditorStateLevel (not in kotlin-compiler): how much of a file editor's state is asked for.
package com.intellij.openapi.fileEditor;

public enum FileEditorStateLevel {
    FULL
}
