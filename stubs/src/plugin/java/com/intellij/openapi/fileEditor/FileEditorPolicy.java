// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.FileEditorPolicy (not in kotlin-compiler): where a provider's editor goes beside the default one.
package com.intellij.openapi.fileEditor;

public enum FileEditorPolicy {
    NONE,
    HIDE_DEFAULT_EDITOR,
    PLACE_AFTER_DEFAULT_EDITOR
}
