package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;

/**
 * The legacy "dsContext" tag of a screen descriptor (datasources).
 */
public interface DsContextItem extends DomElement {
}
