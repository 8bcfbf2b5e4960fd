/*
 * Rejects any custom database type id in which the DB_TYPE_ID_VALIDATOR pattern finds a match
 * anywhere, so that pattern describes what an id must not contain.
 */
package com.telsaria.studio.ui.ed.customdb;

import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

class DbIdValidator extends AbstractStringValidatorExt {
    final CustomDbPage page;

    DbIdValidator(CustomDbPage page, String invalidValueMessage) {
        super(invalidValueMessage);
        this.page = page;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return !StudioRegex.DB_TYPE_ID_VALIDATOR.matcher(value).find();
    }
}
