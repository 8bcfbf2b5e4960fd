/*
 * Element callback that appends a new entity element for the given class. The new element gets a
 * single include child carrying the regular expression .*, and the callback reports true.
 */
package com.telsaria.studio.backend.fts;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

class EntityAddAction implements ElementFunction {
    final String entityClass;
    final FtsXmlParser xmlConfig;

    EntityAddAction(FtsXmlParser xmlConfig, String entityClass) {
        this.xmlConfig = xmlConfig;
        this.entityClass = entityClass;
    }

    /**
     * This method does not look for an existing element of the same class, so each call adds one
     * more entity element.
     */
    public Boolean addEntity(Element element) {
        Element entityEl = DomUtil.appendChild(element, "entity");
        entityEl.setAttribute("class", entityClass);

        Element includeEl = DomUtil.appendChild(entityEl, "include");
        includeEl.setAttribute("re", ".*");
        return true;
    }

    @Override
    public Object apply(Element element) {
        return addEntity(element);
    }
}
