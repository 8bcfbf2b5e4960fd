/*
 * Handles the answer to a prompt about unsaved attribute edits, then opens the editor's pending
 * attribute with the map given at construction.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.app.CloseCallback;

import java.util.Collections;
import java.util.Map;

class ResultCloseListener implements CloseCallback {

    final Map map;
    final AttributeEditor owner;

    ResultCloseListener(AttributeEditor owner, Map map) {
        this.owner = owner;
        this.map = map;
    }

    /**
     * Result 0 applies and closes, 1 stores the edited copy in the entity, 2 discards; any other
     * code only continues.
     */
    @Override
    public void onClose(int result) {
        if (result == 0) {
            owner.applyChanges();
            owner.dialog.close(true);
        } else if (result == 1) {
            // Replaces every element of the entity's attribute list that equals the attribute
            // being edited with the edited version, keeping the list's order and size.
            Collections.replaceAll(owner.entity.getAttributes(), owner.attribute, owner.getEditedAttribute());
            owner.setModified(true);
            owner.refreshAttributes();
        } else if (result == 2) {
            owner.discardChanges();
        }
        // Runs for every result code, including 0 after the dialog has closed, so pendingAttribute
        // must already be set when this listener fires.
        owner.openAttribute(owner.pendingAttribute, map);
    }
}
