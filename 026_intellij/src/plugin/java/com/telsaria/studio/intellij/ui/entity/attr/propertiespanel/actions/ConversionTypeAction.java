/*
 * Shows the conversionType field only for String attributes and clears its value for every other
 * type.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;

public class ConversionTypeAction implements PropertyAction {
    private final AttributeForm props;

    public ConversionTypeAction(AttributeForm props) {
        this.props = props;
    }

    @Override
    public void fire(String changedPropertyId) {
        // Forms built without a conversionType field are skipped.
        if (props.getField("conversionType") == null) {
            return;
        }

        boolean isString = props.getPropertyValue("type") == Datatypes.BasicDatatype.String;
        props.setVisibleField("conversionType", isString);

        // Clearing keeps a hidden conversion setting from being saved with a non-String type.
        if (!isString) {
            props.setPropertyValue("conversionType", null);
        }
    }
}
