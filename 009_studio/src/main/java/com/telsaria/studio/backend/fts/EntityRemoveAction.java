/*
 * Element callback that deletes the entity element for one class from the element it is applied
 * to.
 */
package com.telsaria.studio.backend.fts;

import org.w3c.dom.Element;

class EntityRemoveAction implements ElementFunction {
    final String entityClass;
    final FtsXmlParser xmlConfig;

    EntityRemoveAction(FtsXmlParser xmlConfig, String entityClass) {
        this.xmlConfig = xmlConfig;
        this.entityClass = entityClass;
    }

    /**
     * The element is removed through element.removeChild, so the one found must be a direct child
     * of element. When the lookup yields null, nothing changes and the result is false.
     */
    public Boolean removeEntity(Element element) {
        Element entityElement = xmlConfig.getEntity(element, entityClass);
        if (entityElement != null) {
            element.removeChild(entityElement);
            return true;
        }
        return false;
    }

    @Override
    public Object apply(Element element) {
        return removeEntity(element);
    }
}
