/*
 * Holds a Polymer app descriptor, a Bower descriptor and a list of components, with field-by-field
 * equality and hashing and a copy method. The two descriptors are shared by reference between a
 * project and its copy, while the component list is always a fresh list holding the same component
 * objects.
 */
package com.telsaria.studio.common.model.polymer;

import com.telsaria.studio.common.model.Copyable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class PolymerProject implements Copyable<PolymerProject> {

    private PolymerAppDescriptor descriptor;

    private BowerDescriptor bowerDescriptor;

    /**
     * Created once and never reassigned; both the constructor and copy fill it with addAll, so
     * later changes to the caller's list do not reach this project.
     */
    private final List<PolymerComponent> components = new ArrayList<>();

    public PolymerProject() {
    }

    public PolymerProject(PolymerAppDescriptor descriptor, BowerDescriptor bowerDescriptor,
                          List<PolymerComponent> components) {
        this.descriptor = descriptor;
        this.bowerDescriptor = bowerDescriptor;
        this.components.addAll(components);
    }

    public PolymerAppDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(PolymerAppDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public BowerDescriptor getBowerDescriptor() {
        return bowerDescriptor;
    }

    public void setBowerDescriptor(BowerDescriptor bowerDescriptor) {
        this.bowerDescriptor = bowerDescriptor;
    }

    /**
     * Returns the live internal list, so callers add or remove components through it, and such
     * changes alter equals and hashCode.
     */
    public List<PolymerComponent> getComponents() {
        return components;
    }

    /**
     * Linear search returning the first component whose reference equals the argument, or null
     * when none matches.
     */
    @Nullable
    public PolymerComponent getComponentByReference(String reference) {
        return components.stream()
                .filter(component -> component.getReference().equals(reference))
                .findFirst()
                .orElse(null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PolymerProject project = (PolymerProject) o;

        if (getDescriptor() != null ? !getDescriptor().equals(project.getDescriptor()) : project.getDescriptor() != null)
            return false;
        if (getBowerDescriptor() != null ? !getBowerDescriptor().equals(project.getBowerDescriptor()) : project.getBowerDescriptor() != null)
            return false;
        return getComponents() != null ? getComponents().equals(project.getComponents()) : project.getComponents() == null;

    }

    @Override
    public int hashCode() {
        int result = getDescriptor() != null ? getDescriptor().hashCode() : 0;
        result = 31 * result + (getBowerDescriptor() != null ? getBowerDescriptor().hashCode() : 0);
        result = 31 * result + (getComponents() != null ? getComponents().hashCode() : 0);
        return result;
    }

    @Override
    public PolymerProject copy() {
        // Shallow copy: the constructor copies the component list, but the descriptor and
        // component objects stay shared.
        return new PolymerProject(descriptor, bowerDescriptor, components);
    }
}
