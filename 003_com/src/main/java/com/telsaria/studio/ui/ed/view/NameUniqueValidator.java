/*
 * Rejects a view name that another view of the same entity already uses, unless the extends or
 * overwrite settings allow the clash. Both settings are read live from the panel's selects.
 */
package com.telsaria.studio.ui.ed.view;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

class NameUniqueValidator extends AbstractStringValidatorExt {
    final ViewPropertiesPanel panel;

    public NameUniqueValidator(ViewPropertiesPanel panel) {
        super(panel.msg.get("ViewPropertiesPanel.viewNameExist"));
        this.panel = panel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // With no entity there is nothing to compare against, so any non-empty name passes.
        if (panel.view.getEntity() != null) {
            String currentName = Strings.nullToEmpty(value);
            for (View iteratedView : panel.view.getEntity().getViews()) {
                // A view without a view config is never treated as a clash, even when its name
                // matches.
                if (iteratedView.getViewConfig() == null) {
                    continue;
                }
                if (iteratedView != panel.view && currentName.equals(iteratedView.getName())) {
                    // A same-named view in the currently selected view config always conflicts,
                    // whatever extends or overwrite say.
                    if (iteratedView.getViewConfig().equals(panel.viewConfigSelect.getValue())) {
                        return false;
                    }

                    // A clash in another config is allowed when the new view extends that
                    // same-named view, or when overwrite is checked. For example, the name browse
                    // with overwrite true passes.
                    if (iteratedView.getName().equals(panel.extendsSelect.getValue())) {
                        continue;
                    }

                    if (Boolean.TRUE.equals(panel.overwrite.getValue())) {
                        continue;
                    }

                    return false;
                }
            }
        }
        return true;
    }
}
