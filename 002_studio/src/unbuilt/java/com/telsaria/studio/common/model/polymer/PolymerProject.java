/*
 * Holds a Polymer app's app descriptor, Bower descriptor, component list and optional Polymer
 * version number, with value equality over all four. The component list is final and owned by the
 * instance. The full constructor copies the given components into it, and copy uses that
 * constructor. A copy therefore gets its own list but shares the same component, descriptor and
 * Bower objects.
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
     * Never reassigned; callers change its contents through getComponents, which returns the list
     * itself.
     */
    private final List<PolymerComponent> components = new ArrayList<>();
    private Integer polymerVersion;

    public PolymerProject() {
    }

    public PolymerProject(PolymerAppDescriptor descriptor,
                          BowerDescriptor bowerDescriptor,
                          List<PolymerComponent> components,
                          Integer polymerVersion) {
        this.descriptor = descriptor;
        this.bowerDescriptor = bowerDescriptor;
        this.components.addAll(components);
        this.polymerVersion = polymerVersion;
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
        return components;
    }

    /**
     * Scans in list order and returns the first component whose reference equals the argument, or
     * null when none does.
     */
    @Nullable
    public PolymerComponent getComponentByReference(String reference) {
        return components.stream()
                .filter(c -> c.getReference().equals(reference))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public Integer getPolymerVersion() {
        return polymerVersion;
    }

    public void setPolymerVersion(Integer polymerVersion) {
        this.polymerVersion = polymerVersion;
    }

    /**
     * Prefers the descriptor's own base path, then the first build config that has one, else null;
     * with no descriptor or no build list the answer is null. For builds with paths [none,
     * "/app/", "/x/"] the result is "/app/".
     */
    @Nullable
    public String getBasePath() {
        if (descriptor == null) {
            return null;
        }

        if (descriptor.getBasePath() != null) {
            return descriptor.getBasePath();
        }

        if (descriptor.getBuilds() != null) {
            return descriptor.getBuilds().stream()
                    .filter(c -> c.getBasePath() != null)
                    .findFirst()
                    .map(PolymerAppDescriptor.BuildConfig::getBasePath)
                    .orElse(null);
        }

        return null;
    }

    /**
     * The getClass comparison means a subclass instance never equals a plain PolymerProject; the
     * four fields are then compared null-safely in declaration order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PolymerProject that = (PolymerProject) o;

        if (descriptor != null ? !descriptor.equals(that.descriptor) : that.descriptor != null) return false;
        if (bowerDescriptor != null ? !bowerDescriptor.equals(that.bowerDescriptor) : that.bowerDescriptor != null)
            return false;
        //noinspection SimplifiableIfStatement
        if (components != null ? !components.equals(that.components) : that.components != null) return false;
        return polymerVersion != null ? polymerVersion.equals(that.polymerVersion) : that.polymerVersion == null;

    }

    /**
     * Combines the same four fields as equals with the multiplier 31, counting null as 0, so equal
     * projects hash alike.
     */
    @Override
    public int hashCode() {
        int result = descriptor != null ? descriptor.hashCode() : 0;
        result = 31 * result + (bowerDescriptor != null ? bowerDescriptor.hashCode() : 0);
        result = 31 * result + (components != null ? components.hashCode() : 0);
        result = 31 * result + (polymerVersion != null ? polymerVersion.hashCode() : 0);
        return result;
    }

    /**
     * Shallow copy: only the component list is new.
     */
    @Override
    public PolymerProject copy() {
        return new PolymerProject(descriptor, bowerDescriptor, components, polymerVersion);
    }
}
