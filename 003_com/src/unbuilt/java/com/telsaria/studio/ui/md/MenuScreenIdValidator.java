/*
 * Rejects a non-empty screen item id that equals an entry in the editor's existing ids, except an
 * entry matching the item's own current identifier, so an unchanged id passes.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

class MenuScreenIdValidator extends AbstractStringValidatorExt {

    final MenuScreenItemEditor owner;

    public MenuScreenIdValidator(MenuScreenItemEditor owner, String errorMessage) {
        super(errorMessage);
        this.owner = owner;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        for (String id : owner.existingIds) {
            if ((!id.equals(owner.menuScreenItem.getItemIdentifier())) && (id.equals(value))) {
                return false;
            }
        }
        return true;
    }
}
