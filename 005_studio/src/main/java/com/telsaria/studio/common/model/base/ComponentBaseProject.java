/*
 * Models an add-on component whose identity, version and modules are filled in through setters
 * rather than fixed in a constructor. Callers set the name, group and versions, then call
 * addBaseModule once per module to map a module kind to the matching module class. The Global
 * module reports the presentation GAV instead of a derived one. Equality extends the superclass
 * check with the version, so two entries that differ only in version are distinct.
 */
package com.telsaria.studio.common.model.base;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public class ComponentBaseProject extends BaseProject {

    private String version;
    private String cubaVersion;
    private String presentationGav;
    private boolean usedLocalMaven;
    /**
     * Names of other artifact groups this component depends on; the getter returns this live set,
     * so callers add to it directly.
     */
    protected Set<String> artifactGroupDependsOn = new HashSet<>();

    public ComponentBaseProject() {
        // Every component built this way is marked required from the start.
        required = true;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArtifactGroup(String artifactGroup) {
        this.artifactGroup = artifactGroup;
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

    public void addBaseModule(@Nonnull String moduleName, String artifactName) {
        switch (moduleName) {
            case "global":
                getModules().add(new Global(this, artifactName));
                break;
            case "portal":
                getModules().add(new BaseModule.Portal(this, artifactName));
                break;
            case "client":
                getModules().add(new BaseModule.Client(this, artifactName));
                break;
            case "rest-api":
                getModules().add(new BaseModule.RestApi(this, artifactName));
                break;
            case "core":
                getModules().add(new BaseModule.Core(this, artifactName));
                break;
            case "web":
                getModules().add(new BaseModule.Web(this, artifactName));
                break;
            case "web-toolkit":
                getModules().add(new BaseModule.WebToolkit(this, artifactName));
                break;
            case "desktop":
                getModules().add(new BaseModule.Desktop(this, artifactName));
                break;
            case "gui":
                getModules().add(new BaseModule.Gui(this, artifactName));
                break;
            case "web-themes":
                getModules().add(new BaseModule.WebThemes(this, artifactName));
                break;
            default:
                // unknown module kind: generic module named after the module
                getModules().add(new BaseModule(this,
                        artifactName, false, false, false, false) {
                    @Override
                    public String getGradleBuildVariableName() {
                        return moduleName + "Module";
                    }
                });
                break;
        }
    }

    public boolean isUsedLocalMaven() {
        return usedLocalMaven;
    }

    public void setUsedLocalMaven(boolean usedLocalMaven) {
        this.usedLocalMaven = usedLocalMaven;
    }

    public static class Global extends BaseModule.Global {

        public Global(ComponentBaseProject baseProject, String artifactName) {
            super(baseProject, artifactName);
        }

        @Override
        public String getGAV() {
            return ((ComponentBaseProject) baseProject).getPresentationGav();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ComponentBaseProject)) return false;
        // Both equals and hashCode add the version to the superclass result, so the two stay
        // consistent.
        if (!super.equals(o)) return false;
        ComponentBaseProject that = (ComponentBaseProject) o;
        return Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), version);
    }
}
