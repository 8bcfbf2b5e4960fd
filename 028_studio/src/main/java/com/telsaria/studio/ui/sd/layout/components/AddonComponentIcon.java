/*
 * Palette button for an add-on given as a qualified class name string; it always reports
 * GenericAddon as its component class.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.server.Resource;

public class AddonComponentIcon extends ComponentIcon {

    private final  String clazz;

    public AddonComponentIcon(String clazz, Resource resource) {
        super(GenericAddon.class, resource, null, null);
        this.clazz = clazz;
        // The last dot-separated segment becomes caption and id, so "a.b.Widget" gives "Widget"
        // and "Widget-palette-icon".
        final String[] pack = clazz.split("[.]");
        final String caption = pack[pack.length - 1];
        setIcon(resource);
        setCaption(caption);
        setStyleName("v-component-palette-icon");
        setId(caption + "-palette-icon");
    }

    public String getClassName() {
        return clazz;
    }

    @Override
    public Class<?> getComponentClass() {
        return GenericAddon.class;
    }
}
