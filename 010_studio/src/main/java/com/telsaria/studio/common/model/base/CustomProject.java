/*
 * Project whose name, artifact group, version and module list are set from outside rather than
 * fixed in a constructor. Modules are added one at a time through a type string that picks the
 * module class. The "global" type builds a module that reads its artifact coordinates back from
 * this project's presentationGav, so that value must be set before those coordinates are asked
 * for. Equality adds the version to the name and artifact group checks of the base class.
 */
package com.telsaria.studio.common.model.base;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Project with a user-defined name, artifact group and modules.
 */
public class CustomProject extends BaseProject {
    private String version;
    private String cubaVersion;
    private String presentationGav;
    private boolean usedLocalMaven;

    /**
     * Returned directly by the getter, so callers add to and read this same set.
     */
    protected Set<String> artifactGroupDependsOn = new HashSet<>();

    public CustomProject() {
        super();
        // Every custom project is marked required from creation.
        this.required = true;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Name takes part in equals and hashCode, so changing it while the project sits in a hash set
     * leaves it filed under its old hash.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setArtifactGroup(String group) {
        this.artifactGroup = group;
    }

    public Set<String> getArtifactGroupDependsOn() {
        return artifactGroupDependsOn;
    }

    public String getPresentationGav() {
        return presentationGav;
    }

    public void setPresentationGav(String presentationGav) {
        this.presentationGav = presentationGav;
    }

    public String getCubaVersion() {
        return cubaVersion;
    }

    public void setCubaVersion(String cubaVersion) {
        this.cubaVersion = cubaVersion;
    }

    /**
     * Switching on a null type throws NullPointerException. Known types map to their module
     * classes. Any other string becomes a CustomModule with all four flags false and the type as
     * its Gradle module name, e.g. type "reports" gives build variable "reportsModule".
     */
    public void addModule(@Nonnull String type, String moduleName) {
        switch (type) {
            case "global":
                // "global" maps to PresentationModule, whose GAV is taken from presentationGav.
                getModules().add(new PresentationModule(this, moduleName));
                break;
            case "core":
                getModules().add(new CoreModule(this, moduleName));
                break;
            case "client":
                getModules().add(new ClientModule(this, moduleName));
                break;
            case "web":
                getModules().add(new WebModule(this, moduleName));
                break;
            case "web-toolkit":
                getModules().add(new WebToolkitModule(this, moduleName));
                break;
            case "rest-api":
                getModules().add(new RestApiModule(this, moduleName));
                break;
            case "desktop":
                getModules().add(new DesktopModule(this, moduleName));
                break;
            case "gui":
                getModules().add(new GuiModule(this, moduleName));
                break;
            case "web-themes":
                getModules().add(new WebThemesModule(this, moduleName));
                break;
            case "portal":
                getModules().add(new PortalModule(this, moduleName));
                break;
            default:
                getModules().add(new CustomModule(this, this, moduleName, false, false, false, false, type));
                break;
        }
    }

    public boolean isUsedLocalMaven() {
        return usedLocalMaven;
    }

    public void setUsedLocalMaven(boolean usedLocalMaven) {
        this.usedLocalMaven = usedLocalMaven;
    }

    /**
     * Two custom projects are equal only if name, artifact group and version all match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomProject)) return false;
        if (!super.equals(o)) return false;
        CustomProject that = (CustomProject) o;
        return Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), version);
    }
}
