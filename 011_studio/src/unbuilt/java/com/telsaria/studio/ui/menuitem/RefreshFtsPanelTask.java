/*
 * Lock listener task that rebuilds the full-text search panel on its owner. It removes the old
 * panel, then adds a new one for the current config while app settings are enabled.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.common.model.BeanFileType;

class RefreshFtsPanelTask implements Runnable {
    final OtherNavigatorContent owner;

    RefreshFtsPanelTask(OtherNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Removing first keeps at most one panel in the layout after repeated runs.
        if (owner.ftsPanel != null) {
            owner.removeComponent(owner.ftsPanel);
        }

        BeanFileType beanFile = (BeanFileType) owner.project.getBean(BeanFileType.class);
        // When settings are disabled, the old panel stays removed while the field still refers to
        // it.
        if (owner.appState.isEnabled()) {
            owner.ftsPanel = new FtsConfigPanel(owner, beanFile.getFtsConfig());
            owner.ftsPanel.setCaption(owner.messages.get("OtherNavigatorContent.ftsConfig"));
            owner.addComponent(owner.ftsPanel);
        }
    }
}
