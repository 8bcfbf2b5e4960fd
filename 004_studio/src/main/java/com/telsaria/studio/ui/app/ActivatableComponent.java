/*
 * A Vaadin component with an activate hook, which WorkAreaPanel calls right after showing the
 * component.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Component;

public interface ActivatableComponent extends Component {
    void activate();
}
