/*
 * Vaadin component contract that adds refresh(), which ShortcutPanel.setContent2 calls after
 * installing the component.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Component;

public interface RefreshableComponent extends Component {

    void refresh();
}
