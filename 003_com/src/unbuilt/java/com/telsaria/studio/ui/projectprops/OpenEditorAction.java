/*
 * Picker action whose click only asks its DependencyLayout to open the dependency editor dialog,
 * and the layout then applies any result itself.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.ui.Button;

class OpenEditorAction extends AbstractPickerField.Action {
    final AdvancedProjectPropertiesPanel presenter;
    final DependencyLayout layoutOwner;

    OpenEditorAction(DependencyLayout layoutOwner, String caption, AdvancedProjectPropertiesPanel presenter) {
        super(caption);
        this.layoutOwner = layoutOwner;
        this.presenter = presenter;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent e, AbstractPickerField source) {
        this.layoutOwner.openDependencyDialog();
    }
}
