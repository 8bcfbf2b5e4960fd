/*
 * Rejects a view name that another view of the same entity already uses.
 */
package com.telsaria.studio.ui.view.design;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.ui.common.validation.base.StringValueValidator;

class ViewNameValidator extends StringValueValidator {

    final ViewPropertiesPanel panel;

    public ViewNameValidator(ViewPropertiesPanel panel) {
        super("View with the given name already exists");
        this.panel = panel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String newValue) {
        newValue = Strings.nullToEmpty(newValue);
        // The edited view is skipped by reference, so keeping its current name passes, while
        // renaming it to the name of another view of the entity, such as an existing "browse",
        // fails.
        for (ViewDescriptor descriptor : panel.view.getEntity().getViews()) {
            if (descriptor != panel.view && newValue.equals(descriptor.getName()))
                return false;
        }
        return true;
    }
}
