/*
 * Describes a tab a navigator can show: the Vaadin component it displays plus its caption, icon,
 * ordering, help text and visibility.
 */
package com.telsaria.studio.ui.plugin;

import com.vaadin.server.Resource;
import com.vaadin.ui.Component;

public interface NavigatorTab {
    Component getComponent();

    String getCaption();

    Resource getIcon();

    Integer getPosition();

    String getHelpContent();

    boolean isVisible();
}
