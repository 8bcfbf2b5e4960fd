package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;

/**
 * The "actions" sub-tag of a screen descriptor (the screen's actions section).
 */
public interface ActionsItem extends DomElement {
}
