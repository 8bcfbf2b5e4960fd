/*
 * Collects the resolved files of a CUBA subproject's "dbscripts" configuration into a
 * DbArtifactModel, one item per artifact holding its module group and file. The result is null for
 * the root project, non-CUBA projects, projects without that configuration, or when it resolves to
 * no artifacts.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.DbArtifactItemModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModel;
import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModelImpl;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ModuleVersionIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.tooling.ErrorMessageBuilder;
import org.jetbrains.plugins.gradle.tooling.ModelBuilderService;

public class DbArtifactModelBuilderImpl implements ModelBuilderService {

    @Override
    public boolean canBuild(String modelName) {
        return DbArtifactModel.class.getName().equals(modelName);
    }

    @Override
    public Object buildAll(String modelName, Project project) {
        // This is the inverse of the root-only check in CubaModelBuilderImpl: here the root
        // project is skipped and only subprojects are handled.
        if (project.getRootProject().equals(project) || !project.hasProperty("cuba"))
            return null;
        Configuration dbscripts = project.getConfigurations().findByName("dbscripts");
        if (dbscripts == null) {
            return null;
        }
        List items = new ArrayList<>();
        // Resolving the configuration may download artifacts. Each one found is logged at debug
        // level.
        dbscripts.getResolvedConfiguration().getResolvedArtifacts().forEach(art -> {
            ModuleVersionIdentifier moduleVersion = art.getModuleVersion().getId();
            // Only the group and file are kept. The module name appears only in the log line.
            items.add(new DbArtifactItemModelImpl(moduleVersion.getGroup(), art.getFile()));
            project.getLogger().debug("Found DB artifact: " + moduleVersion.getGroup() + ":" + moduleVersion.getName() + " " + art.getFile().getAbsolutePath());
        });
        // An empty list becomes null, so projects whose dbscripts resolve to nothing get no model.
        return items.isEmpty() ? null : new DbArtifactModelImpl(items);
    }

    @NotNull
    @Override
    public ErrorMessageBuilder getErrorMessageBuilder(@NotNull Project project, @NotNull Exception e) {
        return ErrorMessageBuilder.create(
                project, e, "DB artifact resolve errors"
        ).withDescription("Unable to resolve DB artifact");
    }
}
