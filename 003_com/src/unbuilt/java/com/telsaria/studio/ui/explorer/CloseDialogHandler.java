package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.app.CloseCallback;

import java.util.Map;

class CloseDialogHandler implements CloseCallback {
    final Map params;
    final EntityDesignPage editor;

    CloseDialogHandler(EntityDesignPage editor, Map params) {
        this.editor = editor;
        this.params = params;
    }

    @Override
    public void onClose(int selection) {
        // The selection is the index of the chosen dialog option: 0 applies mappings and closes, 1
        // saves, 2 shows the diff.
        if (selection == 0) {
            editor.applyAttributeMappings();
            editor.pageManager.closePage(true);
        } else if (selection == 1) {
            editor.modelPersister.save(editor.project, editor.getPageId());
            editor.afterSave(true);
            editor.publishSaveEvent();
        } else if (selection == 2) {
            editor.onDiff();
        }

        // Runs for every selection, including any outside 0 to 2.
        editor.sendAskBeforeClosing(editor.eventBus, params);
    }
}
