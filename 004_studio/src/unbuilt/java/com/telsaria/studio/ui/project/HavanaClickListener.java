/*
 * Theme extension button handler that decides which theme to extend. Once properties are ready,
 * projects outside the halo group are offered havana directly. Inside that group it offers
 * whichever of havana and halo is still missing. When neither exists, it shows a modal settings
 * window instead.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.backend.services.ProjectGroups;
import com.vaadin.ui.Button;

class HavanaClickListener implements Button.ClickListener {

    final ProjectNavigatorContent owner;

    HavanaClickListener(ProjectNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (!owner.permissions.checkPropertiesReady(true)) {
            return;
        }

        if (!ProjectGroups.isHaloGroup(owner.project.getBaseProjectsGroup())) {
            owner.confirmCreateThemeExtension("havana");
        } else {
            boolean hasHavana = owner.themeExtensions.hasComponent("havana");
            boolean hasHalo = owner.themeExtensions.hasComponent("halo");

            // When both themes are already extended, neither inner branch runs and the click does
            // nothing.
            if (hasHavana || hasHalo) {
                if (!hasHavana) {
                    owner.confirmCreateThemeExtension("havana");
                } else if (!hasHalo) {
                    owner.confirmCreateThemeExtension("halo");
                }
            } else {
                // neither theme is extended yet: let the user choose
                ComponentSettingsWindow window = owner.createSettingsWindow();
                window.setModal(true);
                owner.app.addWindow(window);
            }
        }
    }
}
