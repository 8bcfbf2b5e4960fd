/*
 * Builds the editor's form fields by taking Vaadin's default field for each property and then
 * adjusting it by property id. The entity field is made read-only under the caption "Entity". The
 * view field is replaced by a combo box of the entity's views, wired to ViewChangeListener so
 * selections reach the editor. The fetch type is replaced by a combo box of the enum values. Every
 * returned field is then made non-required, full-width and, when the editor is read-only, disabled
 * unless it is already read-only.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.View.FetchType;
import com.telsaria.studio.ui.common.TestIds;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.Arrays;
import java.util.List;

class ViewFieldFactory extends DefaultFieldFactory {

    final ViewDetailsPanel editor;

    ViewFieldFactory(ViewDetailsPanel editor) {
        this.editor = editor;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        Field field = super.createField(item, propertyId, uiContext);

        // Required is switched off here, so the error text set next only shows if required is
        // turned back on, for example "Field view is required\n".
        field.setRequired(false);
        field.setRequiredError(String.format("Field %s is required\n", propertyId));

        if ("entityPresentation".equals(propertyId)) {
            field.setReadOnly(true);
            field.setCaption("Entity");
        } else if ("view".equals(propertyId)) {
            // This branch and the fetch branch replace the default field, so the required settings
            // above do not carry over to these combo boxes.
            List<View> views = editor.entityItem.getEntity().getViews();
            field = new ComboBox("View", views);
            TestIds.setComponentId(field, "VIEW_PROPS_VIEW_FIELD");
            ((ComboBox) field).setImmediate(true);
            field.addValueChangeListener(new ViewChangeListener(this));
        } else if ("fetchType".equals(propertyId)) {
            // ID_TOSTRING captions each item with its enum constant's toString().
            field = new ComboBox("Fetch", Arrays.asList(FetchType.values()));
            ((ComboBox)field).setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
        }

        if (field instanceof AbstractField) {
            ((AbstractField) field).setImmediate(true);
        }

        if (field instanceof TextField) {
            ((TextField) field).setNullRepresentation("");
        }

        // Fields that are already read-only, such as the entity field, stay enabled; the rest are
        // disabled when the whole editor is read-only.
        if (editor.readOnly && !field.isReadOnly())
            field.setEnabled(false);

        field.setWidth(100F, Unit.PERCENTAGE);

        return field;
    }
}
