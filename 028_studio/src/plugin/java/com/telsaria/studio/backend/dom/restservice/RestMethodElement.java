/*
 * Maps one method tag of a REST service: its name attribute and its param child tags. addParam
 * appends a new param tag to that list and returns its element.
 */
package com.telsaria.studio.backend.dom.restservice;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface RestMethodElement extends DomElement {
    @Attribute("name")
    GenericAttributeValue<String> getMethodName();

    @SubTagList("param")
    List<RestMethodParamElement> getParams();

    RestMethodParamElement addParam();
}
