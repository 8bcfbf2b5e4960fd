package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.server.Resource;
import com.vaadin.ui.Image;

/**
 * Image subclass that adds no behaviour beyond the Image constructor it is created with: the
 * canvas icon of a studio box component.
 */
public class InternalImage extends Image {
    public InternalImage(Resource source) {
        super(null, source);
    }
}
