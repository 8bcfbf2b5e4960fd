// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.impl.EditorWindow (not in kotlin-compiler): a window of editor tabs: the composites of the open files and the selected one (the host has one window).
package com.intellij.openapi.fileEditor.impl;

import java.util.List;

public class EditorWindow {
    private final FileEditorManagerImpl manager;

    EditorWindow(FileEditorManagerImpl manager) {
        this.manager = manager;
    }

    public EditorWithProviderComposite[] getAllComposites() {
        List<EditorWithProviderComposite> composites = manager.getAllSplitters()[0].composites;
        synchronized (manager) {
            return composites.toArray(new EditorWithProviderComposite[0]);
        }
    }

    public EditorWithProviderComposite getSelectedComposite() {
        return manager.getSelectedComposite();
    }
}
