/*
 * Appends an entity element for one class, with a single catch-all include regex, to the entities
 * container it is given.
 */
package com.telsaria.studio.backend.fts;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

class AddEntityCallback implements XmlCallback<Boolean> {
    final String entityClass;
    final FtsXmlParser helper;

    AddEntityCallback(FtsXmlParser helper, String entityClass) {
        this.helper = helper;
        this.entityClass = entityClass;
    }

    /**
     * It does not look for an existing element of the same class, so each call adds one more
     * element and reports true.
     */
    public Boolean addEntityElement(Element root) {
        Element xmlItem = DomUtil.appendChild(root, "entity");
        xmlItem.setAttribute("class", entityClass);
        Element xmlInclude = DomUtil.appendChild(xmlItem, "include");
        xmlInclude.setAttribute("re", ".*");
        return true;
    }

    @Override
    public Boolean apply(Element root) {
        return addEntityElement(root);
    }
}
