/*
 * Root of a services file, listing each service child tag; addService appends a new service tag
 * and returns its element.
 */
package com.telsaria.studio.backend.dom.restservice;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface RestServicesElement extends DomElement {
    @SubTagList("service")
    List<RestServiceElement> getServices();

    RestServiceElement addService();
}
