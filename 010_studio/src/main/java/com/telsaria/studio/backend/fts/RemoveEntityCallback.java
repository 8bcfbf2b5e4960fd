/*
 * Deletes the entity element for one class from the entities container it is given.
 */
package com.telsaria.studio.backend.fts;

import org.w3c.dom.Element;

class RemoveEntityCallback implements XmlCallback<Boolean> {
    final String entityClass;
    final FtsXmlParser helper;

    RemoveEntityCallback(FtsXmlParser helper, String entityClass) {
        this.helper = helper;
        this.entityClass = entityClass;
    }

    /**
     * Returns false and leaves the tree as it is when the helper finds no element.
     */
    public Boolean removeEntityElement(Element root) {
        Element xmlItem = helper.getEntity(root, entityClass);
        if (xmlItem != null) {
            root.removeChild(xmlItem);
            return true;
        }
        return false;
    }

    @Override
    public Boolean apply(Element root) {
        return removeEntityElement(root);
    }
}
