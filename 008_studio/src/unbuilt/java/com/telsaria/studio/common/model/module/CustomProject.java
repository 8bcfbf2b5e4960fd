/*
 * Base project whose name, artifact group, version and presentation coordinates are set from
 * outside, with modules added one at a time by a type keyword. The constructor marks it required.
 * Equality adds the version to the inherited comparison, so two custom projects differing only in
 * version are unequal.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public class CustomProject extends BaseProject {

    private String version;
    private String presentationGav;
    private boolean usedLocalMaven;

    /**
     * The getter returns this set itself, so callers add to it directly.
     */
    protected Set<String> artifactGroupDependsOn = new HashSet<>();

    public CustomProject() {
        super();
        this.required = true;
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

    /**
     * Maps a type keyword to a module class, and any unknown keyword becomes a CustomModule that
     * keeps the keyword as its type with all four boolean flags false. Each call appends, so
     * adding a type twice gives two modules. A null type throws NullPointerException, because
     * switching on a null string does.
     */
    public void addModule(@Nonnull String type, String modelName) {
        switch (type) {
            case "global":
                this.getModules().add(new GlobalModule(this, modelName));
                break;
            case "portal":
                this.getModules().add(new PortalModule(this, modelName));
                break;
            case "client":
                this.getModules().add(new ClientItem(this, modelName));
                break;
            case "rest-api":
                this.getModules().add(new BaseProjectItem(this, modelName));
                break;
            case "core":
                this.getModules().add(new CoreModule(this, modelName));
                break;
            case "web":
                this.getModules().add(new WebModule(this, modelName));
                break;
            case "web-toolkit":
                this.getModules().add(new WebToolkitModule(this, modelName));
                break;
            case "desktop":
                this.getModules().add(new DesktopModule(this, modelName));
                break;
            case "gui":
                this.getModules().add(new GuiModule(this, modelName));
                break;
            case "web-themes":
                this.getModules().add(new WebThemesItem(this, modelName));
                break;
            default:
                this.getModules().add(new CustomModule(this, this, modelName, false, false, false, false, type));
        }
    }

    public boolean isUsedLocalMaven() {
        return usedLocalMaven;
    }

    public void setUsedLocalMaven(boolean usedLocalMaven) {
        this.usedLocalMaven = usedLocalMaven;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a getClass check, so a subclass instance can equal a
        // CustomProject.
        if (!(o instanceof CustomProject)) return false;
        if (!super.equals(o)) return false;
        CustomProject project = (CustomProject) o;
        return Objects.equals(version, project.version);
    }

    @Override
    public int hashCode() {
        // Hashes the inherited hash together with the version, matching the fields equals
        // compares.
        return Objects.hash(super.hashCode(), version);
    }
}
