/*
 * Contract for something that is handed a single Vaadin component through one setter.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.vaadin.ui.Component;

public interface ComponentPropertiesPanel {

    void setComponent(Component component);
}
