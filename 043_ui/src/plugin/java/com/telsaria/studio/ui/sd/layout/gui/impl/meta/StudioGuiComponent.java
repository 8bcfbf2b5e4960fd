/*
 * Combines identity, studio metadata and Vaadin sizing into one designer component type.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.vaadin.server.Sizeable;

public interface StudioGuiComponent extends Identifiable, StudioComponent, Sizeable {
}
