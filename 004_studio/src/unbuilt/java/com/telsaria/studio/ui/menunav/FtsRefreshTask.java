/*
 * Rebuilds the FTS panel of a menu navigator: any old panel is removed first, and when the FTS
 * service is enabled a new one is built and inserted below the menu config panels.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.model.BeanSource;

class FtsRefreshTask implements Runnable {

    final MenuNavigatorContent navigator;

    FtsRefreshTask(MenuNavigatorContent navigator) {
        this.navigator = navigator;
    }

    @Override
    public void run() {
        if (navigator.ftsPanel != null) {
            navigator.removeComponent(navigator.ftsPanel);
        }

        BeanSource beanSource = navigator.project.get(BeanSource.class);
        if (navigator.featureFlags.isEnabled()) {
            navigator.ftsPanel = new FtsNavigator(navigator, beanSource.getFtsConfig());
            navigator.ftsPanel.setCaption(navigator.messages.getMessage("MenuNavigatorContent.ftsConfig"));
            // The position counts the panels above: with web and desktop both present it is 2,
            // with web alone 1, otherwise 0, so the FTS panel stays last.
            int ftsPos = 0;
            if (navigator.webConfigPanel != null && navigator.desktopConfigPanel != null) {
                ftsPos = 2;
            } else if (navigator.webConfigPanel != null) {
                ftsPos = 1;
            }

            navigator.addComponent(navigator.ftsPanel, ftsPos);
        }
    }
}
