/*
 * Settings shared by group boxes and group fields: whether to show as a panel, whether the box can
 * collapse, and whether it is collapsed; margins are marked as unsupported.
 */
package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Common interface for groupboxes and groupfield.
 */
public interface GroupBoxLayout extends MarginNotSupported {

    boolean isShowAsPanel();

    void setShowAsPanel(boolean showAsPanel);

    boolean isCollapsable();

    void setCollapsable(boolean collapsable);

    boolean isCollapsed();

    void setCollapsed(boolean collapsed);
}
