/*
 * Contract for adjusting a resource element inside a context XML element from a resource name and
 * database properties.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.common.model.DbProperties;

import org.w3c.dom.Element;

public interface ContextXmlResourceUpdater {

    void updateContextXmlResource(Element contextElement, Element resourceElement,
                                  String resourceName, DbProperties dbProperties);
}
