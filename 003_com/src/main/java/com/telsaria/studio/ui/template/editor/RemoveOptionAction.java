/*
 * Button action that each option picker carries; clicking it detaches that picker from its panel's
 * options list through the package-visible optionsLayout field.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

class RemoveOptionAction extends AbstractPickerField.Action {
    final PickerField pickerField;

    final TemplatePropertyPanel panel;

    RemoveOptionAction(TemplatePropertyPanel panel, String id, PickerField pickerField) {
        super(id);
        this.panel = panel;
        this.pickerField = pickerField;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        // Only the row leaves the layout; the bean's options change later, when commitOptions
        // rebuilds them from the rows that remain.
        panel.optionsLayout.removeComponent(pickerField);
    }
}
