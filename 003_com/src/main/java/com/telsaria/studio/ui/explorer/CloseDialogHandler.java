/*
 * Acts on the option chosen in the dialog for an entity design page: 0 checks related attributes
 * and then closes the page, 1 records the commit, applies and commits local changes, and 2 shows a
 * diff.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.app.OptionsDialog;

import java.util.Map;

public class CloseDialogHandler implements OptionsDialog.Listener {
    final Map params;
    final EntityDesignPage editor;

    public CloseDialogHandler(EntityDesignPage editor, Map params) {
        this.editor = editor;
        this.params = params;
    }

    @Override
    public void onClose(int selection) {
        if (selection == 0) {
            editor.checkNotSavingRelatedAttr();
            editor.pageContainer.closePage(true);
        } else if (selection == 1) {
            editor.statManager.onPageCommit(editor.project, editor.getName());
            editor.apply(true);
            editor.commitLocalChanges();
        } else if (selection == 2) {
            editor.showDiff();
        }

        // This runs for every selection, including values outside 0 to 2, so the
        // ask-before-closing setting from params is saved in all cases.
        editor.saveAskBeforeClosingValue(editor.eventEngine, params);
    }
}
