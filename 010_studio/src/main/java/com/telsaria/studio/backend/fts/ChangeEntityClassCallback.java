/*
 * Renames the class attribute of the entity element the helper finds for the old class name,
 * leaving that element's filters and other children untouched.
 */
package com.telsaria.studio.backend.fts;

import org.w3c.dom.Element;

class ChangeEntityClassCallback implements XmlCallback<Boolean> {
    final String entityClass;
    final String newClass;
    final FtsXmlParser helper;

    ChangeEntityClassCallback(FtsXmlParser helper, String entityClass, String newClass) {
        this.helper = helper;
        this.entityClass = entityClass;
        this.newClass = newClass;
    }

    /**
     * Returns false and changes nothing when the helper finds no element, which lets callers skip
     * rewriting the file.
     */
    public Boolean changeClass(Element root) {
        Element xmlItem = helper.getEntity(root, entityClass);
        if (xmlItem != null) {
            xmlItem.setAttribute("class", newClass);
            return true;
        }
        return false;
    }

    @Override
    public Boolean apply(Element root) {
        return changeClass(root);
    }
}
