/*
 * Callback that receives each attribute together with the element owning it.
 */
package com.telsaria.studio.common;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public interface AttrVisitor {

    void onVisit(Element element, Attr attr);
}
