/*
 * Declares a project component that supplies REST service configurations. getInstance looks it up
 * in the project. processConfigs feeds configs to a Processor, and getAllConfigs returns them all
 * as a list.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.model.RestServiceConfig;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.util.Processor;

import java.util.List;

public interface RestServiceLoader extends ProjectComponent {

    static RestServiceLoader getInstance(Project project) {
        return project.getComponent(RestServiceLoader.class);
    }

    void processConfigs(Processor<RestServiceConfig> processor);

    List<RestServiceConfig> getAllConfigs();
}
