/*
 * Guava predicate applied while the enum tree is built: it keeps only non-null enums whose
 * editing-support flag is set, so all other enums never appear in the navigator.
 */
package com.telsaria.studio.ui.enums;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.Enum;

import javax.annotation.Nullable;

class EditingSupportFilter implements Predicate<Enum> {
    final EnumContainer container;

    EditingSupportFilter(EnumContainer container) {
        this.container = container;
    }

    @Override
    public boolean apply(@Nullable Enum enumDefinition) {
        return enumDefinition != null && enumDefinition.isEditingSupport();
    }
}
