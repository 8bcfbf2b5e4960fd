package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;

/**
 * The "dsContext" sub-tag of a screen descriptor (the screen's legacy datasources context).
 */
public interface DsContextItem extends DomElement {
}
