/*
 * Holds the model of a Polymer client project: the app descriptor, the Bower and package JSON
 * descriptors, the component list, the Polymer version and generator info. Callers fill it through
 * the constructor or setters and read it back through getters. The component list belongs to the
 * instance, and the list that getComponents returns is that same list, so callers change
 * components through it. getBasePath and getClientType work out their values from the descriptors
 * on each call; neither value is stored.
 */
package com.telsaria.studio.common.model.polymer;

import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.common.model.Copyable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class PolymerProject implements Copyable<PolymerProject> {

    private PolymerAppDescriptor descriptor;
    private BowerDescriptor bowerDescriptor;
    /**
     * Final and created here, so the list itself is never null; the constructor fills it with
     * addAll, and callers add or remove components through the list that getComponents returns.
     */
    private final List<PolymerComponent> components = new ArrayList<>();
    private Integer polymerVersion;
    private PackageJson packageJson;
    private GeneratorsInfo generatorsInfo;

    public PolymerProject() {
    }

    public PolymerProject(PolymerAppDescriptor descriptor, BowerDescriptor bowerDescriptor,
                          List<PolymerComponent> components, Integer polymerVersion,
                          PackageJson packageJson, GeneratorsInfo generatorsInfo) {
        this.descriptor = descriptor;
        this.bowerDescriptor = bowerDescriptor;
        this.packageJson = packageJson;
        this.generatorsInfo = generatorsInfo;
        // Copies the element references into this instance's own list, so later changes to the
        // caller's list do not reach this project; a null list throws here.
        this.components.addAll(components);
        this.polymerVersion = polymerVersion;
    }

    public PackageJson getPackageJson() {
        return packageJson;
    }

    public void setPackageJson(PackageJson packageJson) {
        this.packageJson = packageJson;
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
        // Returns the internal list, not a copy, so changes made by the caller alter this project
        // and its equals and hashCode.
        return components;
    }

    public GeneratorsInfo getGeneratorsInfo() {
        return generatorsInfo;
    }

    public void setGeneratorsInfo(GeneratorsInfo generatorsInfo) {
        this.generatorsInfo = generatorsInfo;
    }

    @Nullable
    public PolymerComponent getComponentByReference(String reference) {
        // Scans the components in list order and returns the first whose reference equals the
        // argument, or null when none match; with duplicate references the earliest wins.
        return components.stream()
                .filter(component -> component.getReference().equals(reference))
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

    @Nullable
    public String getBasePath() {
        // Looks in three places in order: no descriptor gives null, then the descriptor's own base
        // path, then the builds.
        if (descriptor == null) {
            return null;
        }
        if (descriptor.getBasePath() != null) {
            return descriptor.getBasePath();
        }
        // Takes the first build config whose base path is non-null; for example, with builds whose
        // base paths are null and "/app/", the result is "/app/", and with no such build it is
        // null.
        if (descriptor.getBuilds() != null) {
            return descriptor.getBuilds().stream()
                    .filter(it -> it.getBasePath() != null)
                    .findFirst()
                    .map(PolymerAppDescriptor.BuildConfig::getBasePath)
                    .orElse(null);
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // PolymerProject.
        if (o == null || getClass() != o.getClass()) return false;
        PolymerProject project = (PolymerProject) o;
        // generatorsInfo takes no part in equality, so two projects that differ only there compare
        // equal; hashCode leaves it out too, keeping the two consistent.
        return Objects.equals(descriptor, project.descriptor) &&
                Objects.equals(bowerDescriptor, project.bowerDescriptor) &&
                Objects.equals(components, project.components) &&
                Objects.equals(polymerVersion, project.polymerVersion) &&
                Objects.equals(packageJson, project.packageJson);
    }

    @Override
    public int hashCode() {
        return Objects.hash(descriptor, bowerDescriptor, components, polymerVersion, packageJson);
    }

    @Override
    public PolymerProject copy() {
        // Builds a new project with its own component list but the same descriptor objects,
        // generator info and component objects, so a change to one of those objects shows through
        // both copies.
        return new PolymerProject(
                descriptor,
                bowerDescriptor,
                components,
                polymerVersion,
                packageJson,
                generatorsInfo
        );
    }

    public boolean isGeneratedOutside() {
        // True only when the platform section of the package JSON names a generator and generator
        // info has been set.
        return packageJson.getCubaPlatform() != null
                && packageJson.getCubaPlatform().getGenerator() != null
                && generatorsInfo != null;
    }

    @Nullable
    public String getClientType() {
        // Returns the generator name from the platform section of the package JSON, or null when
        // that section or its generator is absent.
        if (packageJson.getCubaPlatform() != null
                && packageJson.getCubaPlatform().getGenerator() != null) {
            return packageJson.getCubaPlatform().getGenerator();
        } else {
            return null;
        }
    }
}
