/*
 * Holds the project-level part of the exported model: name, namespace, prefixes, locales and REST
 * client credentials. The no-argument constructor leaves every field null. The other constructor
 * copies values from a StudioProject and takes the credentials as given.
 */
package com.telsaria.studio.backend.export.dto;

import com.telsaria.studio.backend.model.Locale;
import com.telsaria.studio.backend.model.StudioProject;

import java.util.List;

public class StudioProjectDto {

    public String name;

    public String namespace;

    public String modulePrefix;

    public String modelPrefix;

    public List<Locale> locales;

    public String restClientId;

    public String restClientSecret;

    public StudioProjectDto() {
    }

    public StudioProjectDto(StudioProject studioProject, String restClientId, String restClientSecret) {
        this.name = studioProject.getName();
        this.namespace = studioProject.getNamespace();
        this.modulePrefix = studioProject.getModulePrefix();
        this.modelPrefix = studioProject.getModelPrefix();

        this.restClientId = restClientId;
        this.restClientSecret = restClientSecret;

        // Locales are parsed from the project's available-locales string by the Locale companion.
        this.locales = Locale.Companion.fromString(studioProject.getAvailableLocales());
    }
}
