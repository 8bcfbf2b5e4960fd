/*
 * Keeps the "conversionType" field in step with the attribute type. The field is shown only for a
 * String type when the project's base group passes the 6.6-plus check, and in every other case it
 * is hidden and cleared.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class ConversionTypeListener implements PropertyChangeHandler {

    final AttributePropertiesPanel editor;

    ConversionTypeListener(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        Field field = editor.props.getField("conversionType");
        if (field == null) {
            return;
        }
        
        Field typeField = editor.props.getField("type");
        // A missing type field, any non-String type, or an older base group makes visible false.
        boolean visible = typeField != null
                && typeField.getValue() == Datatypes.BasicDatatype.String
                && BaseProjectVersions.platform_6_6_plus(
                editor.project.getBaseProjectsGroup()
        );

        editor.props.setVisibleField(field, visible);

        // The value is cleared on hide so that a conversion type the user can no longer see is not
        // kept.
        if (!visible) {
            FormHelper.setPropertyValue(field, null);
        }
    }
}
