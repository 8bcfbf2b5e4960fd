/*
 * Returns the ComponentProperty entries that a component declares as required.
 */
package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;

import java.util.List;

public interface HasRequiredProperties {
    List<ComponentProperty> getRequiredProperties();
}
