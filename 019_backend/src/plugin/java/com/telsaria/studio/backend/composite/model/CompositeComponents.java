package com.telsaria.studio.backend.composite.model;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

/**
 * DOM model of a composite components config file (root "components", e.g. cuba-ui-component.xml):
 * its "component" tags in document order.
 */
public interface CompositeComponents extends DomElement {
    @SubTagList("component")
    List<CompositeComponent> getCompositeComponents();
}
