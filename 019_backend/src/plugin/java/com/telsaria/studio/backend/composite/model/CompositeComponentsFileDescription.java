package com.telsaria.studio.backend.composite.model;

import com.intellij.util.xml.DomFileDescription;

/**
 * Maps root tag "components" of a UI components file (cuba-ui-component.xml or one named by
 * cuba.web.componentsConfig) onto CompositeComponents, which CompositeLoader looks up through the DOM
 * manager.
 */
public class CompositeComponentsFileDescription extends DomFileDescription<CompositeComponents> {

    public CompositeComponentsFileDescription() {
        super(CompositeComponents.class, "components", "http://schemas.telsaria.com/cuba/components.xsd");
    }
}
