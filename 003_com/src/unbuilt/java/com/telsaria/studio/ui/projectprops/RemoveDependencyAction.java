/*
 * Picker action that deletes the whole grid row holding its DependencyLayout.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class RemoveDependencyAction extends AbstractPickerField.Action {
    final AdvancedProjectPropertiesPanel presenter;
    final GridLayout layout;
    final DependencyLayout owner;

    RemoveDependencyAction(DependencyLayout owner, String caption, AdvancedProjectPropertiesPanel presenter, GridLayout layout) {
        super(caption);
        this.owner = owner;
        this.presenter = presenter;
        this.layout = layout;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent e, AbstractPickerField source) {
        GridLayout.Area area = layout.getComponentArea(this.owner);
        // If the layout is no longer in the grid, for example after an earlier removal, the click
        // does nothing instead of throwing.
        if (area == null) {
            return;
        }
        layout.removeRow(area.getRow1());
    }
}
