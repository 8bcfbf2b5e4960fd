/*
 * Supplies a component's XML name, which implementors also use as a display fallback.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

public interface HasXmlName {

    String getXmlName();
}
