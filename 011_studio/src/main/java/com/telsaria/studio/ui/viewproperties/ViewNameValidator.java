/*
 * Rejects a view name that another view of the same entity already uses, unless the clash is
 * allowed. A name that clashes with a view of a different config is allowed when that view is the
 * one being extended or the panel's overwrite box is ticked.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.google.common.base.Strings;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

class ViewNameValidator extends AbstractStringValidatorExt {

    final ViewPropertiesPanel owner;

    public ViewNameValidator(ViewPropertiesPanel owner) {
        super(owner.msg.getMessage("ViewPropertiesPanel.viewNameExist"));
        this.owner = owner;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // With no entity there are no sibling views to compare against, so any name passes.
        if (owner.view.getEntity() != null) {
            value = Strings.nullToEmpty(value);
            for (View view : owner.view.getEntity().getViews()) {
                // Views without a config and the view being edited are skipped. A name match with
                // the same config as the selected one is always rejected. A match with a different
                // config is rejected unless the matching view is the extends choice or overwrite
                // is ticked.
                if (view.getViewConfig() != null && view != owner.view && value.equals(view.getName()))
                    if (view.getViewConfig().equals(owner.viewConfigSelect.getValue())) {
                        return false;
                    } else if (!view.getName().equals(owner.extendsSelect.getValue())
                            && !Boolean.TRUE.equals(owner.overwrite.getValue())) {
                        return false;
                    }
            }
        }
        return true;
    }
}
