/*
 * Copies the project's identifying settings into a plain object for JSON export, converting the
 * available-locales value into a list of Locale objects. The empty constructor allows an instance
 * to be created without a project.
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

    public StudioProjectDto() {
    }

    public StudioProjectDto(StudioProject studioProject) {
        this.name = studioProject.getName();
        this.namespace = studioProject.getNamespace();
        this.modulePrefix = studioProject.getModulePrefix();
        this.modelPrefix = studioProject.getModelPrefix();
        this.locales = Locale.Companion.fromString(studioProject.getAvailableLocales());
    }
}
