/*
 * Models a client project as one mutable object holding an app descriptor, a bower descriptor, a
 * component list, a version number, package info and generator info. The base path comes from the
 * descriptor and the client type from the package info. The base technology comes from the
 * generator info, with Polymer as the default, and the Polymer and React checks compare against
 * it. equals and hashCode cover every field except generatorsInfo, and copy builds a new project
 * around the same field objects.
 */
package com.telsaria.studio.common.model.polymer;

import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.common.model.Copyable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class PolymerProject implements Copyable<PolymerProject> {
    /**
     * Compared case-insensitively in isPolymerBased and isReactBased; POLYMER is also the fallback
     * technology.
     */
    public static final String POLYMER = "Polymer";
    public static final String REACT = "React";

    private PolymerAppDescriptor descriptor;
    private BowerDescriptor bowerDescriptor;
    /**
     * Final and never replaced. The constructor copies entries in, and getComponents hands out
     * this live list, so callers add or remove components through it.
     */
    private final List<PolymerComponent> components = new ArrayList<>();
    private Integer polymerVersion;
    private PackageJson packageJson;
    private GeneratorsInfo generatorsInfo;

    public PolymerProject() {
    }

    public PolymerProject(PolymerAppDescriptor descriptor, BowerDescriptor bowerDescriptor, List<PolymerComponent> components, Integer polymerVersion,
                          PackageJson packageJson, GeneratorsInfo generatorsInfo) {
        this.descriptor = descriptor;
        this.bowerDescriptor = bowerDescriptor;
        this.packageJson = packageJson;
        this.generatorsInfo = generatorsInfo;
        // addAll throws on a null list, so the full constructor needs a components list, even if
        // it is empty.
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
        return components;
    }

    public GeneratorsInfo getGeneratorsInfo() {
        return generatorsInfo;
    }

    public void setGeneratorsInfo(GeneratorsInfo generatorsInfo) {
        this.generatorsInfo = generatorsInfo;
    }

    @Nullable
    public PolymerComponent getComponentByReference(String ref) {
        // Scans in order and returns the first component whose reference equals ref, or null when
        // none match.
        return components.stream()
                .filter(c -> c.getReference().equals(ref))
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
        if (descriptor == null) {
            return null;
        }
        // The descriptor's own base path wins over any build entry.
        if (descriptor.getBasePath() != null) {
            return descriptor.getBasePath();
        }
        // Example: with the descriptor basePath null and builds [{basePath null}, {basePath
        // "/app/"}], the result is "/app/". If every build has a null base path, or the list is
        // empty, the result is null.
        if (descriptor.getBuilds() != null) {
            return descriptor.getBuilds().stream()
                    .filter(buildConfig -> buildConfig.getBasePath() != null)
                    .findFirst()
                    .map(PolymerAppDescriptor.BuildConfig::getBasePath)
                    .orElse(null);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PolymerProject that = (PolymerProject) o;
        // generatorsInfo is left out, so two projects that differ only in generator info are
        // equal.
        return Objects.equals(descriptor, that.descriptor) &&
                Objects.equals(bowerDescriptor, that.bowerDescriptor) &&
                Objects.equals(components, that.components) &&
                Objects.equals(polymerVersion, that.polymerVersion) &&
                Objects.equals(packageJson, that.packageJson);
    }

    @Override
    public int hashCode() {
        return Objects.hash(descriptor, bowerDescriptor, components, polymerVersion, packageJson);
    }

    @Override
    public PolymerProject copy() {
        // Shallow copy: the new project gets its own components list but shares the descriptor,
        // the package info and the component objects themselves.
        return new PolymerProject(descriptor, bowerDescriptor, components, polymerVersion, packageJson, generatorsInfo);
    }

    /**
     * True only when the package info carries a generator name and generator info is present.
     * packageJson must be set before this is called.
     */
    public boolean isGeneratedOutside() {
        return packageJson.getCubaPlatform() != null
                && packageJson.getCubaPlatform().getGenerator() != null
                && generatorsInfo != null;
    }

    @Nullable
    public String getClientType() {
        // Returns the generator name from the package info, or null when either the platform
        // section or its generator is absent.
        if (packageJson.getCubaPlatform() != null
                && packageJson.getCubaPlatform().getGenerator() != null) {
            return packageJson.getCubaPlatform().getGenerator();
        }
        return null;
    }

    public String getBaseTechnology() {
        // Without generator info, or without a base-tech value in it, the project counts as
        // Polymer.
        if (getGeneratorsInfo() != null
                && getGeneratorsInfo().getClientBaseTech() != null) {
            return getGeneratorsInfo().getClientBaseTech();
        }
        return POLYMER;
    }

    public boolean isPolymerBased() {
        return POLYMER.equalsIgnoreCase(getBaseTechnology());
    }

    public boolean isReactBased() {
        return REACT.equalsIgnoreCase(getBaseTechnology());
    }
}
