/*
 * Pairs a view configuration with the DOM element of one view inside that configuration's
 * document, so callers can edit the element and then write the configuration's whole document back
 * to its file.
 */
package com.telsaria.studio.backend.db.views;

import com.telsaria.studio.common.model.ViewConfig;

import org.w3c.dom.Element;

public class ViewNode {
    private ViewConfig viewConfig;
    private Element element;

    ViewNode(ViewConfig viewConfig, Element element) {
        this.viewConfig = viewConfig;
        this.element = element;
    }

    public ViewConfig getViewConfig() {
        return viewConfig;
    }

    public void setViewConfig(ViewConfig viewConfig) {
        this.viewConfig = viewConfig;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }
}
