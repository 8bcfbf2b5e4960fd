/*
 * Enables the readOnly field only when the changed boolean property is true; otherwise it locks
 * readOnly to true.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;

public class CreateFieldAction implements PropertyAction {
    private final AttributeForm props;

    public CreateFieldAction(AttributeForm props) {
        this.props = props;
    }

    @Override
    public void fire(String changedPropertyId) {
        // A null or non-Boolean value counts as false and takes the locking branch.
        final boolean enabled = Boolean.TRUE.equals(props.getPropertyValue(changedPropertyId));
        props.setEnabledField("readOnly", enabled);
        if (!enabled) {
            props.setPropertyValue("readOnly", true);
        }
    }
}
