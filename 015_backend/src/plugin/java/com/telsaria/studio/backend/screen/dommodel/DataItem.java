package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;

/**
 * The "data" sub-tag of a screen descriptor (the screen's data section).
 */
public interface DataItem extends DomElement {
}
