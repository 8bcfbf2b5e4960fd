/*
 * Map decorator that reports every key as present and turns a lookup of an absent key into the
 * literal text "${key}". A template engine given this map treats every name as bound, so unknown
 * placeholders pass through to the output unchanged.
 */
package com.telsaria.studio.backend;

import java.util.Map;

import org.apache.commons.collections.map.AbstractMapDecorator;

class PlaceholderMap extends AbstractMapDecorator {
    final TemplateEngine processor;

    PlaceholderMap(TemplateEngine processor, Map map) {
        super(map);
        this.processor = processor;
    }

    @Override
    public boolean containsKey(Object key) {
        return true;
    }

    @Override
    public Object get(Object key) {
        // The decorated map's own containsKey decides here, because this class's override always
        // answers true.
        if (!super.containsKey(key)) {
            return "${" + key + "}";
        } else {
            return super.get(key);
        }
    }
}
