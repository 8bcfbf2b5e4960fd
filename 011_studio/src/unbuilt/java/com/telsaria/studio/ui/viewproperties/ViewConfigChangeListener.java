/*
 * Watches the view config combo and asks for confirmation when the user picks a config that is not
 * among the core module's project configs. ModuleChangeDialogListener then keeps or reverts the
 * choice.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.ViewConfig;
import com.vaadin.data.Property;

class ViewConfigChangeListener implements Property.ValueChangeListener {
    final ViewPropertiesPanel owner;

    ViewConfigChangeListener(ViewPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        ViewConfig changedViewConfig = (ViewConfig) (event.getProperty().getValue());

        // projectModule stays true only when the chosen config is one of the core module's project
        // configs, which never needs confirmation.
        boolean projectModule = true;
        if (!owner.metadata.getModule(CoreModuleDependencies.class).getViewConfigForProjectModule()
                .contains(changedViewConfig)) {
            projectModule = false;
        }

        // moving the view to a config outside the core module needs confirmation
        if (owner.viewConfig != null && !projectModule && !owner.updating) {
            // Reaching here needs a view that had a config when loaded and no load in progress, so
            // the combo changes made by doActivate never prompt; picking the current config again
            // shows nothing.
            if (!owner.viewConfig.equals(changedViewConfig)) {
                owner.app.showConfirmDialog(owner.messages.getMessage("ViewPropertiesPanel.changeModule"),
                        new ModuleChangeDialogListener(this, changedViewConfig));
            }
        }
    }
}
