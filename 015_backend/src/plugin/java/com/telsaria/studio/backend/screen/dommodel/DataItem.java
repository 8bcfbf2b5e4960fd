package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;

/**
 * The "data" tag of a screen descriptor (data containers and loaders).
 */
public interface DataItem extends DomElement {
}
