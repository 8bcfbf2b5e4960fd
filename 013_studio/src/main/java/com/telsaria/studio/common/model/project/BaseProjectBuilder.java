/*
 * A fluent setter chain over one BaseProject instance, reaching its protected fields from the same
 * package. build returns that same instance rather than a copy, so calls made after build still
 * change it.
 */
package com.telsaria.studio.common.model.project;

import java.util.Map;

public class BaseProjectBuilder {
    final BaseProject project;

    BaseProjectBuilder(BaseProject project) {
        this.project = project;
    }

    public BaseProjectBuilder withName(String name) {
        project.name = name;
        return this;
    }

    public BaseProjectBuilder withArtifactGroup(String artifactGroup) {
        project.artifactGroup = artifactGroup;
        return this;
    }

    public BaseProjectBuilder withRequired(boolean required) {
        project.required = required;
        return this;
    }

    /**
     * Stores the given map itself in place of the default empty one, so later changes by the
     * caller show through.
     */
    public BaseProjectBuilder withCoreAppProperties(Map<String, String> properties) {
        project.coreAppProperties = properties;
        return this;
    }

    public BaseProjectBuilder withWebAppProperties(Map<String, String> properties) {
        project.webAppProperties = properties;
        return this;
    }

    public BaseProject build() {
        return project;
    }
}
