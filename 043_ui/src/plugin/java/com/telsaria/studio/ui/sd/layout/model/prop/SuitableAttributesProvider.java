/*
 * Contract for supplying the set of attribute names suitable for a component, given a root entity
 * and the IntelliJ project.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.Set;

public interface SuitableAttributesProvider {

    Set<String> getSuitableAttributes(Entity rootClass, Component component, Project project);

}
