package com.telsaria.studio.ui.explorer;

/**
 * Same action as EditorRefreshTask: the editor checks for external changes.
 */
class EditorReloadTask implements Runnable {

    final EntityDesignPage editor;

    EditorReloadTask(EntityDesignPage editor) {
        this.editor = editor;
    }

    @Override
    public void run() {
        editor.checkExternalChanges();
    }
}
