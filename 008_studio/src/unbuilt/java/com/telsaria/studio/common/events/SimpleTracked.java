package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.XmlResource2;

/**
 * Tracks an XmlResource2; its property snapshot is taken in the base constructor.
 */
public class SimpleTracked extends Tracked<XmlResource2> {
    public SimpleTracked(XmlResource2 object, Object source) {
        super(object, source);
    }
}
