/*
 * Rejects a non-empty id that another menu item already uses, while still accepting the item's
 * current id.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

class UniqueIdValidator extends AbstractStringValidatorExt {

    final MenuItemPage owner;

    public UniqueIdValidator(MenuItemPage owner, String errorMessage) {
        super(errorMessage);
        this.owner = owner;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // Example: usedNames {a, b}, item id a: value a passes, value b fails, value c passes.
        for (String name : owner.usedNames) {
            if (name.equals(value) && !name.equals(owner.item.getId())) {
                return false;
            }
        }
        return true;
    }
}
