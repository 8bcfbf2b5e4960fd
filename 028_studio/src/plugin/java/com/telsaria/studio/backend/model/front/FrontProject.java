package com.telsaria.studio.backend.model.front;

import com.telsaria.studio.common.model.polymer.BowerDescriptor;
import com.telsaria.studio.common.model.polymer.PolymerAppDescriptor;

import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Front-end client project model. equals and hashCode cover every field except generatorsInfo.
 */
public class FrontProject {

    public static final String POLYMER = "Polymer";
    public static final String REACT = "React";

    private PolymerAppDescriptor descriptor;
    private BowerDescriptor bowerDescriptor;
    /**
     * Owned by this object: the constructor copies the given components in, and getComponents
     * hands back this same mutable list.
     */
    private final List<PolymerComponent> components = new ArrayList<>();
    private Integer polymerVersion;
    private PackageJson packageJson;

    private GeneratorsInfo generatorsInfo;

    public FrontProject() {
    }

    public FrontProject(PolymerAppDescriptor descriptor, BowerDescriptor bowerDescriptor,
                        List<PolymerComponent> polymerComponents, Integer polymerVersion, PackageJson packageJson) {
        this.descriptor = descriptor;
        this.bowerDescriptor = bowerDescriptor;
        this.packageJson = packageJson;
        components.addAll(polymerComponents);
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
    public Integer getPolymerVersion() {
        return polymerVersion;
    }

    public void setPolymerVersion(Integer polymerVersion) {
        this.polymerVersion = polymerVersion;
    }

    /**
     * The descriptor's own base path wins. Failing that, the first build config with a non-null
     * base path is used, else null. Example: descriptor base path null, builds [null, "/app/",
     * "/x/"] gives "/app/".
     */
    @Nullable
    public String getBasePath() {
        if (descriptor == null) {
            return null;
        }
        if (descriptor.getBasePath() != null) {
            return descriptor.getBasePath();
        } else if (descriptor.getBuilds() != null) {
            return descriptor.getBuilds().stream()
                    .filter(bc -> bc.getBasePath() != null)
                    .findFirst()
                    .map(PolymerAppDescriptor.BuildConfig::getBasePath)
                    .orElse(null);
        }
        return null;
    }

    /**
     * generatorsInfo is left out, so two projects that differ only there are equal. hashCode uses
     * the same fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FrontProject that = (FrontProject) o;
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

    /**
     * Requires packageJson to be set. True only when it has a platform section that names a
     * generator.
     */
    public boolean isGeneratedOutside() {
        return packageJson.getCubaPlatform() != null && packageJson.getCubaPlatform().getGenerator() != null;
    }

    /**
     * Returns that generator name, or null in exactly the cases where isGeneratedOutside is false.
     */
    @Nullable
    public String getClientType() {
        if (packageJson.getCubaPlatform() != null && packageJson.getCubaPlatform().getGenerator() != null) {
            return packageJson.getCubaPlatform().getGenerator();
        }
        return null;
    }

    /**
     * Falls back to Polymer when generator info or its base technology is missing.
     */
    public String getBaseTechnology() {
        if (getGeneratorsInfo() != null && getGeneratorsInfo().getClientBaseTech() != null) {
            return getGeneratorsInfo().getClientBaseTech();
        } else {
            return POLYMER;
        }
    }

    /**
     * Case-insensitive, so "polymer" or "POLYMER" from the generator info both match.
     */
    public boolean isPolymerBased() {
        return POLYMER.equalsIgnoreCase(getBaseTechnology());
    }

    public boolean isReactBased() {
        return REACT.equalsIgnoreCase(getBaseTechnology());
    }

}
