/*
 * Button handler that opens the project's full-text search config file in the editor, or shows a
 * tray notification when the project has no such config. It reads the project, app, messages and
 * editor opener from the owning OtherNavigatorContent.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.ui.md.OtherNavigatorContent;
import com.telsaria.studio.common.model.BeanFileType;
import com.telsaria.studio.common.model.FtsConfig;
import com.vaadin.ui.Button;

class FtsConfigClickListener implements Button.ClickListener {
    final OtherNavigatorContent owner;

    FtsConfigClickListener(OtherNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        BeanFileType beanFile = (BeanFileType) owner.project.getBean(BeanFileType.class);
        FtsConfig ftsConfig = beanFile.getFtsConfig();
        // The config is looked up on each click rather than at construction, so a config created
        // later is still found.
        if (ftsConfig == null) {
            owner.app.showTrayNotification(owner.messages.get("OtherNavigatorContent.ftsConfigNotFound"));
        } else {
            // Opens the file at its real path, at position 0.
            owner.editorOpener.openFile(ftsConfig.getRealPath(), 0);
        }
    }
}
