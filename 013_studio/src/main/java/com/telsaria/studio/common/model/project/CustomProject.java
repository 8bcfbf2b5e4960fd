/*
 * Builds a user-defined base project piece by piece. Name, artifact group, version and
 * presentation GAV come through setters, while addConfigProperty and addModule route a type string
 * to the matching app property maps or module classes. Config values are space-separated lists,
 * merged so that tokens already present are not repeated. Unknown module types become CustomModule
 * instances named after the type, whereas unknown config types change nothing.
 */
package com.telsaria.studio.common.model.project;

import com.google.common.base.Splitter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * {@link BaseProject} that can have arbitrary name, group and set of modules.
 */
public class CustomProject extends BaseProject {

    /**
     * Matches single whitespace characters. Runs of whitespace yield empty pieces, which the
     * splitter drops.
     */
    private final Pattern whitespacePattern = Pattern.compile("\\s");

    private String version;

    private String presentationGav;

    private boolean usedLocalMaven;

    /**
     * The getter returns this set itself, so callers add to it directly.
     */
    protected Set<String> artifactGroupDependsOn = new HashSet<>();

    public CustomProject() {
        // Custom projects are always marked required.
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
     * Appends to an existing value only the tokens it lacks. For example, "a.xml b.xml" merged
     * with "b.xml c.xml" becomes "a.xml b.xml c.xml". With no existing value, the new value is
     * stored as given.
     */
    private void mergeValue(Map<String, String> properties, String key, String value) {

        String existValue = properties.get(key);

        if (existValue != null) {
            String mergedValue = existValue;
            // do not add existing values
            Splitter splitter = Splitter.on(whitespacePattern).omitEmptyStrings();
            // Only tokens from the old value are checked, so a token repeated within the new value
            // is appended once per occurrence.
            List<String> existingValues = splitter.splitToList(existValue);
            for (String v : splitter.split(value)) {
                if (!existingValues.contains(v)) {
                    mergedValue += " " + v;
                }
            }
            properties.put(key, mergedValue);
        } else {
            properties.put(key, value);
        }
    }

    public void addConfigProperty(@Nonnull String type, String propertyName, String propertyValue) {
        // A null type throws NullPointerException at the switch, and a type outside the five cases
        // changes nothing.
        switch (type) {
            // "global" merges the property into all four app maps.
            case "global": {
                mergeValue(coreAppProperties, propertyName, propertyValue);
                mergeValue(webAppProperties, propertyName, propertyValue);
                mergeValue(portalAppProperties, propertyName, propertyValue);
                mergeValue(desktopAppProperties, propertyName, propertyValue);
                break;
            }
            case "core": {
                mergeValue(coreAppProperties, propertyName, propertyValue);
                break;
            }
            case "web": {
                mergeValue(webAppProperties, propertyName, propertyValue);
                break;
            }
            case "portal": {
                mergeValue(portalAppProperties, propertyName, propertyValue);
                break;
            }
            case "desktop": {
                mergeValue(desktopAppProperties, propertyName, propertyValue);
                break;
            }
        }
    }

    public void addModule(@Nonnull String type, String suffix) {
        switch (type) {
            case "global": {
                getModules().add(new CustomGlobalModule(this, suffix));
                break;
            }
            case "portal": {
                getModules().add(new PortalModule(this, suffix));
                break;
            }
            case "client": {
                getModules().add(new ClientModule(this, suffix));
                break;
            }
            case "rest-api": {
                getModules().add(new RestApiModule(this, suffix));
                break;
            }
            case "core": {
                getModules().add(new CoreModule(this, suffix));
                break;
            }
            case "web": {
                getModules().add(new com.telsaria.studio.common.model.project.WebModule(this, suffix));
                break;
            }
            case "web-toolkit": {
                getModules().add(new WebToolkitModule(this, suffix));
                break;
            }
            case "desktop": {
                getModules().add(new com.telsaria.studio.common.model.project.DesktopModule(this, suffix));
                break;
            }
            case "gui": {
                getModules().add(new GuiModule(this, suffix));
                break;
            }
            // Any other type becomes a CustomModule with all four flags false, using this project
            // as both owner and base project. For example, "reports" gives the build variable name
            // "reportsModule".
            default: {
                getModules().add(new CustomModule(this, this, suffix, false, false, false, false, type));
            }
        }
    }

    public boolean isUsedLocalMaven() {
        return usedLocalMaven;
    }

    public void setUsedLocalMaven(boolean usedLocalMaven) {
        this.usedLocalMaven = usedLocalMaven;
    }
}
