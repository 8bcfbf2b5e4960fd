/*
 * Pairs a CubaConfig with a DOM Element so the two can be passed around as one value; both fields
 * can be replaced through setters, and nothing here checks them for null.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.model.CubaConfig;

import org.w3c.dom.Element;

public class ElementLocation {
    private CubaConfig config;
    private Element element;

    public ElementLocation(CubaConfig config, Element element) {
        this.config = config;
        this.element = element;
    }

    public CubaConfig getConfig() {
        return config;
    }

    public void setConfig(CubaConfig config) {
        this.config = config;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }


}
