/*
 * A bean container for Project items that exposes only the name and path properties to the table
 * that uses it.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.common.model.Project;
import com.vaadin.data.util.BeanItemContainer;

import java.util.Arrays;
import java.util.Collection;

class ProjectContainer extends BeanItemContainer<Project> {
    final ProjectSelectionScreen owner;

    ProjectContainer(ProjectSelectionScreen owner, Class type, Collection collection) {
        super(type, collection);
        this.owner = owner;
    }

    public Collection<String> getContainerPropertyIds() {
        // Whatever other getters Project has, the container reports only these two property ids,
        // in this order.
        return Arrays.asList("name", "path");
    }
}
