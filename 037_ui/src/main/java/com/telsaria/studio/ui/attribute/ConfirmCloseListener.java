/*
 * Handles the answer from a close-confirmation prompt: result 0 applies the editor's changes and
 * then closes its dialog, and any other result leaves the editor as it is.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.app.CloseCallback;

class ConfirmCloseListener implements CloseCallback {

    final AttributeEditor owner;

    ConfirmCloseListener(AttributeEditor owner) {
        this.owner = owner;
    }

    @Override
    public void onClose(int result) {
        if (result == 0) {
            owner.applyChanges();
            owner.dialog.close(true);
        }
    }
}
