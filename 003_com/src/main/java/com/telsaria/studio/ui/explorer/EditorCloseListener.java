/*
 * Dialog listener that acts only on button id 0. It runs the editor's related-attribute check and
 * then closes the editor's page with true; any other button does nothing.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.app.OptionsDialog;

public class EditorCloseListener implements OptionsDialog.Listener {

    final EntityDesignPage editor;

    public EditorCloseListener(EntityDesignPage editor) {
        this.editor = editor;
    }

    @Override
    public void onClose(int buttonId) {
        if (buttonId == 0) {
            editor.checkNotSavingRelatedAttr();

            editor.pageContainer.closePage(true);
        }
    }
}
