/*
 * Declares a no-GUI model for the Facets component named facets, and inherits all of its
 * behaviour.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Facets;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = Facets.class, name = "facets")
public class FacetsModel extends NoGuiComponentModel {
}
