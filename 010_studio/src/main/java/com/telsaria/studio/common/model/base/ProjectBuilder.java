/*
 * Fluent setter chain over an existing BaseProject. Each with method writes one field directly and
 * returns the same builder, and build returns that same project instance rather than a copy.
 */
package com.telsaria.studio.common.model.base;

import java.util.Map;

public class ProjectBuilder {
    final BaseProject project;

    ProjectBuilder(BaseProject project) {
        this.project = project;
    }

    public ProjectBuilder withName(String name) {
        this.project.name = name;
        return this;
    }

    public ProjectBuilder withPackage(String pkg) {
        this.project.artifactGroup = pkg;
        return this;
    }

    public ProjectBuilder withFlag(boolean flag) {
        this.project.required = flag;
        return this;
    }

    /**
     * The map is stored as given, not copied, so later changes by the caller show up in the
     * project; the same holds for withWebProperties.
     */
    public ProjectBuilder withAppProperties(Map<String, String> props) {
        this.project.coreAppProperties = props;
        return this;
    }

    public ProjectBuilder withWebProperties(Map<String, String> props) {
        this.project.webAppProperties = props;
        return this;
    }

    public BaseProject build() {
        return project;
    }
}
