/*
 * IDE-button listener that looks up the project's FTS config and asks the IDE integration to open
 * the config's real file path.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.common.model.FtsConfig;
import com.vaadin.ui.Button;

class FtsIdeClickListener implements Button.ClickListener {

    final FtsNavigatorPanel owner;

    FtsIdeClickListener(FtsNavigatorPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        FtsConfig ftsConfig = ((BeanAnnotation) owner.project.getComponent(BeanAnnotation.class)).getFtsConfig();

        // With no config there is no file to open, so the user gets a notification and nothing
        // else happens.
        if (ftsConfig == null) {
            owner.app.showNotification(owner.messages.getMessage("OtherNavigatorContent.ftsConfigNotFound"));
            return;
        }

        owner.projectSettings.openFile(ftsConfig.getRealPath(), 0);
    }
}
