package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.FtsConfig;
import com.vaadin.ui.Button;

/**
 * The source button opens the FTS config file. When no config exists yet it shows a tray message
 * instead.
 */
class FtsSettingsClickListener implements Button.ClickListener {

    final MenuNavigatorContent navigator;

    FtsSettingsClickListener(MenuNavigatorContent outer) {
        this.navigator = outer;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        BeanSource beanSource = navigator.project.get(BeanSource.class);
        // The config is looked up on each click, so one created after the panel was built is
        // found.
        FtsConfig ftsConfig = beanSource.getFtsConfig();
        if (ftsConfig == null) {
            navigator.app.showTrayMessage(navigator.messages.getMessage("MenuNavigatorContent.ftsConfigNotFound"));
        } else {
            navigator.navigator.openFile(ftsConfig.getRealPath(), 0);
        }
    }
}
