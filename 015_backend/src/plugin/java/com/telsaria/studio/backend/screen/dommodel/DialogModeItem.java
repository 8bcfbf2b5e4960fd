package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;

/**
 * The "dialogMode" sub-tag of a screen descriptor (the screen's dialog mode options).
 */
public interface DialogModeItem extends DomElement {
}
