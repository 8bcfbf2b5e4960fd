/*
 * Maps one service tag: its name attribute and its method child tags. addMethod appends a new
 * method tag and returns it so the caller can fill in its name and params.
 */
package com.telsaria.studio.backend.dom.restservice;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface RestServiceElement extends DomElement {
    @Attribute("name")
    GenericAttributeValue<String> getServiceName();

    @SubTagList("method")
    List<RestMethodElement> getMethods();

    RestMethodElement addMethod();
}
