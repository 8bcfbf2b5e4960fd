// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.FileEditorManagerListener (not in kotlin-compiler): listens on the project's message bus to the selected file changing.
package com.intellij.openapi.fileEditor;

import com.intellij.util.messages.Topic;

public interface FileEditorManagerListener {
    Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER =
            Topic.create("file editor events", FileEditorManagerListener.class);

    default void selectionChanged(FileEditorManagerEvent event) {
    }
}
