/*
 * Builds the form fields for a property detail panel. It starts from Vaadin's default field and
 * replaces it with combo boxes for "view" and "fetchType". Every resulting field is made immediate
 * and full width. On a read-only panel each field is disabled.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.ui.ed.view.ViewPropertyPanel;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.Arrays;
import java.util.List;

class PropertyFieldFactory extends DefaultFieldFactory {

    final ViewPropertyPanel panel;

    PropertyFieldFactory(ViewPropertyPanel panel) {
        this.panel = panel;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        Field field = super.createField(item, propertyId, uiContext);
        // Every field starts as not required, but still gets an error text built from its id, for
        // example "Field view is required" followed by a newline.
        field.setRequired(false);
        field.setRequiredError(String.format("Field %s is required\n", propertyId));
        if ("entityPresentation".equals(propertyId)) {
            field.setReadOnly(true);
            field.setCaption("Entity");
        } else if ("view".equals(propertyId)) {
            // The choices are the views of the property's entity. Picking one runs
            // ViewComboChangeListener, which writes the view back to the property and notifies the
            // owner panel.
            List<View> views = panel.property.getEntity().getViews();
            field = new ComboBox("View", views);
            DebugIdHelper.setDebugId(field, "VIEW_PROPS_VIEW_FIELD");
            ((ComboBox) field).setImmediate(true);
            field.addValueChangeListener(new ViewComboChangeListener(this));

        } else if ("fetchType".equals(propertyId)) {
            // Offers every FetchType constant, captioned by its toString.
            field = new ComboBox("Fetch", Arrays.asList(FetchType.values()));
            ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        }
        if (field instanceof AbstractField) {
            ((AbstractField) field).setImmediate(true);
        }
        if (field instanceof TextField)
            ((TextField) field).setNullRepresentation("");
        // The entity field is already read-only, so it stays read-only rather than disabled. All
        // other fields on a read-only panel are disabled.
        if (panel.readOnly && !field.isReadOnly()) {
            field.setEnabled(false);
        }
        field.setWidth(100, Sizeable.Unit.PERCENTAGE);
        return field;
    }
}
