package com.telsaria.studio.backend.composite.model;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

/**
 * Root of a UI components file (cuba-ui-component.xml or one named by cuba.web.componentsConfig):
 * the composite components it registers.
 */
public interface CompositeComponents extends DomElement {

    @SubTagList("component")
    List<CompositeComponent> getCompositeComponents();
}
