/*
 * Runnable that, when run, makes the given entity design page check for external changes.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
class EditorRefreshTask implements Runnable {

    final EntityDesignPage editor;

    EditorRefreshTask(EntityDesignPage editor) {
        this.editor = editor;
    }

    @Override
    public void run() {
        editor.checkExternalChanges();
    }
}
