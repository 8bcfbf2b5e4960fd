// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.FileEditorState (not in kotlin-compiler): a file editor's state, which the code's editors keep or ignore.
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
    /** The state of an editor that keeps none. */
    FileEditorState INSTANCE = (otherState, level) -> true;

    boolean canBeMergedWith(FileEditorState otherState, FileEditorStateLevel level);
}
