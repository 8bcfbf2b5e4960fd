/*
 * Rejects the reserved names _local, _minimal and _base as view names.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

import java.util.Arrays;

class ViewNameValidator extends AbstractStringValidatorExt {
    final ViewPropertiesPanel panel;

    public ViewNameValidator(ViewPropertiesPanel panel) {
        super(panel.msg.getMessage("ViewPropertiesPanel.reservedSystemViewName"));
        this.panel = panel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // The match is exact and case-sensitive. For example, _Local passes and _local fails.
        return !Arrays.asList("_local", "_minimal", "_base")
                .contains(value);
    }
}
