/*
 * Rebuilds the navigator panel's FTS card by removing any current card and, if the search service
 * is enabled, adding a fresh one captioned from messages.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.model.BeanAnnotation;

class FtsRefreshTask implements Runnable {

    final FtsNavigatorPanel owner;

    FtsRefreshTask(FtsNavigatorPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Null until the first card has been built.
        if (owner.ftsPanel != null) {
            owner.removeComponent(owner.ftsPanel);
        }

        BeanAnnotation beanAnnotation = (BeanAnnotation) owner.project.getComponent(BeanAnnotation.class);
        // When disabled, the panel is left with no card.
        if (owner.ftsService.isEnabled()) {
            owner.ftsPanel = new FtsConfigPanel(owner, beanAnnotation.getFtsConfig());
            owner.ftsPanel.setCaption(owner.messages.getMessage("OtherNavigatorContent.ftsConfig"));
            owner.addComponent(owner.ftsPanel);
        }
    }
}
