/*
 * Groups a Polymer app descriptor, a Bower descriptor and an ordered list of components into one
 * project value that can be compared, hashed and copied. The component list is created once and
 * never replaced, so callers change it through the list returned by getComponents. Lookup by
 * reference scans that list in order. A copy gets its own list but shares the two descriptors and
 * the component objects with the original.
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
     * Final and non-null from construction, so the null branches in equals and hashCode never
     * apply to it.
     */
    private final List<PolymerComponent> components = new ArrayList<>();

    public PolymerProject() {

    }

    public PolymerProject(PolymerAppDescriptor descriptor,
                          BowerDescriptor bowerDescriptor,
                          List<PolymerComponent> componentList) {
        this.descriptor = descriptor;
        this.bowerDescriptor = bowerDescriptor;
        // Copies the given elements into this project's own list, so later changes to
        // componentList do not reach this project; componentList must not be null.
        this.components.addAll(componentList);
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

    public List<PolymerComponent> getComponents() {
        // Returns the live list rather than a copy, so adding or removing elements here changes
        // the project and its equality.
        return components;
    }

    @Nullable
    public PolymerComponent getComponentByReference(String reference) {
        // Returns the first component whose reference equals the argument, or null when none
        // matches; with duplicates, the earliest in list order wins.
        return components.stream()
                .filter(component -> component.getReference().equals(reference))
                .findFirst().orElse(null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PolymerProject that = (PolymerProject) o;
        if (getDescriptor() != null ? !getDescriptor().equals(that.getDescriptor()) :that.getDescriptor() != null)
            return false;
        if (getBowerDescriptor() != null ? !getBowerDescriptor().equals(that.getBowerDescriptor()) : that.getBowerDescriptor() != null)
            return false;
        // List equality is element-wise and order-sensitive, so the same components in a different
        // order make two projects unequal.
        return getComponents() != null ? getComponents().equals(that.getComponents()) : that.getComponents() == null;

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
        // Goes through the constructor, so the components land in a new list, while descriptor and
        // bowerDescriptor are the same objects as in this project.
        return new PolymerProject(descriptor, bowerDescriptor, components);
    }
}
