/*
 * Maps one query tag: its name, its entity and view attributes resolved into model objects, and
 * its params and jpql child tags. The view attribute is resolved against the entity attribute of
 * this same element. So whenever entity cannot be resolved, view resolves to null as well.
 */
package com.telsaria.studio.backend.dom.query;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTag;

public interface QueryItem extends DomElement {
    @Attribute("name")
    GenericAttributeValue<String> getName();

    @Attribute("entity")
    @Convert(EntityResolver.class)
    GenericAttributeValue<Entity> getEntity();

    @Attribute("view")
    @Convert(ViewResolver.class)
    GenericAttributeValue<View> getView();

    @SubTag("params")
    Params getParams();

    @SubTag("jpql")
    Jpql getJpql();
}
