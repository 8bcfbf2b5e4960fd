package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;

/**
 * The "timers" sub-tag of a screen descriptor (the screen's timers section).
 */
public interface TimersItem extends DomElement {
}
