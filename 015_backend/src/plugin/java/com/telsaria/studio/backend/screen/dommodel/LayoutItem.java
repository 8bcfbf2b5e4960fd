package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;

/**
 * The "layout" sub-tag of a screen descriptor (the screen's layout section).
 */
public interface LayoutItem extends DomElement {
}
