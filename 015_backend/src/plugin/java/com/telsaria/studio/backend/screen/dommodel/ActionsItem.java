package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;

/**
 * The "actions" tag of a screen descriptor.
 */
public interface ActionsItem extends DomElement {
}
