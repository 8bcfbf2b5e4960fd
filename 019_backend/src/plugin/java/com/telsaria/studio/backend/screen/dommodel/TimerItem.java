/*
 * Maps a screen descriptor's timer tag onto typed attribute accessors through the IntelliJ DOM
 * API, with plain text for the identifying, timing and handler attributes and Boolean for the two
 * flags.
 */
package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * A timer tag of a screen descriptor.
 */
public interface TimerItem extends IdElement {
    @Attribute("id")
    GenericAttributeValue<String> getId();

    /**
     * Held as raw text, so nothing at this level checks that the delay is a number.
     */
    @Attribute("delay")
    GenericAttributeValue<String> getDelay();

    @Attribute("onTimer")
    GenericAttributeValue<String> getOnTimer();

    @Attribute("repeating")
    GenericAttributeValue<Boolean> getRepeating();

    @Attribute("autostart")
    GenericAttributeValue<Boolean> getAutostart();
}
