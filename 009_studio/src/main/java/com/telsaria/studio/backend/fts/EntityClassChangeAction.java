/*
 * Element callback that renames an entity by rewriting the class attribute of the element that the
 * parser's getEntity lookup returns.
 */
package com.telsaria.studio.backend.fts;

import org.w3c.dom.Element;

class EntityClassChangeAction implements ElementFunction {
    final String entityClass;
    final String newClass;
    final FtsXmlParser xmlConfig;

    EntityClassChangeAction(FtsXmlParser xmlConfig, String oldClass, String newClass) {
        this.xmlConfig = xmlConfig;
        this.entityClass = oldClass;
        this.newClass = newClass;
    }

    /**
     * When no element matches the old class, the tree is left unchanged and the result is false.
     * Only the single element returned by getEntity is rewritten.
     */
    public Boolean changeEntityClass(Element element) {
        Element entityElement = xmlConfig.getEntity(element, entityClass);
        if (entityElement != null) {
            entityElement.setAttribute("class", newClass);
            return true;
        }
        return false;
    }

    @Override
    public Object apply(Element element) {
        return changeEntityClass(element);
    }
}
