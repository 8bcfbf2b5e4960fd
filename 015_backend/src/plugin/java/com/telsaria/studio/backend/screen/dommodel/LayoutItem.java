package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;

/**
 * The "layout" tag of a screen descriptor, the root of its components.
 */
public interface LayoutItem extends DomElement {
}
