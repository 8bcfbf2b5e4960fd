/*
 * Runnable that, when run, makes the given entity design page check for external changes, the same
 * as EditorRefreshTask.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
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
