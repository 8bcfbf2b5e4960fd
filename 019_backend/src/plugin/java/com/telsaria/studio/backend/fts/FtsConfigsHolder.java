/*
 * Project service that keeps full-text-search configs per module, storing them through
 * ConfigsHolderBase. getInstance returns the instance registered for the given project.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.backend.model.ConfigsHolderBase;
import com.telsaria.studio.backend.model.FtsConfig;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

@Service
public final class FtsConfigsHolder extends ConfigsHolderBase<FtsConfig> {

    public FtsConfigsHolder(Project project) {
        super(project);
    }

    public static FtsConfigsHolder getInstance(@NotNull Project project) {
        return project.getService(FtsConfigsHolder.class);
    }
}
