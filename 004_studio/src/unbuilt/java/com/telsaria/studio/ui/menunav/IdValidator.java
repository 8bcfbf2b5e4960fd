/*
 * Rejects a non-empty id that another item already uses: any match in the editor's existing ids
 * fails unless it equals the id of the item being edited, so keeping its own id passes.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.common.validators.base.AbstractNotEmptyValidator;

class IdValidator extends AbstractNotEmptyValidator {

    final MenuItemEditor editor;

    public IdValidator(final MenuItemEditor outer, String message) {
        super(message);
        this.editor = outer;
    }

    @Override
    protected boolean isValidNotEmptyValue(String o) {
        for (String existingId : editor.existingIds) {
            if (existingId.equals(o) && !existingId.equals(editor.itemModel.getId()))
                return false;
        }
        return true;
    }
}
