/*
 * Callback that receives each attribute together with its owning element.
 */
package com.telsaria.studio.common;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public interface AttributeVisitor {
    void onVisit(Element element, Attr attribute);
}
