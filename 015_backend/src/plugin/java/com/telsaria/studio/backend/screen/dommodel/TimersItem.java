package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;

/**
 * The "timers" tag of a screen descriptor.
 */
public interface TimersItem extends DomElement {
}
