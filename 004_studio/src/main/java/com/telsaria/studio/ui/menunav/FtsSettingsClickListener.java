package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.md.OtherNavigatorContent;
import com.vaadin.ui.Button;

/**
 * The source button opens the FTS config file. When no config exists yet it shows a notification
 * instead.
 */
public class FtsSettingsClickListener implements Button.ClickListener {

    final OtherNavigatorContent navigator;

    public FtsSettingsClickListener(OtherNavigatorContent outer) {
        this.navigator = outer;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        // The config is looked up on each click, so one created after the panel was built is
        // found.
        FtsConfig ftsConfig = navigator.project.getModule(Module.Core.class).getFtsConfig();
        if (ftsConfig == null) {
            navigator.app.showWrapNotification(navigator.msg.get("OtherNavigatorContent.ftsConfigNotFound"));
        } else {
            navigator.ide.open(ftsConfig.getRealPath(), 0);
        }
    }
}
