package com.telsaria.studio.backend.fts;

import org.w3c.dom.Element;

class EntityClassChangeAction implements ElementFunction {
    final String entityClass;
    final String newClass;
    final FtsConfigXml xmlConfig;

    EntityClassChangeAction(FtsConfigXml xmlConfig, String oldClass, String newClass) {
        this.xmlConfig = xmlConfig;
        this.entityClass = oldClass;
        this.newClass = newClass;
    }

    public Boolean changeEntityClass(Element element) {
        Element entityElement = xmlConfig.findEntityElement(element, entityClass);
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
