/*
 * Pairs a DocumentSource with a DOM Element so both travel as one mutable value; either field can
 * be replaced through its setter, and nothing is checked for null.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.model.DocumentSource;

import org.w3c.dom.Element;

public class ElementHolder {
    private DocumentSource item;
    private Element element;

    public ElementHolder(DocumentSource item, Element element) {
        this.item = item;
        this.element = element;
    }

    public DocumentSource getItem() {
        return item;
    }

    public void setItem(DocumentSource item) {
        this.item = item;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }
}
